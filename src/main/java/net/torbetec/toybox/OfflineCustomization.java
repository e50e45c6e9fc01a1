/*
 * Reads the user's title-screen customization choices from private shared preferences and installs
 * the matching encrypted assets from bundled assets into a content root. select validates a choice
 * against fixed allowlists, or against the bundled artwork list, before committing it. The Context
 * overload of install passes the four persisted choices to the main install. That method
 * revalidates them, resolves each group's inventory from the customization index, copies files
 * whose hash differs with verification, merges manifest rows, updates dependent receipts and
 * finally writes a stamp. If the stamp already holds an identical receipt, install returns before
 * touching any file; checked failures surface unchecked through sneakyThrow.
 */
package net.torbetec.toybox;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineCustomization {
    private OfflineCustomization() {}

    public static String opening(Context context) {
        String value = context.getSharedPreferences("forge-customization", Context.MODE_PRIVATE).getString("opening", "2");
        // Any stored value other than "2", "3" or "100" to "108" falls back to "2", so an outdated
        // preference never reaches install.
        return validOpening(value) ? value : "2";
    }

    public static String logo(Context context) {
        String value = context.getSharedPreferences("forge-customization", Context.MODE_PRIVATE).getString("logo", "rising");
        // Only "unleash" is kept; every other stored value becomes "rising".
        return "unleash".equals(value) ? "unleash" : "rising";
    }

    public static String entry(Context context) {
        String value = context.getSharedPreferences("forge-customization", Context.MODE_PRIVATE).getString("entry", "op2");
        return Arrays.asList("op2", "op", "link_start").contains(value) ? value : "op2";
    }

    public static String artwork(Context context) {
        String value = context.getSharedPreferences("forge-customization", Context.MODE_PRIVATE).getString("artwork", "default");
        // This is a pattern check only, e.g. "123456789_4lb" passes while "12345678" falls back to
        // "default"; whether the id exists in the bundled artwork list is checked by select and
        // install.
        return value.matches("([0-9]{9}(_4lb)?|wallpaper_(moon_cradle_[12]|ars))") ? value : "default";
    }

    public static JSONArray openingChoices(Context context) {
        try {
            // The index is read with a 512 KiB cap; any failure, such as a missing asset or a
            // missing "openings" key, is rethrown unchecked although the method declares no
            // exceptions.
            return openingOrder(new JSONObject(bounded(
                context.getAssets().open("offline/customization.json"), 512 * 1024)).getJSONArray("openings"));
        } catch (Exception failure) {
            throw sneakyThrow(failure);
        }
    }

    /**
     * Two passes over the same array: the first keeps only options labelled exactly "Opening 1",
     * the second keeps all others, each in original order. For example, [A, "Opening 1", B]
     * becomes ["Opening 1", A, B]; an option without a label reads as "" and lands in the second
     * pass.
     */
    static JSONArray openingOrder(JSONArray options) throws JSONException {
        JSONArray ordered = new JSONArray();
        for (int pass = 0; pass < 2; pass++) {
            for (int index = 0; index < options.length(); index++) {
                JSONObject option = options.getJSONObject(index);
                // Comparing the two booleans selects matching options in pass 0 and non-matching
                // ones in pass 1.
                if (option.optString("label").equals("Opening 1") == (pass == 0)) ordered.put(option);
            }
        }
        return ordered;
    }

    public static JSONArray artworkChoices(Context context) throws IOException, JSONException {
        return new JSONObject(bounded(context.getAssets().open("offline/customization.json"),
            512 * 1024)).getJSONArray("artwork");
    }

    public static void select(Context context, String group, String id) throws IOException {
        // Fixed allowlists cover the first three groups; for artwork only "default" is accepted
        // here, and other ids need the lookup below.
        boolean known = (group.equals("opening") && validOpening(id))
            || (group.equals("logo") && (id.equals("rising") || id.equals("unleash")))
            || (group.equals("entry") && Arrays.asList("op2", "op", "link_start").contains(id))
            || (group.equals("artwork") && id.equals("default"));
        // A pattern-valid artwork id counts as known only if some entry in the bundled "artwork"
        // array has exactly that id; a read or parse failure is reported as an IOException rather
        // than as an unknown choice.
        if (group.equals("artwork") && id.matches("([0-9]{9}(_4lb)?|wallpaper_(moon_cradle_[12]|ars))")) {
            try {
                JSONArray artwork = artworkChoices(context);
                for (int index = 0; index < artwork.length(); index++) {
                    if (id.equals(artwork.getJSONObject(index).getString("id"))) {
                        known = true;
                        break;
                    }
                }
            } catch (Exception unavailable) {
                throw new IOException("Could not read title artwork", unavailable);
            }
        }
        if (!known) throw new IOException("Unknown customization choice");
        // commit() writes synchronously and returns false on failure, which becomes an
        // IOException; the group name is the same preference key read by opening(), logo(),
        // entry() and artwork().
        if (!context.getSharedPreferences("forge-customization", Context.MODE_PRIVATE).edit()
                .putString(group, id).commit()) {
            throw new IOException("Could not save customization");
        }
    }

    /**
     * matches() tests the whole string, so "10[0-8]" accepts exactly "100" through "108".
     */
    static boolean validOpening(String id) { return id.equals("2") || id.equals("3") || id.matches("10[0-8]"); }

    static void install(Context context) {
        // Adapts the app's asset manager to the Assets interface; flush has nothing to release
        // here.
        install(context.getFilesDir(), new OfflineLanguages.Assets() {
            public InputStream open(String asset) throws IOException {
                return context.getAssets().open(asset);
            }

            public void flush() {}
        }, opening(context), logo(context), entry(context), artwork(context));
    }

    /**
     * Uses entry "op2" and artwork "default", the same values entry() and artwork() fall back to.
     */
    static void install(File root, OfflineLanguages.Assets assets, String opening, String logo) {
        install(root, assets, opening, logo, "op2", "default");
    }

    // The receipt binds persisted choices to their assets and the active manifest
    // length and lastModified value, so a matching receipt skips rehashing.
    static void install(File root, OfflineLanguages.Assets assets, String opening, String logo,
            String entry, String artwork) {
        try {
            // Choices are checked again because these overloads accept arbitrary strings, not only
            // values that passed the preference getters.
            if (!validOpening(opening) || !Arrays.asList("rising", "unleash").contains(logo)) {
                throw new IOException("Invalid customization choice");
            }
            if (!Arrays.asList("op2", "op", "link_start").contains(entry)
                || (!artwork.equals("default")
                    && !artwork.matches("([0-9]{9}(_4lb)?|wallpaper_(moon_cradle_[12]|ars))"))) {
                throw new IOException("Invalid customization choice");
            }
            // Destinations below are compared against this resolved root, so a symlinked root
            // still yields consistent paths.
            File canonicalRoot = root.getCanonicalFile();
            InputStream raw;
            // A missing index is logged and the already installed assets are left as they are; it
            // is not treated as an error.
            try { raw = assets.open("offline/customization.json"); }
            catch (FileNotFoundException unavailable) {
                OfflineBetaLogStore.event("customizationIndexMissing",
                    new JSONObject().put("fallback", "existing assets"));
                return;
            }
            String index;
            index = bounded(raw, 512 * 1024);
            JSONObject indexJson;
            indexJson = new JSONObject(index);
            if (indexJson.getInt("schema") != 1) throw new IOException("Unsupported customization index");
            JSONObject groups = indexJson.getJSONObject("groups");
            List<JSONObject> selected = new ArrayList<>();
            Set<String> paths = new HashSet<>();
            // The fixed group order sets the order of selected, which feeds both the receipt and
            // the manifest entries.
            for (String group : new String[] {"opening", "logo", "entry", "artwork"}) {
                JSONArray choices;
                // Non-default artwork reads a per-card inventory, capped at 32 KiB, only after its
                // id is found in the index's artwork list. Other groups use the chosen id as a key
                // under groups, and default artwork uses the key "default".
                if (group.equals("artwork") && !artwork.equals("default")) {
                    JSONArray knownArtwork = indexJson.getJSONArray("artwork");
                    boolean matched = false;
                    for (int item = 0; item < knownArtwork.length(); item++) {
                        if (artwork.equals(knownArtwork.getJSONObject(item).getString("id"))) {
                            matched = true; break;
                        }
                    }
                    if (!matched) throw new IOException("Unknown title artwork");
                    choices = new JSONArray(bounded(
                        assets.open("offline/customization/card-" + artwork + ".json"), 32 * 1024));
                } else {
                    choices = groups.getJSONObject(group).getJSONArray(
                        group.equals("opening") ? opening : group.equals("logo") ? logo
                            : group.equals("entry") ? entry : "default");
                }
                // Each group must contribute between one and eight assets.
                if (choices.length() < 1 || choices.length() > 8) throw new IOException("Invalid customization inventory");
                for (int item = 0; item < choices.length(); item++) {
                    JSONObject choice = choices.getJSONObject(item);
                    String path = choice.getString("path");
                    String hash = choice.getString("sha256");
                    // The path must follow the hashed layout, the asset name must be derived from
                    // the hash, and a path may not repeat across any group, because the paths set
                    // is shared by all four.
                    if (!path.matches("contents/hashed/[0-9a-f]{2}/[0-9a-f]{40}")
                        || !hash.matches("[0-9a-f]{64}")
                        || !choice.getString("asset").equals("offline/customization/" + hash + ".enc")
                        || !paths.add(path)) throw new IOException("Unsafe customization asset");
                    File destination = new File(canonicalRoot, path);
                    // Rejects a destination whose canonical form differs from its absolute form,
                    // for example when a symlinked directory on the way resolves elsewhere.
                    if (!destination.getCanonicalFile().equals(destination.getAbsoluteFile())) {
                        throw new IOException("Unsafe customization destination");
                    }
                    selected.add(choice);
                }
            }
            // Hashing the raw index text together with the four choices means that editing the
            // index or changing any choice yields a different receipt.
            String selections = OfflineContent.streamHash(new ByteArrayInputStream(
                index.getBytes("UTF-8"))) + ":" + opening + ":" + logo + ":" + entry + ":" + artwork;
            File stamp = new File(canonicalRoot, ".forge-customization-v1");
            String receipt = receipt(canonicalRoot, selections, selected);
            if (stamp.isFile()) {
                // The stamp is read with a 4096-byte cap; a larger file makes bounded throw, and
                // the outer catch rethrows it.
                String previous = bounded(new FileInputStream(stamp), 4096);
                if (receipt.equals(previous)) return;
            }
            for (JSONObject choice : selected) {
                File destination = new File(canonicalRoot, choice.getString("path"));
                String hash = choice.getString("sha256");
                // A file already holding the expected hash is kept; otherwise its parent directory
                // is created and the asset is copied with hash verification.
                if (destination.isFile() && hash.equals(OfflineContent.streamHash(new FileInputStream(destination)))) continue;
                File parent = destination.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot prepare title assets");
                OfflineContent.verifiedCopy(assets.open(choice.getString("asset")), destination, hash);
            }
            File contents = new File(canonicalRoot, "contents");
            File manifest = new File(contents, "manifest/project_android_zip.manifestenc");
            // The manifest must already exist; a missing file throws here and aborts the install
            // before any merge.
            String oldManifestHash = OfflineContent.streamHash(new FileInputStream(manifest));
            Map<String, JSONObject> manifestEntries = new LinkedHashMap<>();
            for (JSONObject choice : selected) {
                // substring(9) drops the nine-character "contents/" prefix, so keys are relative
                // to the contents directory, e.g. "hashed/ab/" followed by forty hex digits.
                manifestEntries.put(choice.getString("path").substring(9),
                    choice.getJSONObject("manifestRow"));
            }
            OfflineBannerFallback.merge(manifest, indexJson, manifestEntries, true);
            String newManifestHash = OfflineContent.streamHash(new FileInputStream(manifest));
            // Each receipt file that exists gets the new manifest hash only if the merge changed
            // the manifest and the receipt recorded the old hash; receipts tied to some other
            // manifest state are left alone.
            for (String name : new String[] {".forge-language-version", ".forge-banner-fallback-v1"}) {
                File receiptFile = new File(contents, name);
                if (!receiptFile.isFile()) continue;
                JSONObject existing = new JSONObject(bounded(
                    new FileInputStream(receiptFile), 8 * 1024 * 1024));
                if (oldManifestHash.equals(newManifestHash)
                    || !oldManifestHash.equals(existing.optString("manifest"))) continue;
                existing.put("manifest", newManifestHash);
                // Writing to a temporary file, syncing it and renaming atomically means a crash
                // leaves either the old receipt or the new one, never a partial file.
                File temporary = new File(receiptFile + ".customization-tmp");
                try (FileOutputStream output = new FileOutputStream(temporary)) {
                    output.write(existing.toString().getBytes("UTF-8"));
                    output.getFD().sync();
                }
                Files.move(temporary.toPath(), receiptFile.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            }
            OfflineLanguages.refreshNativeCache(contents, newManifestHash, assets);
            File pending = new File(stamp + ".tmp");
            try (FileOutputStream output = new FileOutputStream(pending)) {
                // The receipt is recomputed because copying and merging changed file lengths and
                // timestamps; reusing the earlier value would fail to match on the next run.
                output.write(receipt(canonicalRoot, selections, selected).getBytes("UTF-8"));
                output.getFD().sync();
            }
            Files.move(pending.toPath(), stamp.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception failure) {
            throw sneakyThrow(failure);
        }
    }

    /**
     * Builds the selections line, one line per asset of hash, existence, length and modification
     * time, then a final line of the manifest's length and modification time. File contents are
     * not hashed here, so a match depends on this metadata.
     */
    static String receipt(File root, String selections, List<JSONObject> selected)
            throws JSONException {
        StringBuilder out = new StringBuilder(selections);
        for (JSONObject choice : selected) {
            File file = new File(root, choice.getString("path"));
            out.append('\n').append(choice.getString("sha256")).append(':').append(file.isFile())
                .append(':').append(file.length()).append(':').append(file.lastModified());
        }
        File manifest = new File(root, "contents/manifest/project_android_zip.manifestenc");
        return out.append('\n').append(manifest.length()).append(':')
            .append(manifest.lastModified()).toString();
    }

    /**
     * The whole stream is buffered in memory and always closed; exactly limit bytes are accepted,
     * one more throws, and the result is decoded as UTF-8.
     */
    static String bounded(InputStream raw, int limit) {
        try (InputStream input = raw; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            for (int read; (read = input.read(chunk)) != -1; ) {
                if (output.size() + read > limit) throw new IOException("Customization index too large");
                output.write(chunk, 0, read);
            }
            return output.toString("UTF-8");
        } catch (IOException failure) {
            throw sneakyThrow(failure);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast does nothing at run time, so the original checked exception
        // propagates unchanged; the RuntimeException return type lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
