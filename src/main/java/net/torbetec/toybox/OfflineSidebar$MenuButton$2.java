package net.torbetec.toybox;

import android.view.View;

class OfflineSidebar$MenuButton$2 implements View.OnClickListener {
    final OfflineSidebar$MenuButton owner;

    OfflineSidebar$MenuButton$2(OfflineSidebar$MenuButton menuButton) {
        this.owner = menuButton;
    }

    @Override
    public void onClick(View view) {
        // Reached through performClick(), which onTouchEvent calls only for a short single-finger
        // tap with no drag.
        OfflineSidebar.open(this.owner.activity);
    }
}
