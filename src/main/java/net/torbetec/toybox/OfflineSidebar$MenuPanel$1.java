package net.torbetec.toybox;

class OfflineSidebar$MenuPanel$1 implements android.view.View.OnKeyListener {
    final OfflineSidebar$MenuPanel panel;

    OfflineSidebar$MenuPanel$1(OfflineSidebar$MenuPanel menuPanel) {
        this.panel = menuPanel;
    }

    @Override
    public boolean onKey(android.view.View view, int i, android.view.KeyEvent keyEvent) {
        // 4 is the BACK key code. It is consumed on both down and up but dismisses only on up
        // (action 1).
        if (i != 4) {
            return false;
        }
        if (keyEvent.getAction() == 1)
            this.panel.dismiss();
        return true;
    }
}
