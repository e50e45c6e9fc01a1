/*
 * Lowers one pending week count by one, keeps it within 1..50, then runs the refresh callback to
 * redraw the row.
 */
package net.torbetec.toybox;

import android.view.View;

class WeekDecrementListener implements View.OnClickListener {
    final OfflineSidebar.Drawer drawer; private final int[] pending; private final int which; private final Runnable refresh;

    WeekDecrementListener(OfflineSidebar.Drawer drawer, int[] pending, int which, Runnable refresh) { this.drawer = drawer; this.pending = pending; this.which = which; this.refresh = refresh; }

    /**
     * The clamp also pulls an out-of-range value back, so 60 becomes 50 and 1 stays 1.
     */
    @Override public void onClick(View v) { pending[which] = Math.max(1, Math.min(50, pending[which] - 1)); refresh.run(); }

}
