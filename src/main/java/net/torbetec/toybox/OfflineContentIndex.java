/*
 * Looks up single JSON rows in installed, gzip-compressed index shards for the content plan. A
 * key's shard is chosen by the first two characters of its hash within a family folder. Each
 * shard's compressed bytes must match the SHA-256 listed in rules before they are inflated and
 * parsed. At most two parsed shards stay cached, and row and text both go through the synchronized
 * lookup.
 */
package net.torbetec.toybox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineContentIndex implements OfflineContentPlan.Index {
    public interface Assets {
        InputStream open(String path) throws IOException;
    }

    private static final int COMPRESSED_BYTE_LIMIT = 1024 * 1024;
    private static final int EXPANDED_BYTE_LIMIT = 4 * 1024 * 1024;

    private final Assets assets;
    private final JSONObject hashes;
    /**
     * Access-ordered map from shard path to parsed shard; iteration starts at the least recently
     * used entry, which the eviction loop removes.
     */
    private final LinkedHashMap cache = new LinkedHashMap(4,0.75F,true);

    public OfflineContentIndex(Assets assets,JSONObject rules)
            throws JSONException {
        this.assets = assets;
        hashes = rules.getJSONObject("indexSHA256");
    }

    /**
     * Returns null when rules list no 64-hex hash for the shard or the key is absent, and throws
     * when the shard bytes do not match. It is synchronized because even get reorders an
     * access-ordered LinkedHashMap.
     */
    private synchronized JSONObject lookup(String family,String key)
            throws IOException, NoSuchAlgorithmException, JSONException {
        if (!family.matches("[a-z_-]{1,50}"))
            throw new IOException("Invalid installed content index");
        String prefix = OfflineContentPatch.hash(key.getBytes("UTF-8"))
                .substring(0,2);
        // For example, a key whose hash begins with "9f" in family items is read from
        // items/9f.json.gz.
        String path = family+"/"+prefix+".json.gz";
        String expected = hashes.optString(path);
        if (!expected.matches("[a-f0-9]{64}")) return null;
        JSONObject aggregate = (JSONObject)cache.get(path);
        if (aggregate == null) {
            // Compressed input is capped at 1 MiB and hashed before inflating, and the inflated
            // output is capped at 4 MiB.
            byte[] compressed = read(assets.open(path),COMPRESSED_BYTE_LIMIT);
            if (!OfflineContentPatch.hash(compressed).equals(expected))
                throw new IOException("Installed content index changed");
            aggregate = OfflineLiveEvents.object(read(new GZIPInputStream(
                    new ByteArrayInputStream(compressed)),
                    EXPANDED_BYTE_LIMIT));
            cache.put(path,aggregate);
            // With two shards held, loading a third drops the one used longest ago.
            while (cache.size() > 2)
                cache.remove(cache.keySet().iterator().next());
        }
        JSONObject row = aggregate.optJSONObject(key);
        // Reparsing returns a fresh copy, so callers can modify the row without changing the
        // cached shard.
        return row == null ? null : new JSONObject(row.toString());
    }

    /**
     * Reads the whole stream into memory and closes it. Exactly limit bytes pass, but with limit
     * 1,048,576 and 1,040,000 bytes already read, the next 16,384-byte chunk throws. IOExceptions
     * escape unchecked.
     */
    static byte[] read(InputStream stream,int limit) {
        try (InputStream input = stream;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            for (int read; (read = input.read(buffer)) != -1;) {
                    if (output.size() + read > limit)
                        throw new IOException("Content index exceeds limit");
                    output.write(buffer,0,read);
            }
            return output.toByteArray();
        } catch (IOException error) {
            throw sneakyThrow(error);
        }
    }

    public JSONObject row(String category,long id)
            throws IOException, NoSuchAlgorithmException, JSONException {
        // Numeric ids are looked up by their decimal string.
        return lookup(category,Long.toString(id));
    }

    public JSONObject text(String category,String key)
            throws IOException, NoSuchAlgorithmException, JSONException {
        // With the text- prefix the family must still match lookup's pattern, so category may hold
        // at most 45 characters from a to z, underscore and dash.
        return lookup("text-"+category,key);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        throw (T) error;
    }
}
