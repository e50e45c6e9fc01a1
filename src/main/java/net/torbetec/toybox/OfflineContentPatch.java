package net.torbetec.toybox;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineContentPatch {
    public static final int MAX_ENVELOPE = 512 * 1024;
    public static final int MAX_PAYLOAD = 384 * 1024;
    public static final int MAX_IMAGE = 8 * 1024 * 1024;

    public interface Assets { byte[] image(String sha256, String extension, int expectedBytes) throws IOException, NoSuchAlgorithmException; }

    public static final class Accepted {
        public final long serial;
        public final JSONObject payload;
        public final byte[] envelope;
        Accepted(long serial, JSONObject payload, byte[] envelope) {
            this.serial = serial; this.payload = payload; this.envelope = envelope.clone();
        }
    }

    private OfflineContentPatch() {}

    public static Accepted verify(byte[] raw, JSONObject keys, long rollbackBaseline,
                                  OfflineLiveEvents.Verifier verifier, JSONObject registry,
                                  String platform, String appVersion)
            throws IOException, JSONException {
        if (raw == null || raw.length > MAX_ENVELOPE) throw new IOException("Content envelope too large");
        JSONObject envelope = OfflineLiveEvents.object(raw);
        fields(envelope, "format", "version", "keyId", "payload", "signature");
        if (!"forge-content".equals(envelope.optString("format")) ||
                OfflineLiveEvents.integer(envelope.get("version"), 1, 1) != 1)
            throw new IOException("Unsupported content envelope");
        String keyId = envelope.getString("keyId");
        if (!keys.has(keyId)) throw new IOException("Unknown public key");
        byte[] publicKey = OfflineLiveEvents.decode(keys.getString(keyId), 32);
        byte[] payload = OfflineLiveEvents.decode(envelope.getString("payload"), MAX_PAYLOAD);
        byte[] signature = OfflineLiveEvents.decode(envelope.getString("signature"), 64);
        if (publicKey.length != 32 || signature.length != 64 || !verifier.verify(publicKey, payload, signature))
            throw new IOException("Invalid content signature");
        JSONObject p = OfflineLiveEvents.object(payload); fields(p, "schema", "serial", "minApp", "patches", "issuedAt");
        OfflineLiveEvents.integer(p.get("schema"), 1, 1);
        long serial = OfflineLiveEvents.integer(p.get("serial"), 1, 9_007_199_254_740_991L);
        if (serial < rollbackBaseline) throw new IOException("Content serial rollback");
        JSONObject minApp = p.getJSONObject("minApp"); fields(minApp, "android", "ios");
        compareVersion(minApp.getString("android"), "0.0.0"); compareVersion(minApp.getString("ios"), "0.0.0");
        if (!platform.equals("android") && !platform.equals("ios")) throw new IOException("Unsupported content platform");
        if (compareVersion(appVersion, minApp.getString(platform)) < 0) throw new IOException("Content needs a newer app");
        JSONArray patches = p.getJSONArray("patches"); if (patches.length() > 512) throw new IOException("Too many content patches");
        Set<String> targets = new HashSet<>(); long imageBudget = 0;
        for (int i = 0; i < patches.length(); i++) {
            JSONObject patch = patches.getJSONObject(i); String kind = patch.getString("kind"); String target;
            if (kind.equals("master")) {
                fields(patch, "kind", "table", "id", "fields"); String table = patch.getString("table");
                JSONObject tableSpec = registry.getJSONObject("master").optJSONObject(table);
                if (tableSpec == null) throw new IOException("Master table is not patchable");
                long id = OfflineLiveEvents.integer(patch.get("id"), 1, Long.MAX_VALUE);
                JSONObject changes = patch.getJSONObject("fields"); if (changes.length() == 0 || changes.length() > 32)
                    throw new IOException("Invalid master patch size");
                for (Iterator<String> it = changes.keys(); it.hasNext();) {
                    String field = it.next(); JSONObject rule = tableSpec.getJSONObject("fields").optJSONObject(field);
                    if (rule == null) throw new IOException("Master field is not patchable");
                    value(changes.get(field), rule);
                }
                target = "master:" + table + ":" + id;
            } else if (kind.equals("text")) {
                fields(patch, "kind", "lang", "key", "value"); String lang = patch.getString("lang"); String key = patch.getString("key");
                if (!registry.getJSONObject("languages").has(lang) || !key.matches("[A-Za-z0-9_.:/-]{1,240}") || key.contains(".."))
                    throw new IOException("Unsupported localization key");
                text(patch.get("value"), 12_000); target = "text:" + lang + ":" + key;
            } else if (kind.equals("asset")) {
                fields(patch, "kind", "path", "sha256", "size"); String path = patch.getString("path"); imagePath(path);
                if (!patch.getString("sha256").matches("[a-f0-9]{64}")) throw new IOException("Invalid image digest");
                imageBudget += OfflineLiveEvents.integer(patch.get("size"), 24, MAX_IMAGE);
                if (imageBudget > 32L * 1024 * 1024) throw new IOException("Content images exceed limit");
                target = "asset:" + nativeImagePath(path);
            } else if (kind.equals("flag")) {
                fields(patch, "kind", "name", "value"); String name = patch.getString("name");
                JSONObject rule = registry.getJSONObject("flags").optJSONObject(name);
                if (rule == null) throw new IOException("Content flag is not supported"); value(patch.get("value"), rule);
                target = "flag:" + name;
            } else throw new IOException("Unsupported content patch kind");
            if (!targets.add(target)) throw new IOException("Duplicate content patch target");
        }
        return new Accepted(serial, p, raw);
    }

    public static void images(Accepted accepted, Assets assets) throws IOException, NoSuchAlgorithmException, JSONException {
        JSONArray patches = accepted.payload.getJSONArray("patches");
        for (int i = 0; i < patches.length(); i++) {
            JSONObject patch = patches.getJSONObject(i); if (!patch.getString("kind").equals("asset")) continue;
            String extension = extension(patch.getString("path")); String digest = patch.getString("sha256");
            int expectedBytes = patch.getInt("size");
            verifyImage(assets.image(digest, extension, expectedBytes), extension, digest, expectedBytes);
        }
    }

    static void fields(JSONObject object, String... allowed) throws IOException {
        Set<String> retained = new HashSet<>(Arrays.asList(allowed));
        for (Iterator<String> keys = object.keys(); keys.hasNext();)
            if (!retained.contains(keys.next())) throw new IOException("Unsupported patch field");
    }

    static void value(Object candidate, JSONObject rule) throws IOException, JSONException {
        String type = rule.getString("type");
        if (type.equals("integer")) OfflineLiveEvents.integer(candidate, rule.getLong("min"), rule.getLong("max"));
        else if (type.equals("boolean")) { if (!(candidate instanceof Boolean)) throw new IOException("Expected patch boolean"); }
        else if (type.equals("text")) text(candidate, rule.optInt("maxLength", 3000));
        else throw new IOException("Invalid installed patch rule");
    }

    static void text(Object candidate, int maxLength) throws IOException {
        if (!(candidate instanceof String) || ((String) candidate).length() > maxLength || ((String) candidate).indexOf('\u0000') >= 0)
            throw new IOException("Invalid patch text");
    }

    static void imagePath(String path) throws IOException {
        if (!path.matches("(?:localization/(?:en|tc|kr|de|fr|es)/)?files/[A-Za-z0-9_/-]+\\.(?:png|jpg|jpeg)(?:enc)?") ||
                path.contains("..") || path.contains("//") || path.length() > 240)
            throw new IOException("Unsupported image path");
    }

    public static String nativeImagePath(String path) throws IOException {
        imagePath(path); return path.endsWith("enc") ? path : path + "enc";
    }

    public static String extension(String path) throws IOException {
        imagePath(path); String source = path.endsWith("enc") ? path.substring(0, path.length() - 3) : path;
        return source.substring(source.lastIndexOf('.') + 1);
    }

    public static String hash(byte[] value) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value); StringBuilder hex = new StringBuilder();
        for (byte item : digest) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff)); return hex.toString();
    }

    public static void verifyImage(byte[] value, String extension, String digest, int expectedBytes)
            throws IOException, NoSuchAlgorithmException {
        if (value == null || value.length != expectedBytes || expectedBytes > MAX_IMAGE || !hash(value).equals(digest))
            throw new IOException("Image digest or size mismatch");
        long width = 0, height = 0;
        if (extension.equals("png")) {
            byte[] signature = {(byte) 0x89,'P','N','G',0x0d,0x0a,0x1a,0x0a};
            if (value.length < 33 || !Arrays.equals(signature, Arrays.copyOf(value, 8)) || be32(value, 8) != 13 ||
                    be32(value, 12) != 0x49484452L) throw new IOException("Invalid PNG image");
            width = be32(value, 16); height = be32(value, 20);
        } else if (extension.equals("jpg") || extension.equals("jpeg")) {
            if (value.length < 4 || (value[0] & 0xff) != 0xff || (value[1] & 0xff) != 0xd8)
                throw new IOException("Invalid JPEG image");
            int offset = 2;
            while (offset + 4 <= value.length) {
                int marker; if ((value[offset++] & 0xff) != 0xff) throw new IOException("Invalid JPEG marker");
                while (offset < value.length && (value[offset] & 0xff) == 0xff) offset++;
                if (offset >= value.length) break; marker = value[offset++] & 0xff;
                if (marker == 0xd9 || marker == 0xda) break;
                if (marker == 0x01 || marker >= 0xd0 && marker <= 0xd7) continue;
                if (offset + 2 > value.length) break;
                int length = ((value[offset] & 0xff) << 8) | (value[offset + 1] & 0xff);
                if (length < 2 || offset + length > value.length) throw new IOException("Truncated JPEG segment");
                if (marker == 0xc0 || marker == 0xc2) {
                    if (length < 8) throw new IOException("Invalid JPEG size");
                    height = ((value[offset + 3] & 0xff) << 8) | (value[offset + 4] & 0xff);
                    width = ((value[offset + 5] & 0xff) << 8) | (value[offset + 6] & 0xff); break;
                }
                offset += length;
            }
        } else throw new IOException("Unsupported image format");
        if (width < 1 || height < 1 || width > 8192 || height > 8192 || width * height > 16_777_216L)
            throw new IOException("Image dimensions exceed limit");
    }

    private static long be32(byte[] value, int offset) {
        return ((long) (value[offset] & 0xff) << 24) | ((long) (value[offset + 1] & 0xff) << 16) |
                ((long) (value[offset + 2] & 0xff) << 8) | (value[offset + 3] & 0xff);
    }

    public static int compareVersion(String left, String right) throws IOException {
        if (left == null || right == null || !left.matches("[0-9]{1,6}(\\.[0-9]{1,6}){2,3}") || !right.matches("[0-9]{1,6}(\\.[0-9]{1,6}){2,3}"))
            throw new IOException("Invalid app version");
        String[] a = left.split("\\."), b = right.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int av = i < a.length ? Integer.parseInt(a[i]) : 0, bv = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (av != bv) return av < bv ? -1 : 1;
        }
        return 0;
    }
}
