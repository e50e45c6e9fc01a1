/*
 * Reads one table: the signed word at the table start leads back to a directory holding its own
 * length, the table length and a 16-bit offset per slot. Slots with offset zero are absent, and
 * fields maps each present slot to its absolute offset.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

final class OfflineCreatorRows$Table
{
    final int count;
    final SortedMap<Integer, Integer> fields = new TreeMap<>();
    final int size;

    OfflineCreatorRows$Table(byte[] data, int at) throws IOException
    {
        int base = at - OfflineCreatorRows.word(data, at);
        int directory = OfflineCreatorRows.small(data, base);
        size = OfflineCreatorRows.small(data, base + 2);
        OfflineCreatorRows.bound(data, base, directory);
        OfflineCreatorRows.bound(data, at, size);
        // A directory length of at most 516 allows at most 256 slots.
        if (directory < 4 || directory % 2 != 0 || size < 4 || directory > 516)
        {
            throw new IOException("Creator native table");
        }
        count = (directory - 4) / 2;
        Set<Integer> used = new HashSet<>();
        for (int i = 0; i < count; ++i)
        {
            int slot = OfflineCreatorRows.small(data, base + 4 + i * 2);
            if (slot == 0)
            {
                continue;
            }
            // A present slot must lie past the 4-byte back-pointer, inside the table, and must not
            // share its offset with another slot.
            if (slot < 4 || slot >= size || !used.add(slot))
            {
                throw new IOException("Creator native field");
            }
            fields.put(i, at + slot);
        }
    }
}
