/*
 * Reads a JSON release manifest over HTTPS, validates it into an immutable description of one APK
 * release, and downloads that APK into a resumable partial file that is checked by size and
 * SHA-256. fetch goes through connect, which follows a bounded number of redirects and requires
 * every hop to equal the fixed feed or APK URL, then builds an instance from the "android" object.
 * download resumes from the partial file's length with Range requests, makes up to three attempts,
 * and renames the verified file into place. downloadCurrent catches ReleaseChanged once, refetches
 * the manifest and downloads that release, while helpers throw checked exceptions undeclared
 * through rethrow.
 */
package net.torbetec.toybox;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineUpdateSpec {
    public interface Cancel { boolean requested(); }
    public interface Progress { void bytes(long done, long total); }

    public static final String PACKAGE = "com.bandainamcoent.saoubf";
    public static final String ORIGIN = "https://downloads.example";
    public static final String FEED = ORIGIN + "/latest.json";
    public static final String APK_URL = ORIGIN + "/android/app.apk";
    public static final String CERT = "1e08a903aef9c3a721510b64ec764d01d3d094eb954161b62544ea8f187b5953";

    public final String version;
    public final long versionCode;
    public final long bytes;
    public final String sha256;
    public final int minSdk;
    public final String notes;
    public final String url;

    /**
     * NETWORK opens real connections; the package-private overloads of fetch, download and
     * downloadCurrent accept any other implementation in its place.
     */
    interface Connections { HttpURLConnection open(URL url) throws IOException; }

    static final Connections NETWORK = new Connections() {
        @Override public HttpURLConnection open(URL url) throws IOException { return (HttpURLConnection) url.openConnection(); }
    };

    /**
     * Any mismatch in schema, package name or certificate digest, or any out-of-range value,
     * throws IOException, so no instance exists for a rejected manifest; "notes" is the only
     * optional key and defaults to empty.
     */
    public OfflineUpdateSpec(JSONObject m) throws IOException, JSONException {
        if (m.getInt("schema") != 1 || !PACKAGE.equals(m.getString("packageName"))
                || !CERT.equals(m.getString("certificateSha256"))) throw new IOException("Unsupported Forge update information");
        version = m.getString("version");
        // Called only for validation and its result is discarded: "1.2" or "01.2.3" throws here.
        versionParts(version);
        versionCode = m.getLong("versionCode");
        bytes = m.getLong("bytes"); sha256 = m.getString("sha256");
        minSdk = m.getInt("minSdk"); notes = m.optString("notes", ""); url = m.getString("url");
        // The sha256 rule demands lowercase hex, the same form digest returns, so plain string
        // equality can compare them later; versionCode must also fit in an int.
        if (versionCode < 4729 || versionCode > Integer.MAX_VALUE || bytes < 1024
                || bytes >= (1L << 31) || minSdk < 28 || minSdk > 100 || !sha256.matches("[a-f0-9]{64}")
                || notes.length() > 12000) throw new IOException("Invalid Forge update information");
        // Only the fixed APK location is accepted as a download source.
        if (!APK_URL.equals(url) || !APK_URL.equals(m.getString("latest"))) throw new IOException("Unexpected APK source");
    }

    public static OfflineUpdateSpec fetch(Cancel cancel) throws IOException, JSONException {
        return fetch(cancel, NETWORK);
    }

    /**
     * The feed request passes offset 0, so no Range header is sent, and the body is capped at 64
     * KiB before parsing.
     */
    static OfflineUpdateSpec fetch(Cancel cancel, Connections network) throws IOException, JSONException {
        HttpURLConnection c = connect(FEED, true, 0, cancel, network);
        try {
            int code = c.getResponseCode();
            if (code == 404) throw new IOException("The update channel has not been published yet. You can keep playing.");
            if (code != 200) throw new IOException("Could not check for updates (HTTP " + code + "). Please try later.");
            JSONObject body = new JSONObject(readBounded(c.getInputStream(), 64 * 1024));
            if (body.getInt("schema") != 1) throw new IOException("Unsupported Forge release manifest");
            // The schema is checked on the outer object here and again on the inner object by the
            // constructor.
            return new OfflineUpdateSpec(body.getJSONObject("android"));
        } finally { c.disconnect(); }
    }

    /**
     * Compares numerically part by part, so "1.10.0" against "1.9.9" returns 1 at the second part
     * because 10 > 9, where string comparison would say the opposite.
     */
    public static int compare(String a, String b) throws IOException {
        int[] av = versionParts(a), bv = versionParts(b);
        for (int i = 0; i < 3; i++) if (av[i] != bv[i]) return av[i] < bv[i] ? -1 : 1;
        return 0;
    }

    // Signals that the published release changed during a download; downloadCurrent then
    // makes one attempt against a freshly fetched manifest.
    static final class ReleaseChanged extends IOException {
        private static final long serialVersionUID = 1L;
        ReleaseChanged(String message) { super(message); }
    }

    public static final class Downloaded {
        public final OfflineUpdateSpec spec;
        public final File file;
        Downloaded(OfflineUpdateSpec spec, File file) { this.spec = spec; this.file = file; }
    }

    /**
     * Declares no exceptions, yet IOExceptions still escape through rethrow.
     */
    public File download(File dir, Cancel cancel, Progress progress) {
        return download(dir, cancel, progress, NETWORK);
    }

    // Each attempt starts again from the manifest's APK URL; every redirect target must still be
    // the approved Forge HTTPS location.
    File download(File dir, Cancel cancel, Progress progress, Connections network) {
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create update storage");
            // The final file is named by version, the partial file by expected digest, so a
            // partial file is only resumed for a release with the same hash.
            File out = new File(dir, "update-" + version + ".apk");
            File part = new File(dir, sha256 + ".part");
            // A complete file that already verifies is returned without any network request.
            if (out.isFile() && out.length() == bytes && sha256.equals(digest(out))) return out;
            // A missing part file has length 0, so offset starts at zero; an oversized one is
            // deleted first.
            if (part.length() > bytes && !part.delete()) throw new IOException("Cannot reset incomplete update");
            long offset = part.length();
            // Needs twice the remaining bytes plus 256 MiB; with bytes 100 MiB and offset 40 MiB
            // that is 376 MiB, while the message quotes the full size: 100 * 2 + 256 = 456 MB.
            if (dir.getUsableSpace() < (bytes - offset) * 2 + 256L * 1_048_576)
                throw new IOException("Free more storage before downloading this update (allow about "
                        + (bytes * 2 / 1_048_576 + 256) + " MB).");
            // attempts counts only failures caught below; a completed transfer leaves through
            // break.
            for (int attempts = 0; offset < bytes;) {
                if (cancel.requested()) throw new IOException("Download paused. Check for updates again to resume.");
                HttpURLConnection c = null;
                try {
                    c = connect(url, false, offset, cancel, network);
                    int code = c.getResponseCode();
                    // A full response to a range request restarts the partial file.
                    if (offset > 0 && code == 200) { new FileOutputStream(part).close(); offset = 0; }
                    else if ((offset > 0 && code != 206) || (offset == 0 && code != 200))
                        throw new IOException("APK download unavailable (HTTP " + code + ")");
                    // The header must match exactly: with offset 1000 and bytes 5000 it must read
                    // "bytes 1000-4999/5000"; a different total means a different file.
                    if (offset > 0 && !String.format(Locale.ROOT, "bytes %d-%d/%d", offset, bytes - 1, bytes)
                            .equals(c.getHeaderField("Content-Range"))) throw new ReleaseChanged("The release changed while resuming its download");
                    long length = c.getContentLengthLong();
                    String type = c.getContentType(), encoding = c.getHeaderField("Content-Encoding");
                    // An unknown length (-1) is accepted; a known one must equal the remaining
                    // byte count.
                    if (length >= 0 && length != bytes - offset) throw new ReleaseChanged("The release changed while downloading");
                    // && binds tighter than ||, so a text/ type or a json type alone rejects the
                    // response.
                    if (type != null && type.toLowerCase(Locale.ROOT).contains("text/") || type != null
                            && type.toLowerCase(Locale.ROOT).contains("json")) throw new IOException(
                            "The download server returned a page instead of the APK");
                    if (encoding != null && !encoding.equalsIgnoreCase("identity")) throw new IOException("Unexpected APK encoding");
                    try (InputStream in = c.getInputStream(); FileOutputStream fo = new FileOutputStream(part, true)) {
                        byte[] b = new byte[256 * 1024];
                        int count; long done = offset;
                        while (done < bytes) {
                            if (cancel.requested()) throw new IOException("Download paused");
                            // Reads are capped at the remaining byte count, so the file never
                            // grows past bytes; surplus data is detected after the loop.
                            count = in.read(b, 0, (int) Math.min(b.length, bytes - done));
                            if (count < 0) throw new EOFException("APK download interrupted");
                            fo.write(b, 0, count); done += count; progress.bytes(done, bytes);
                        }
                        // One more byte beyond the expected size means the server holds a
                        // different file.
                        if (in.read() != -1) throw new ReleaseChanged("The release changed while downloading");
                        // Flushed to disk before leaving the loop so the later digest check reads
                        // what was written.
                        fo.getFD().sync();
                    }
                    break;
                } catch (ReleaseChanged changed) {
                    if (part.exists() && !part.delete()) throw new IOException("Cannot reset changed update");
                    throw changed;
                } catch (IOException failure) {
                    // Other failures resume from whatever was appended, up to three attempts in
                    // total; a part file already full at failure is not retried.
                    if (cancel.requested() || ++attempts >= 3) throw failure;
                    offset = part.length();
                    if (offset >= bytes) throw failure;
                } finally { if (c != null) c.disconnect(); }
            }
            if (cancel.requested()) throw new IOException("Download paused");
            // A size or digest mismatch is reported as ReleaseChanged so downloadCurrent refetches
            // the manifest.
            if (part.length() != bytes || !sha256.equals(digest(part))) {
                part.delete(); throw new ReleaseChanged("Update checksum did not match after refreshing the release. Please try again.");
            }
            // The old file is deleted before renaming because the rename must not find an existing
            // target.
            if (out.exists() && !out.delete()) throw new IOException("Cannot replace the old update file");
            if (!part.renameTo(out)) throw new IOException("Cannot finish the update download");
            return out;
        } catch (Throwable failure) { throw rethrow(failure); }
    }

    // If the release changes mid-download, fetch the latest manifest once and download that release.
    public Downloaded downloadCurrent(File dir, Cancel cancel,
            Progress progress) throws IOException, JSONException {
        // The refetch uses the same cancel check as the download.
        return downloadCurrent(dir, cancel, progress, NETWORK,
                new Latest() { @Override public OfflineUpdateSpec fetch() throws IOException, JSONException {
                    return OfflineUpdateSpec.fetch(cancel);
                } });
    }

    interface Latest { OfflineUpdateSpec fetch() throws IOException, JSONException; }

    /**
     * Retries only once: a ReleaseChanged from the second download propagates. An equal release is
     * accepted, so the same release can be downloaded again from scratch.
     */
    Downloaded downloadCurrent(File dir, Cancel cancel, Progress progress,
            Connections network, Latest latest)
            throws IOException, JSONException {
        try {
            return new Downloaded(this, download(dir, cancel, progress, network));
        } catch (Exception failure) {
            // download() passes its IOExceptions on without declaring them.
            if (!(failure instanceof ReleaseChanged)) throw failure;
            if (cancel.requested()) throw new IOException("Download paused");
            OfflineUpdateSpec current = latest.fetch();
            // Either a lower versionCode or a lower version name rejects the refetched release.
            if (current.versionCode < versionCode || compare(current.version, version) < 0) {
                throw new IOException("The release information moved backwards. Please try again later.");
            }
            return new Downloaded(current, current.download(dir, cancel, progress, network));
        }
    }

    /**
     * Produces every key the constructor requires, with "latest" set to url, so new
     * OfflineUpdateSpec(spec.json()) accepts the result.
     */
    public JSONObject json() throws JSONException {
        return new JSONObject().put("schema", 1).put("packageName", PACKAGE)
                .put("certificateSha256", CERT).put("version", version)
                .put("versionCode", versionCode).put("bytes", bytes).put("sha256", sha256)
                .put("minSdk", minSdk).put("notes", notes).put("url", url).put("latest", url);
    }

    /**
     * One trailing "-private" is stripped before comparing; the version name, the versionCode and
     * the device SDK must all pass, and an invalid installed name throws.
     */
    public boolean newer(String installedVersionName, long installedVersionCode, int deviceSdk) throws IOException {
        return compare(version, installedVersionName.replaceFirst("-private$", "")) > 0
                && versionCode > installedVersionCode && deviceSdk >= minSdk;
    }

    /**
     * Streams the whole file and returns lowercase hex in the format required of sha256.
     */
    public static String digest(File file) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(file)) {
                byte[] buf = new byte[256 * 1024]; int n;
                while ((n = in.read(buf)) != -1) d.update(buf, 0, n);
            }
            return hex(d.digest());
        } catch (Throwable failure) { throw rethrow(failure); }
    }

    /**
     * Closes the given stream. The check runs before each write: with max 10, 8 bytes held and 4
     * read it throws, while exactly max bytes is accepted.
     */
    public static String readBounded(InputStream in, int max) {
        try (InputStream source = in; ByteArrayOutputStream b = new ByteArrayOutputStream()) {
            byte[] data = new byte[4096]; int n;
            while ((n = source.read(data)) != -1) {
                if (b.size() + n > max) throw new IOException("Update information is too large");
                b.write(data, 0, n);
            }
            return new String(b.toByteArray(), "UTF-8");
        } catch (Throwable failure) { throw rethrow(failure); }
    }

    /**
     * Besides the scheme, user info, port and fragment checks, the whole URL string must equal
     * FEED or APK_URL exactly.
     */
    static boolean allowed(URL url, boolean feed) {
        return "https".equals(url.getProtocol()) && url.getUserInfo() == null
                && (url.getPort() == -1 || url.getPort() == 443) && url.getRef() == null
                && url.toString().equals(feed ? FEED : APK_URL);
    }

    /**
     * Each hop sets its own headers and sends the request through getResponseCode; hops 0 to 5
     * allow at most six requests. The returned connection is still open and the caller must
     * disconnect it.
     */
    static HttpURLConnection connect(String first, boolean feed,
            long offset, Cancel cancel, Connections network) throws IOException {
        URL u = new URL(first);
        for (int hop = 0; hop <= 5; hop++) {
            if (cancel.requested()) throw new IOException("Download paused");
            if (!allowed(u, feed)) throw new IOException("Update redirect left the approved Forge download host");
            HttpURLConnection c = network.open(u);
            try {
                c.setInstanceFollowRedirects(false); c.setConnectTimeout(12000);
                c.setReadTimeout(20000); c.setUseCaches(false);
                // Ask for a fresh copy rather than a cached one.
                c.setRequestProperty("Cache-Control", "no-cache");
                c.setRequestProperty("User-Agent", "SAOUB-FORGE-Updater/1");
                c.setRequestProperty("Accept-Encoding", "identity");
                // The Range header is resent on every hop so a redirected resume still asks for
                // the remaining bytes.
                if (offset > 0) c.setRequestProperty("Range", "bytes=" + offset + "-");
                int code = c.getResponseCode();
                if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                    String location = c.getHeaderField("Location");
                    if (location == null) throw new IOException("Incomplete update redirect");
                    // Location is resolved against the current URL, and the next iteration checks
                    // the target with allowed before opening it.
                    u = new URL(u, location); c.disconnect(); continue;
                }
                return c;
            } catch (IOException failure) {
                c.disconnect(); throw failure;
            }
        }
        throw new IOException("Too many update redirects");
    }

    /**
     * Each part is 0 or one to four digits without a leading zero, so values stay at or below 9999
     * and parseInt cannot overflow.
     */
    public static int[] versionParts(String value) throws IOException {
        if (value == null || !value.matches("(0|[1-9][0-9]{0,3})\\.(0|[1-9][0-9]{0,3})\\.(0|[1-9][0-9]{0,3})"))
            throw new IOException("Invalid Forge version");
        String[] p = value.split("\\.");
        return new int[] { Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]) };
    }

    public static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        // Masking with 255 drops sign extension, so byte -1 becomes "ff" and not a negative
        // number.
        for (byte x : bytes) b.append(String.format(Locale.ROOT, "%02x", x & 255));
        return b.toString();
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable propagates unchanged; the return type lets
        // callers write throw rethrow(failure).
        throw (T) thrown;
    }

}
