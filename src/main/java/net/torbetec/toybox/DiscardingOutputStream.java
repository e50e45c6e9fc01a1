package net.torbetec.toybox;

import java.io.OutputStream;

/** Discards all bytes; used where only a digest of the written data is needed. */
class DiscardingOutputStream extends OutputStream {
    @Override
    public void write(int value) { }
    /**
     * Overridden so bulk writes are not split into per-byte calls.
     */
    @Override
    public void write(byte[] bytes, int offset, int length) { }
}
