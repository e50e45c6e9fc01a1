/*
 * Opens the multi-result screen for one saved summon batch, using the activity reached through the
 * render task that built the button.
 */
package net.torbetec.toybox;

import android.view.View;

import org.json.JSONObject;

class BatchHistoryClickListener implements View.OnClickListener {
    final SummonHistoryRenderTask task; private final JSONObject batch;

    BatchHistoryClickListener(SummonHistoryRenderTask task, JSONObject batch) { this.task = task; this.batch = batch; }

    @Override public void onClick(View view) { OfflineMultiResultScreen.show(task.loadTask.drawer.activity, batch); }

}
