package net.torbetec.toybox;

class OfflineSidebar$MenuButton$1 implements Runnable {
    final OfflineSidebar$MenuButton owner;

    OfflineSidebar$MenuButton$1(OfflineSidebar$MenuButton menuButton) {
        this.owner = menuButton;
    }

    @Override
    public void run() {
        // No fade while the panel is open or a finger is down, so the button stays fully opaque.
        if (this.owner.panelOpen || this.owner.touching) {
            return;
        }
        this.owner.animate().alpha(0.35f).setDuration(300L).start();
    }
}
