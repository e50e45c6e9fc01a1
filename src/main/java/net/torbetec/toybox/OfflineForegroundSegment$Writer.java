package net.torbetec.toybox;

interface OfflineForegroundSegment$Writer {
    /**
     * Returns true only when the checkpoint was stored. That lets the segment advance its last
     * saved time.
     */
    boolean save(long delta,long monotonic,long wall,long boot,boolean active);
}
