package net.torbetec.toybox;

import android.content.DialogInterface;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Confirmation handler that sends the skipSoftlock action to the backend, then closes the drawer
 * and restarts.
 */
class OfflineSidebar$Drawer$32 implements DialogInterface.OnClickListener {
    final OfflineSidebar$Drawer drawer;
    
    OfflineSidebar$Drawer$32(final OfflineSidebar$Drawer drawer) {
        this.drawer = drawer;
    }
    
    public void onClick(final DialogInterface dialogInterface, final int n) {
        if (this.drawer.busy) {
            return;
        }
        this.drawer.busy = true;
        OfflineSidebar.MENU_WORK.submit(new Runnable(){
            @Override
            public void run() {
                try {
                    // Runs on MENU_WORK, off the UI thread.
                    OfflineBackend.forge(drawer.activity.getApplicationContext(), new JSONObject().put("action", "skipSoftlock"));
                    drawer.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The restart happens only when the backend call returned without an
                            // exception.
                            drawer.busy = false;
                            drawer.dialog.dismiss();
                            OfflineRestart.restart(drawer.activity);
                        }
                    });
                    return;
                }
                catch (final Exception ex) {
                    drawer.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the dialog stays open and busy is released, so the action
                            // can be retried.
                            drawer.busy = false;
                            Toast.makeText(drawer.activity, ex.getMessage(), 1).show();
                        }
                    });
                }
            }
        });
    }
}
