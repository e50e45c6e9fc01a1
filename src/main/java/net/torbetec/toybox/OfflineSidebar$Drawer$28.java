package net.torbetec.toybox;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Reads the current language off the UI thread. It then fills the languages container with either
 * a hint or one button per language.
 */
class OfflineSidebar$Drawer$28 implements Runnable {
    final OfflineSidebar$Drawer drawer;
    private final LinearLayout languages;
    
    OfflineSidebar$Drawer$28(OfflineSidebar$Drawer drawer, final LinearLayout languages) {
        this.drawer = drawer;
        this.languages = languages;
    }
    
    @Override
    public void run() {
        // Read on the calling thread. The value is captured for the UI-thread block below.
        final int language = OfflineEventHome.language(0);
        this.drawer.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                block1: {
                    if (!drawer.dialog.isShowing()) return;
                    if (drawer.activity.isDestroyed()) return;
                    // A container no longer attached to drawer.body means another page replaced
                    // this one, so nothing is added.
                    if (languages.getParent() != drawer.body) break block1;
                    // A language of 0 gets only the hint text, with no buttons.
                    if (language == 0) {
                        TextView view = OfflineSidebar.label(drawer.activity, "Return to Home to change the game language.", 14, OfflineSidebar.MUTED, false);
                        languages.addView(view);
                        return;
                    }
                    // Fixes the button order: 1 (Japanese) first, then 2 (English).
                    int[] arrn = new int[]{1, 2};
                    int n = 0;
                    while (true) {
                        if (n >= 2) return;
                        final int n2 = arrn[n];
                        // The third argument is true only for the language that is currently set.
                        Button button = OfflineSidebar.button(drawer.activity, n2 == 1 ? "Japanese / \u65e5\u672c\u8a9e" : "English", language == n2);
                        languages.addView(button, new LinearLayout.LayoutParams(-1, OfflineSidebar.dp(drawer.activity, 48.0f)));
                        OfflineSidebar.gap(drawer.activity, languages, 6);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // drawer.busy is shared by every menu action. It is set before
                                // submitting, so a second tap cannot queue another save.
                                if (drawer.busy) {
                                    return;
                                }
                                drawer.busy = true;
                                OfflineSidebar.MENU_WORK.submit(new Runnable(){
                                    private String result;
                                    {
                                        this.result = null;
                                    }

                                    @Override
                                    public void run() {
                                        try {
                                            // Code 1 saves "ja" and every other code here saves
                                            // "en".
                                            OfflineEventHome.setLanguage(drawer.activity, n2 == 1 ? "ja" : "en");
                                        }
                                        catch (Exception exception) {
                                            // The error message replaces the success text, and
                                            // busy is still cleared below.
                                            this.result = exception.getMessage();
                                        }
                                        drawer.activity.runOnUiThread(new Runnable(){

                                            @Override
                                            public void run() {
                                                // Cleared before the visibility checks, so a dialog
                                                // closed mid-save never leaves busy stuck.
                                                drawer.busy = false;
                                                if (!drawer.dialog.isShowing()) return;
                                                if (drawer.activity.isDestroyed()) return;
                                                // The page is rebuilt after both success and
                                                // failure, and the toast is long (1).
                                                drawer.customization();
                                                Activity activity = drawer.activity;
                                                String string = result;
                                                if (string == null) {
                                                    string = "Language saved. Reopen the game to load it.";
                                                }
                                                Toast.makeText(activity, string, 1).show();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                        ++n;
                    }
                }
            }
        });
    }
}
