/*
 * Unlocks the code prompt on the UI thread after RedeemCodeTask ends and shows either the summary
 * with the leftover codes or an error on the input.
 */
package net.torbetec.toybox;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

class RedeemDoneRunnable implements Runnable {
    final RedeemCodeTask task; private final AlertDialog prompt; private final EditText input; private final String remaining; private final String oldRemaining; private final TextView status; private final String summary; private final String error;

    RedeemDoneRunnable(RedeemCodeTask task, AlertDialog prompt, EditText input, String remaining, String oldRemaining, TextView status, String summary, String error) { this.task = task; this.prompt = prompt; this.input = input; this.remaining = remaining; this.oldRemaining = oldRemaining; this.status = status; this.summary = summary; this.error = error; }

    @Override public void run() {
        PromptShowListener handler = task.listener.handler;
        // busy is cleared before the liveness check, so the drawer stays usable even when the
        // prompt was closed or the activity is finishing.
        handler.drawer.busy = false;
        if (handler.drawer.activity.isFinishing() || handler.drawer.activity.isDestroyed() || !prompt.isShowing()) return;
        input.setEnabled(true); prompt.setCancelable(true);
        for (int i : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) prompt.getButton(i).setEnabled(true);
        // A non-null remaining means the backend answered, so the box is refilled with the text
        // the backend left. Otherwise the submitted text stays and the error, or a generic
        // message, is shown on the field.
        if (remaining != null) { input.setText(oldRemaining); input.setError(null); status.setText(summary); input.requestFocus(); }
        else { status.setText(""); input.setError(error == null ? "Could not redeem code" : error); }
    }

}
