package net.torbetec.toybox;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

final class OfflineScoutRows$Table {
    final int count;
    final int size;
    final SortedMap<Integer, Integer> fields = new TreeMap<>();

    OfflineScoutRows$Table(byte[] source, int p) throws IOException {
        // p is the object position; its first word is the distance back to the vtable.
        int table = p - OfflineScoutRows.word(source, p);
        int size = OfflineScoutRows.small(source, table);
        int objectSize = OfflineScoutRows.small(source, table + 2);
        OfflineScoutRows.bound(source, table, size);
        OfflineScoutRows.bound(source, p, objectSize);
        // A 516-byte vtable limit caps a table at 256 fields.
        if (size < 4 || size % 2 != 0 || objectSize < 4 || size > 516) {
            throw new IOException("Creator native table");
        }
        count = (size - 4) / 2;
        this.size = objectSize;
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < count; i++) {
            int field = OfflineScoutRows.small(source, table + 4 + Math.multiplyExact(i, 2));
            // Zero marks an absent field.
            if (field == 0) {
                continue;
            }
            // A field must lie after the soffset and inside the object, with no two fields at one
            // offset.
            if (field < 4 || field >= objectSize || !seen.add(field)) {
                throw new IOException("Creator native field");
            }
            fields.put(i, field + p);
        }
    }
}
