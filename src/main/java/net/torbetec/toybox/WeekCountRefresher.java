/*
 * Redraws one week counter row from the shared pending array: the label, minus and plus buttons
 * bounded to 1..50, and the apply button.
 */
package net.torbetec.toybox;

import android.widget.Button;
import android.widget.TextView;

class WeekCountRefresher implements Runnable {
    final OfflineSidebar.Drawer drawer; private final TextView week; private final int[] pending; private final int which; private final Button minus; private final boolean setup; private final Button plus; private final Button apply; private final int[] server;

    WeekCountRefresher(OfflineSidebar.Drawer drawer, TextView week, int[] pending, int which, Button minus, boolean setup, Button plus, Button apply, int[] server) { this.drawer = drawer; this.week = week; this.pending = pending; this.which = which; this.minus = minus; this.setup = setup; this.plus = plus; this.apply = apply; this.server = server; }

    /**
     * which picks the slot to show. Apply is enabled only when setup is true and either slot
     * differs from server, so pending 3,4 against server 3,4 leaves it off.
     */
    @Override public void run() { week.setText("Week " + pending[which]); minus.setEnabled(setup && pending[which] > 1); plus.setEnabled(setup && pending[which] < 50); apply.setEnabled(setup && (pending[0] != server[0] || pending[1] != server[1])); }

}
