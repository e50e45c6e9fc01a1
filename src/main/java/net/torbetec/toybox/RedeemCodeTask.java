/*
 * Sends the submitted codes to the backend off the UI thread and builds a summary from the counts
 * and failed rows. It then posts RedeemDoneRunnable with the summary and the backend's leftover
 * text, or with an error message.
 */
package net.torbetec.toybox;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

class RedeemCodeTask implements Runnable {
    final RedeemClickListener listener; private final String submitted; private final AlertDialog prompt; private final EditText input; private final TextView status;

    RedeemCodeTask(RedeemClickListener listener, String submitted, AlertDialog prompt, EditText input, TextView status) { this.listener = listener; this.submitted = submitted; this.prompt = prompt; this.input = input; this.status = status; }

    @Override public void run() {
        String error = null, summary = "";
        // This defaults to the submitted text. If the call returns but reading the result throws,
        // remaining is already non-null and the box is refilled with this text under an empty
        // summary.
        String oldRemaining = submitted;
        // Stays null only when the backend call itself failed.
        String remaining = null;
        try {
            JSONObject result = OfflineBackend.codeAction(listener.handler.drawer.activity.getApplicationContext(), submitted);
            // This is set right after the call returns, so a result that fails to parse still
            // counts as a backend answer and not as a failed call.
            remaining = "";
            oldRemaining = result.getString("remaining");
            StringBuilder message = new StringBuilder().append(result.getInt("accepted")).append(" redeemed; ").append(result.getInt("alreadyRedeemed")).append(" already claimed.");
            JSONArray results = result.getJSONArray("results"); int failed = 0;
            // Only the first five failed rows are listed. For example, eight failures list five
            // rows and then report that 3 more remain.
            for (int i = 0; i < results.length(); ++i) { JSONObject row = results.getJSONObject(i); if (row.getString("status").equals("failed") && ++failed <= 5) message.append('\n').append(row.getString("code")).append(": ").append(row.getString("message")); }
            if (failed > 5) message.append('\n').append(failed - 5).append(" more failed codes remain in the box.");
            message.append("\nTap Restart when finished to refresh rewards.");
            summary = message.toString();
        } catch (Exception e) { error = e.getMessage(); }
        final String oldRemaining2 = oldRemaining;
        final String error2 = error;
        listener.handler.drawer.activity.runOnUiThread(new RedeemDoneRunnable(this, prompt, input, remaining, oldRemaining2, status, summary, error2));
    }

}
