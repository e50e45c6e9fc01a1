package net.torbetec.toybox;

import java.io.IOException;
import java.util.Arrays;

// Offsets before split live in bytes, the embedded original follows, and later offsets live in tail.
final class OfflineScoutRows$Buffer {
    byte[] original;
    int used;
    byte[] bytes = new byte[8192];
    byte[] tail = new byte[8192];
    int split = -1;

    void align() throws IOException {
        // Pads used up to a multiple of 4, e.g. used=10 reserves 2.
        reserve(-used & 3);
    }

    byte[] chunkFor(int offset, int length) {
        int split = this.split;
        // Before embed every offset lives in bytes; after it only ranges ending at or before split
        // do.
        if (split < 0 || offset + length <= split) {
            return bytes;
        }
        // Any range touching the embedded original throws, so source bytes are never written.
        if (offset < split + original.length) {
            throw new IllegalArgumentException("Original master is immutable");
        }
        return tail;
    }

    void copy(int offset, byte[] source, int from, int length) {
        System.arraycopy(source, from, chunkFor(offset, length), translate(offset), length);
    }

    /**
     * Allowed once; split is where the original starts and is returned as the bias.
     */
    int embed(byte[] source) throws IOException {
        if (split >= 0 || used > 67108864 - source.length) {
            throw new IOException("Scout native size limit");
        }
        split = used;
        original = source;
        used += source.length;
        return split;
    }

    byte[] finish() {
        // Output is bytes up to split, then the original, then tail.
        byte[] out = new byte[used];
        System.arraycopy(bytes, 0, out, 0, split);
        System.arraycopy(original, 0, out, split, original.length);
        System.arraycopy(tail, 0, out, split + original.length, used - split - original.length);
        return out;
    }

    int translate(int offset) {
        return split >= 0 && offset >= split + original.length ? offset - split - original.length : offset;
    }

    /**
     * Returns the start offset; the total stays under 64 MiB and arrays double as they grow.
     */
    int reserve(int n) throws IOException {
        if (n < 0 || used > 67108864 - n) {
            throw new IOException("Scout native size limit");
        }
        int r = used;
        used += n;
        // o is the new end within whichever array receives the bytes.
        int o = split < 0 ? used : used - split - original.length;
        if (split < 0 && o > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(o, bytes.length * 2));
        }
        if (split >= 0 && o > tail.length) {
            tail = Arrays.copyOf(tail, Math.max(o, tail.length * 2));
        }
        return r;
    }

    void small(int offset, int value) throws IOException {
        // Vtable entries are 16-bit.
        if (value < 0 || value > 0xffff) {
            throw new IOException("Scout table size");
        }
        byte[] b = chunkFor(offset, 2);
        offset = translate(offset);
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >>> 8);
    }

    void word(int offset, int value) {
        byte[] b = chunkFor(offset, 4);
        offset = translate(offset);
        for (int i = 0; i < 4; i++) {
            b[offset + i] = (byte) (value >>> Math.multiplyExact(i, 8));
        }
    }
}
