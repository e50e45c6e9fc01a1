/*
 * Handles the redeem button of the code prompt by locking the dialog and handing the entered text
 * to RedeemCodeTask on the MENU_WORK executor.
 */
package net.torbetec.toybox;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

class RedeemClickListener implements View.OnClickListener {
    final PromptShowListener handler; private final EditText input; private final AlertDialog prompt; private final TextView status;

    RedeemClickListener(PromptShowListener handler, EditText input, AlertDialog prompt, TextView status) { this.handler = handler; this.input = input; this.prompt = prompt; this.status = status; }

    @Override public void onClick(View v) {
        // busy blocks repeat taps. The text is read before the field is disabled.
        if (handler.drawer.busy) return; handler.drawer.busy = true; String submitted = input.getText().toString();
        // Cancelling and all three dialog buttons are turned off so the prompt stays open during
        // the request. RedeemDoneRunnable turns them back on.
        input.setEnabled(false); prompt.setCancelable(false); for (int i : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) prompt.getButton(i).setEnabled(false);
        status.setText("Redeeming codes...");
        OfflineSidebar.MENU_WORK.submit(new RedeemCodeTask(this, submitted, prompt, input, status));
    }

}
