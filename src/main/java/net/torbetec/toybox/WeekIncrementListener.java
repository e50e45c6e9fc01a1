/*
 * Raises one pending week count by one, capped at 50, then runs the refresh callback to redraw the
 * row.
 */
package net.torbetec.toybox;

import android.view.View;

class WeekIncrementListener implements View.OnClickListener {
    final OfflineSidebar.Drawer drawer; private final int[] pending; private final int which; private final Runnable refresh;

    WeekIncrementListener(OfflineSidebar.Drawer drawer, int[] pending, int which, Runnable refresh) { this.drawer = drawer; this.pending = pending; this.which = which; this.refresh = refresh; }

    /**
     * Only the upper bound is applied, so 7 becomes 8 and 50 stays 50.
     */
    @Override public void onClick(View v) { pending[which] = Math.min(50, pending[which] + 1); refresh.run(); }

}
