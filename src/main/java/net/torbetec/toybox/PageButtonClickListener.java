/*
 * Guards a page button: the action runs only while its DrawerPageHost is still active, so stale
 * buttons ignore taps.
 */
package net.torbetec.toybox;

class PageButtonClickListener implements android.view.View.OnClickListener {
    final DrawerPageHost parent; private final Runnable action;
    PageButtonClickListener(DrawerPageHost parent, Runnable action) { this.parent = parent; this.action = action; }
    @Override public void onClick(android.view.View view) { if(parent.active()) action.run(); }
}
