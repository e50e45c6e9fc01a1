package net.torbetec.toybox;

import android.app.Activity;

import org.cocos2dx.lib.Cocos2dxHelper;

/** The drawer's "Check for events" and "Redownload game data" actions, on the game activity. */
final class OfflineContentWindow {
    private OfflineContentWindow() {
    }

    /**
     * redownload false checks the event, gift and content feeds now; true asks to restart into
     * data repair. Nothing happens while the game activity is gone.
     */
    static void show(boolean redownload) {
        Activity host = Cocos2dxHelper.getActivity();
        if (host == null || host.isFinishing() || host.isDestroyed()) return;
        if (redownload) {
            OfflineDataActivity.open(host);
            return;
        }
        OfflineEventsAndroid.check(host);
        OfflineContentAndroid.check(host, true);
    }
}
