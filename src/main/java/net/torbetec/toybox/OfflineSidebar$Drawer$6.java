package net.torbetec.toybox;

import android.view.View;

class OfflineSidebar$Drawer$6 implements View.OnClickListener {
    final OfflineSidebar$Drawer drawer;
    private final boolean selected;

    OfflineSidebar$Drawer$6(OfflineSidebar$Drawer drawer, boolean z) {
        this.drawer = drawer;
        this.selected = z;
    }

    @Override
    public void onClick(View view) {
        // Asks for the opposite of the state captured when this listener was built, and passes
        // this listener to the callback.
        OfflineEventsAndroid.setTest(this.drawer.context, !this.selected, new OfflineSidebar$Drawer$6$1(this));
    }
}
