/*
 * Closes the drawer dialog when the view is clicked; it holds nothing besides the drawer.
 */
package net.torbetec.toybox;

class DismissClickListener implements android.view.View.OnClickListener {
    final OfflineSidebar.Drawer drawer;
    DismissClickListener(OfflineSidebar.Drawer drawer) { this.drawer = drawer; }
    @Override public void onClick(android.view.View ignored) { drawer.dialog.dismiss(); }
}
