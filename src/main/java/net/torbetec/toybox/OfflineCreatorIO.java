package net.torbetec.toybox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The creator store's disk (files under its cache root) and its transport (HTTPS GET with ETag
 * revalidation from the creator hosts).
 */
public final class OfflineCreatorIO implements OfflineCreatorStore.Disk, OfflineCreatorStore.Transport {
    /** Cache files over 16 MiB are refused. */
    private static final int LIMIT = 16 * 1024 * 1024;
    private final File root;
    private final int timeout;

    public OfflineCreatorIO(File root, int timeoutMillis) throws IOException {
        this.root = root.getCanonicalFile();
        this.timeout = timeoutMillis;
    }

    private File file(String path) throws IOException {
        // Only the store's own names: the channel states, hash-named packs and images.
        if (!path.matches("(?:live|test)-state\\.json|packs/[a-f0-9]{64}\\.json|images/[a-f0-9]{64}\\.png"))
            throw new IOException("Invalid creator cache path");
        File value = new File(root, path);
        if (!value.getCanonicalFile().equals(value)) throw new IOException("Unsafe creator cache path");
        return value;
    }

    /** Returns null when the file is absent. */
    @Override public byte[] read(String path) {
        try {
            File source = file(path);
            if (!source.isFile()) return null;
            return OfflineContentIndex.read(new FileInputStream(source), LIMIT);
        } catch (IOException error) {
            throw sneakyThrow(error);
        }
    }

    /** Writes a synced temporary file and renames it over the target. */
    @Override public void write(String path, byte[] bytes) {
        try {
            File target = file(path);
            File parent = target.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Creator cache unavailable");
            File temporary = new File(target + ".tmp");
            try {
                try (FileOutputStream output = new FileOutputStream(temporary)) {
                    output.write(bytes);
                    output.getFD().sync();
                }
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temporary.toPath());
            }
        } catch (IOException error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * 200 carries the body (at most maximumBytes) and its ETag; 304 answers a matching etag; any
     * other status comes back with no body. Redirects are not followed.
     */
    @Override public OfflineCreatorStore.Reply get(String url, String etag, int maximumBytes) {
        try {
            URL address = new URL(url);
            String host = address.getHost();
            if (!"https".equals(address.getProtocol()) || address.getUserInfo() != null
                    || (address.getPort() != -1 && address.getPort() != 443)
                    || !(host.equals("dl.offline-server.example") || host.equals("saves.offline-server.example")
                    || host.equals("dl.creator-mirror.example")))
                throw new IOException("Invalid creator URL");
            HttpURLConnection connection = (HttpURLConnection) address.openConnection();
            try {
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (etag != null && !etag.isEmpty()) connection.setRequestProperty("If-None-Match", etag);
                int status = connection.getResponseCode();
                String tag = connection.getHeaderField("ETag");
                if (status != HttpURLConnection.HTTP_OK) return new OfflineCreatorStore.Reply(status, tag == null ? "" : tag, null);
                if (connection.getContentLengthLong() > maximumBytes) throw new IOException("Creator response limit");
                try (InputStream input = connection.getInputStream();
                        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] block = new byte[16 * 1024];
                    for (int read; (read = input.read(block)) != -1; ) {
                        if (output.size() + read > maximumBytes) throw new IOException("Creator response limit");
                        output.write(block, 0, read);
                    }
                    return new OfflineCreatorStore.Reply(status, tag == null ? "" : tag, output.toByteArray());
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException error) {
            throw sneakyThrow(error);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        throw (T) error;
    }
}
