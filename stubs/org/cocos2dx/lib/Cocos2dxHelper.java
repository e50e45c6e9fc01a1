// Stand-in for the game's Cocos2dx helper (org.cocos2dx.lib.Cocos2dxHelper): it knows the game
// activity and runs work on the engine's GL thread. Here the GL thread is the main looper.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class Cocos2dxHelper {
    private static volatile Activity activity;

    private Cocos2dxHelper() {}

    /** Called by the game activity in onCreate. */
    public static void init(Activity game) {
        activity = game;
    }

    /** Returns the game activity, or null before it was created. */
    public static Activity getActivity() {
        return activity;
    }

    /** Runs the work at once on the main thread, or posts it there from any other thread. */
    public static void runOnGLThread(Runnable work) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
        } else {
            new Handler(Looper.getMainLooper()).post(work);
        }
    }
}
