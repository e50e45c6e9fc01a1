package net.torbetec.toybox;

import android.view.View;

class OfflineSidebar$Drawer$7 implements View.OnClickListener {
    final OfflineSidebar$Drawer drawer;

    OfflineSidebar$Drawer$7(OfflineSidebar$Drawer drawer) {
        this.drawer = drawer;
    }

    @Override
    public void onClick(View view) {
        // The global flag is set first so that later move() calls keep the button GONE. The
        // pending fade and any running animation are cancelled before hiding.
        OfflineSidebar.hiddenUntilRestart = true;
        this.drawer.menu.removeCallbacks(this.drawer.menu.fade);
        this.drawer.menu.animate().cancel();
        this.drawer.dialog.dismiss();
        this.drawer.menu.setVisibility(8);
    }
}
