/*
 * Replaces the positive button's handler once the prompt is showing, because getButton only
 * returns the button after the dialog is shown. Because its own listener is set, a tap runs
 * RedeemClickListener without the dialog closing itself.
 */
package net.torbetec.toybox;

class PromptShowListener implements android.content.DialogInterface.OnShowListener {
    final OfflineSidebar.Drawer drawer;
    private final android.app.AlertDialog prompt; private final android.widget.EditText input; private final android.widget.TextView status;
    PromptShowListener(OfflineSidebar.Drawer drawer, android.app.AlertDialog prompt, android.widget.EditText input, android.widget.TextView status) { this.drawer = drawer; this.prompt = prompt; this.input = input; this.status = status; }
    @Override public void onShow(android.content.DialogInterface ignored) {
        prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setOnClickListener(new RedeemClickListener(this, input, prompt, status));
    }
}
