/*
 * Computes how long to wait before each frame to hold 30, 60, 90 or 120 fps, with any other
 * request treated as 60.
 */
package net.torbetec.toybox;

public final class OfflineFramePacer {
    static int valid(int fps){
        return fps==30||fps==60||fps==90||fps==120?fps:60;
    }
    private long next;
    private int lastFps;
    public long delay(long now,int requested){
        var fps=valid(requested);
        var interval=1_000_000_000L/fps;
        // The schedule restarts at now on the first call, on an fps change, when more than four
        // intervals behind or more than two ahead. At 60 fps the interval is 16666666 ns.
        if(next==0||lastFps!=fps||now-next>interval*4||next-now>interval*2){
            next=now;
            lastFps=fps;
        }
        var wait=Math.max(0,next-now);
        next+=interval;
        return wait;
    }
}
