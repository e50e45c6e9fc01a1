/*
 * Lets OfflineFriendsAndroid draw a page into the drawer body by clearing it and adding notes and
 * full-width buttons. Each host keeps the page generation it was made for, so buttons from a page
 * the drawer has since reloaded do nothing.
 */
package net.torbetec.toybox;

class DrawerPageHost implements OfflineFriendsAndroid.Host {
    final OfflineSidebar.Drawer drawer; private final int page;
    DrawerPageHost(OfflineSidebar.Drawer drawer, int page) { this.drawer = drawer; this.page = page; }
    /**
     * Active only while page equals the drawer's loadGeneration and the dialog and activity are
     * still up. For example, a host made at generation 3 goes inactive once loadGeneration becomes
     * 4.
     */
    @Override public boolean active() { return page==drawer.loadGeneration&&drawer.dialog.isShowing()&&!drawer.activity.isFinishing()&&!drawer.activity.isDestroyed(); }
    @Override public void clear() { drawer.body.removeAllViews(); }
    /**
     * Each note is followed by a 12 dp gap, and each button by an 8 dp gap.
     */
    @Override public void text(String s) { drawer.note(s); OfflineSidebar.gap(drawer.activity, drawer.body, 12); }
    @Override public void button(String s, Runnable action) {
        android.view.View b=OfflineSidebar.button(drawer.activity,s,false);
        // MATCH_PARENT width, and the height is 48 dp.
        drawer.body.addView(b,new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,OfflineSidebar.dp(drawer.activity,48)));
        OfflineSidebar.gap(drawer.activity, drawer.body, 8);
        b.setOnClickListener(new PageButtonClickListener(this, action));
    }
}
