package net.torbetec.toybox;

import android.view.View;

class DeveloperClickListener implements View.OnClickListener {
    final OfflineSidebar.Drawer drawer;
    private final boolean selected;

    DeveloperClickListener(OfflineSidebar.Drawer drawer, boolean z) {
        this.drawer = drawer;
        this.selected = z;
    }

    @Override
    public void onClick(View view) {
        // Asks for the opposite of the state captured when this listener was built, and passes
        // this listener to the callback.
        OfflineEventsAndroid.setTest(this.drawer.activity, !this.selected, new DeveloperRunnable(this));
    }
}
