/*
 * Holds the output image as a growing little-endian byte array: reserve hands out consecutive
 * offsets up to a 64 MiB total, and word, small and copy fill those offsets afterwards.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.Arrays;

final class OfflineCreatorRows$Buffer
{
    byte[] bytes = new byte[8192];
    int used;

    void align() throws IOException
    {
        // Pads used to a multiple of 4; used 13 reserves 3 bytes.
        reserve(-used & 3);
    }

    void copy(int at, byte[] source, int offset, int size)
    {
        System.arraycopy(source, offset, bytes, at, size);
    }

    int reserve(int size) throws IOException
    {
        // A negative size is rejected, and the subtraction form keeps the 64 MiB check free of
        // overflow.
        if (size < 0 || used > (64 << 20) - size)
        {
            throw new IOException("Creator native size limit");
        }
        int at = used;
        used += size;
        if (used > bytes.length)
        {
            // Doubles while small, then grows in whole MiB steps past 8 MiB.
            bytes = Arrays.copyOf(bytes, Math.min(64 << 20, used > 8 << 20 ? (used + (1 << 20) - 1) / (1 << 20) * (1 << 20) : Math.max(used, bytes.length * 2)));
        }
        return at;
    }

    void small(int at, int value) throws IOException
    {
        // Values must fit an unsigned 16-bit field.
        if (value < 0 || value > 65535)
        {
            throw new IOException("Creator native table size");
        }
        bytes[at] = (byte) value;
        bytes[at + 1] = (byte) (value >>> 8);
    }

    void word(int at, int value)
    {
        for (int i = 0; i < 4; ++i)
        {
            bytes[at + i] = (byte) (value >>> i * 8);
        }
    }
}
