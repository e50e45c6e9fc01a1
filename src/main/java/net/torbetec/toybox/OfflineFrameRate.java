/*
 * Holds one process-wide frame rate for Android activities. attach loads the stored choice from
 * the forge-display preferences; select validates, stores and applies a new one; both pass it to
 * the window as a preferred refresh rate. beforeFrame runs the shared pacer and parks the calling
 * thread until the next frame slot.
 */
package net.torbetec.toybox;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.concurrent.locks.LockSupport;

public final class OfflineFrameRate {
    private static final OfflineFramePacer pacer=new OfflineFramePacer();
    /**
     * This is volatile, so a frame thread calling beforeFrame sees a rate set by select on another
     * thread.
     */
    private static volatile int fps=60;
    public static void attach(Activity activity){
        fps=selected(activity);
        requestDisplay(activity);
    }
    public static void select(Activity activity,int requested){
        fps=OfflineFramePacer.valid(requested);
        // apply writes the preference asynchronously, while the in-memory rate takes effect at
        // once.
        activity.getSharedPreferences("forge-display",Context.MODE_PRIVATE).edit().putInt("fps",fps).apply();
        requestDisplay(activity);
    }
    public static int selected(Context context){
        return OfflineFramePacer.valid(context.getSharedPreferences("forge-display",Context.MODE_PRIVATE).getInt("fps",60));
    }
    public static void beforeFrame(){
        var wait=pacer.delay(System.nanoTime(),fps);
        if(wait>0)LockSupport.parkNanos(wait);
    }
    @SuppressWarnings("deprecation")
    private static void requestDisplay(Activity activity){
        try{
            var params=activity.getWindow().getAttributes();
            params.preferredRefreshRate=fps;
            activity.getWindow().setAttributes(params);
            // The observed display rate is only logged; pacing still uses the requested fps.
            var observed=activity.getWindowManager().getDefaultDisplay().getRefreshRate();
            Log.i("SAOARS_FRAME","Requested "+fps+" FPS; display "+observed+" Hz");
        }catch(RuntimeException e){
            // The refresh-rate hint is optional; the software pacer still applies.
        }
    }
}
