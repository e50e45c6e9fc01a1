package net.torbetec.toybox;

import android.view.View;
import android.widget.Toast;

/**
 * Saves one customization choice (key, value) on the menu worker.
 */
class OfflineSidebar$Drawer$31 implements View.OnClickListener {
    final OfflineSidebar$Drawer drawer;
    private final String key;
    private final String value;
    
    OfflineSidebar$Drawer$31(final OfflineSidebar$Drawer drawer, final String key, final String value) {
        this.drawer = drawer;
        this.key = key;
        this.value = value;
    }
    
    public void onClick(final View view) {
        // busy is shared with the other menu actions, and taps during a running save are ignored.
        if (this.drawer.busy) {
            return;
        }
        this.drawer.busy = true;
        OfflineSidebar.MENU_WORK.submit(new Runnable(){
            private String result;
            {
                this.result = null;
            }

            @Override
            public void run() {
                try {
                    OfflineCustomization.select(drawer.activity, key, value);
                }
                catch (Exception exception) {
                    this.result = exception.getMessage();
                }
                drawer.activity.runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        // Cleared before the visibility checks, so a closed dialog never leaves
                        // busy set.
                        drawer.busy = false;
                        if (!drawer.dialog.isShowing()) return;
                        if (drawer.activity.isDestroyed()) return;
                        Toast toast;
                        // On failure the message shows long and the page is not rebuilt. On
                        // success the page is rebuilt and a short toast (0) shows.
                        if (result != null) {
                            toast = Toast.makeText(drawer.activity, result, 1);
                        } else {
                            drawer.customization();
                            toast = Toast.makeText(drawer.activity, "Saved. Reopen the game to see this choice.", 0);
                        }
                        toast.show();
                    }
                });
            }
        });
    }
}
