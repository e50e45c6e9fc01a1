/*
 * Scrolls the drawer's scroll view to the stored vertical offset, with x kept at 0, when run.
 */
package net.torbetec.toybox;

class ScrollRunnable implements Runnable {
    final OfflineSidebar.Drawer drawer;
    private final int y;
    ScrollRunnable(OfflineSidebar.Drawer drawer, int y) { this.drawer = drawer; this.y = y; }
    @Override public void run() { drawer.scroll.scrollTo(0, y); }
}
