/*
 * Tracks one foreground period from its monotonic and wall-clock anchors. Each checkpoint asks a
 * Writer to persist the time since the last saved checkpoint, and lastMono advances only if that
 * write succeeds.
 */
package net.torbetec.toybox;

final class OfflineForegroundSegment {
    final long anchorMono;
    private long lastMono;
    final long anchorWall;
    final long boot;
    OfflineForegroundSegment(long mono,long wall,long boot){anchorMono=mono;lastMono=mono;anchorWall=wall;this.boot=boot;}
    void checkpoint(long mono,boolean active,Writer writer){
        // Wall time is extrapolated from anchorWall by the monotonic time elapsed. A mono value
        // behind the last checkpoint gives delta 0 rather than a negative delta.
        if(writer.save(Math.max(0,mono-lastMono),mono,anchorWall+Math.max(0,mono-anchorMono),boot,active))
            lastMono=Math.max(lastMono,mono);
    }
    interface Writer {
        boolean save(long delta,long monotonic,long wall,long boot,boolean active);
    }
}
