/*
 * Presents several part files as one InputStream, concatenated in the order the embedded JSON spec
 * lists them. The stream verifies each part's size and SHA-256, then the whole archive's size and
 * SHA-256, before it reports end of stream. read takes bytes from the current part, capped at what
 * that part still owes. next closes a finished part after checking it and opens the following one.
 * After the last part, next checks the archive totals and sets verified, and from then on read
 * returns -1. Every read call polls the cancel hook, and verifyComplete drains whatever the
 * consumer left unread.
 */
package net.torbetec.toybox;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineGameDataParts extends InputStream
        implements OfflineGameData.VerifiedSource {
    /**
     * Polled on every read call, even zero-length ones; returning true makes the read throw.
     */
    public interface Cancel {
        boolean requested();
    }

    /**
     * Opens one part's bytes; returning null is reported as "Cannot open".
     */
    public interface Source {
        InputStream open() throws FileNotFoundException,
                OfflineGameDataDownload.InvalidDownload;
    }

    /**
     * Part name to Source, copied from the caller's map.
     */
    private final Map sources;
    private final JSONArray parts;
    private final JSONObject spec;
    private final MessageDigest archiveDigest;
    private final Cancel cancel;
    /**
     * Position of the open part in parts; received counts its bytes, and total counts bytes across
     * all parts.
     */
    private int index;
    private InputStream current;
    private MessageDigest partDigest;
    private long received;
    private long total;
    /**
     * Set only after the archive size and digest match; later reads then return -1 immediately.
     */
    private boolean verified;
    private boolean closed;

    /**
     * Requires schema 1, between 2 and 16 parts, and exactly one source per part. Each name must
     * be unique, match the name pattern and be a key in the sources. Each size must be positive
     * and under 2000000000, each digest must be 64 hex digits, and the sizes must sum to
     * archiveBytes.
     */
    OfflineGameDataParts(Map selectedSources,
                         JSONObject expectedSpec,
                         Cancel cancellation)
            throws IOException, NoSuchAlgorithmException, JSONException {
        spec = expectedSpec;
        sources = new HashMap(selectedSources);
        cancel = cancellation;
        if (expectedSpec.getInt("schema") != 1) {
            throw new IOException("Unsupported game-data parts version");
        }
        parts = expectedSpec.getJSONArray("parts");
        if (parts.length() < 2 || parts.length() > 16
                || selectedSources.size() != parts.length()) {
            throw new IOException("Select all " + parts.length()
                    + " game-data parts together (.001, .002 and .003).");
        }
        Set names = new HashSet();
        long declared = 0;
        for (int position = 0; position < parts.length(); position++) {
            JSONObject description = parts.getJSONObject(position);
            String name = description.getString("name");
            long bytes = description.getLong("bytes");
            if (!name.matches("[A-Za-z0-9._-]+") || !names.add(name)
                    || bytes <= 0 || bytes >= 2000000000L
                    || !description.getString("sha256").matches("[0-9a-f]{64}")) {
                throw new IOException("Invalid game-data parts definition");
            }
            if (!selectedSources.containsKey(name)) {
                throw new IOException("Missing game-data part: " + name
                        + ". Keep the original filenames and select all parts.");
            }
            declared += bytes;
        }
        if (declared != expectedSpec.getLong("archiveBytes")
                || !expectedSpec.getString("archiveSha256").matches("[0-9a-f]{64}")) {
            throw new IOException("Invalid game-data archive definition");
        }
        archiveDigest = MessageDigest.getInstance("SHA-256");
    }

    /**
     * Closing wins over cancellation when both apply.
     */
    private void check() throws IOException {
        if (closed) {
            throw new IOException("Import stream is closed");
        }
        if (cancel.requested()) {
            throw new IOException("Import cancelled");
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        for (byte part : bytes) {
            value.append(String.format("%02x", part & 0xff));
        }
        return value.toString();
    }

    /**
     * Returns true once a new part is open, or false when all parts have been read and the archive
     * checks have passed. An extra byte beyond the declared size counts as damage.
     */
    private boolean next() {
        try {
            try {
                if (current != null) {
                    JSONObject finishedSpec = parts.getJSONObject(index);
                    if (current.read() != -1
                            || !hex(partDigest.digest())
                                    .equals(finishedSpec.getString("sha256"))) {
                        throw new IOException("Damaged game-data part: "
                                + finishedSpec.getString("name")
                                + ". Download that part again.");
                    }
                    current.close();
                    current = null;
                    index++;
                    received = 0;
                }
                if (index == parts.length()) {
                    if (!verified) {
                        // total must equal archiveBytes, and the running digest of every byte must
                        // match archiveSha256.
                        if (total != spec.getLong("archiveBytes")
                                || !hex(archiveDigest.digest())
                                        .equals(spec.getString("archiveSha256"))) {
                            throw new IOException("Game-data archive verification failed");
                        }
                        verified = true;
                    }
                    return false;
                }
                String name = parts.getJSONObject(index).getString("name");
                Source source = (Source) sources.get(name);
                current = source.open();
                if (current == null) {
                    throw new IOException("Cannot open " + name);
                }
                // A fresh digest per part, while archiveDigest runs across all parts.
                partDigest = MessageDigest.getInstance("SHA-256");
                return true;
            } catch (IOException error) {
                throw error;
            } catch (Exception error) {
                throw new IOException("Cannot read game-data parts", error);
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Builds the stream from the embedded spec; JSON and digest errors escape undeclared.
     */
    public static OfflineGameDataParts open(
            Map sources, Cancel cancellation) {
        try {
            return new OfflineGameDataParts(
                    sources,
                    new JSONObject(OfflineGameDataPartsConfig.JSON),
                    cancellation);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    @Override
    public void close() throws IOException {
        closed = true;
        if (current != null) {
            current.close();
            current = null;
        }
    }

    @Override
    public int read() {
        byte[] one = new byte[1];
        int count = read(one, 0, 1);
        return count < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        try {
            if (buffer == null) {
                throw new NullPointerException();
            }
            if (offset < 0 || length < 0 || length > buffer.length - offset) {
                throw new IndexOutOfBoundsException();
            }
            check();
            if (length == 0) {
                return 0;
            }
            if (verified) {
                return -1;
            }
            try {
                // The first read opens part 0.
                if (current == null && !next()) {
                    return -1;
                }
                JSONObject description;
                description = parts.getJSONObject(index);
                long expected = description.getLong("bytes");
                // The current part has delivered its declared size, so next checks it and moves
                // on.
                if (received == expected) {
                    if (!next()) {
                        return -1;
                    }
                    description = parts.getJSONObject(index);
                    expected = description.getLong("bytes");
                }
                // Reading never goes past the part's declared size.
                int count = current.read(buffer, offset,
                        (int) Math.min(length, expected - received));
                // The source ended, or returned nothing, before the declared size was reached.
                if (count <= 0) {
                    throw new IOException("Incomplete game-data part: "
                            + description.getString("name")
                            + ". Download that part again.");
                }
                received += count;
                total += count;
                // Both digests see exactly the bytes handed to the caller.
                partDigest.update(buffer, offset, count);
                archiveDigest.update(buffer, offset, count);
                return count;
            } catch (IOException error) {
                throw error;
            } catch (Exception error) {
                throw new IOException("Cannot read game-data part", error);
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    @Override
    public void verifyComplete() throws IOException {
        byte[] buffer = new byte[BUFFER_BYTES];
        while (read(buffer) != -1) {
            // Drain and hash clean EOF before OfflineGameData reports success.
        }
        if (!verified) {
            throw new IOException("Incomplete game-data verification");
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * 256 KiB chunks for draining in verifyComplete.
     */
    private static final int BUFFER_BYTES = 256 << 10;
}
