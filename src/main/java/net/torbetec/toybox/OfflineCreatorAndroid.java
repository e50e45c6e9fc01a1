/*
 * Builds one shared creator runtime from packaged assets and app-private directories, activates it
 * against the selected references, and then answers catalog, profile, ranking and scout lookups
 * through it. Until prepare has succeeded, each accessor returns a default: null, the input
 * unchanged, or false. Every accessor copies the volatile runtime field into a local once, so it
 * works on a single consistent instance even if prepare clears the field. Unknown custom ids found
 * by available or references are staged on one background thread, and each id is submitted at most
 * once.
 */
package net.torbetec.toybox;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Android bridge for the offline creator runtime. */
public final class OfflineCreatorAndroid {
    /**
     * Written only inside the synchronized prepare; it is reset to null when activation throws
     * before the runtime reports itself activated.
     */
    static volatile OfflineCreatorRuntime runtime;
    /**
     * A single worker means staging requests run one at a time, in the order they were submitted.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * Holds the boxed ids already submitted for staging. Entries are never removed, so a custom id
     * is submitted at most once while this class stays loaded.
     */
    private static final Set queued = new HashSet();
    /**
     * Sends each note to logcat and also records it as a creator beta event. A failure while
     * building or storing the event is swallowed, so a note never throws back into its caller.
     */
    private static final OfflineCreatorStore.Log LOG = new OfflineCreatorStore.Log() {
        public void note(String value) {
            Log.i("FORGE_CREATOR", value);
            try {
                OfflineBetaLogStore.event("creator", new JSONObject().put("result", value));
            } catch (Exception ignored) {
                // Logging failures are ignored.
            }
        }
    };
    /**
     * Reports false for every id while no runtime is prepared.
     */
    private static final OfflineCreatorVisibility.Known KNOWN = new OfflineCreatorVisibility.Known() {
        public boolean has(long id) {
            OfflineCreatorRuntime value = runtime;
            return value != null && value.known(id);
        }
    };

    private OfflineCreatorAndroid() {
        // Static facade.
    }

    /**
     * Returns 0 while no runtime exists.
     */
    static long activeSerial() {
        OfflineCreatorRuntime value = runtime;
        return value == null ? 0 : value.serial();
    }

    /**
     * Constructs the runtime only on the first successful call; later calls skip construction and
     * only re-run activation. Checked exceptions escape unchecked through sneakyThrow.
     */
    public static synchronized void prepare(Context context, OfflineCreatorGeneration.Progress progress) {
        try {
            Context app = context.getApplicationContext();
            // These stay null when the runtime already existed, so the finally block releases
            // inputs only for objects built during this call.
            OfflineCreatorValidator validator = null;
            OfflineCreatorPlanner planner = null;
            if (runtime == null) {
                // Size caps in this method are shift-encoded: 8 << 20 is 8 MiB, 256 << 10 is 256
                // KiB and 4 << 20 is 4 MiB.
                String catalog = asset(app, "creator-catalog.json", 8 << 20);
                String recipe = asset(app, "creator-recipes.json", 8 << 20);
                final JSONObject recipeObject = new JSONObject(recipe);
                // Only the parsed object loses "rows"; the planner is still given the full recipe
                // string.
                recipeObject.remove("rows");
                final OfflineCreatorValidator.TextSource text = new OfflineCreatorValidator.TextSource() {
                    public String read(String asset) {
                        return asset(app, asset, 8 << 20);
                    }
                };
                validator = new OfflineCreatorValidator(asset(app, "creator-model.js", 256 << 10), catalog);
                validator.textSource(text);
                File root = root(app);
                File cache = new File(root, "cache");
                OfflineCreatorIO io = new OfflineCreatorIO(cache, 10000);
                Map trust = new HashMap();
                JSONObject keys = OfflineLiveEvents.publicKeys();
                Iterator<String> key = keys.keys();
                while (key.hasNext()) {
                    String id = key.next();
                    // Each trust entry maps a key id to its public key decoded with an expected
                    // length of 32.
                    trust.put(id, OfflineLiveEvents.decode(keys.getString(id), 32));
                }
                boolean preview;
                // The preview flag comes from build.json, read with a 64 KiB cap and a default of
                // false.
                try (InputStream in = app.getAssets().open("offline/build.json")) {
                    preview = OfflineCreatorPreview.enabled(
                            OfflineLiveEvents.object(OfflineContentIndex.read(in, 64 << 10)), false);
                }
                OfflineCreatorStore store = new OfflineCreatorStore(io, validator,
                        new OfflineEventsSignature(), trust, io, LOG, false, OfflineBackend.appVersion(app));
                final OfflineCreatorSources sources = new OfflineCreatorSources(new File(app.getFilesDir(), "contents"),
                        recipeObject, new OfflineCreatorSources.Images() {
                    public InputStream packaged(String asset) throws java.io.IOException {
                        return app.getAssets().open(asset);
                    }

                    public InputStream builtin(String asset) throws java.io.IOException {
                        return app.getAssets().open("offline/creator/art/" + asset);
                    }

                    public byte[] resize(byte[] input, int width, int height) throws java.io.IOException {
                        return OfflineCreatorImages.resize(input, width, height);
                    }

                    public byte[] imagination(byte[] base, byte[] emblem) throws java.io.IOException {
                        return OfflineCreatorImages.imagination(base, emblem);
                    }

                    public void validate(byte[] png, int width, int height) throws java.io.IOException {
                        OfflineCreatorImages.validate(png, width, height);
                    }
                });
                planner = new OfflineCreatorPlanner(asset(app, "creator-plan.js", 256 << 10), catalog, recipe,
                        new OfflineCreatorPlanner.InstalledFiles() {
                    public boolean present(String name) {
                        // A file counts as installed only if it opens and yields at least one
                        // byte. A missing file or an empty one both count as not present.
                        try (InputStream value = sources.open(name)) {
                            return value.read() != -1;
                        } catch (java.io.IOException missing) {
                            return false;
                        }
                    }
                }, preview);
                JSONObject scouts = new JSONObject(asset(app, "scout-recipes.json", 4 << 20));
                // Scout schemas are nested under "lottery" inside the shared recipe object before
                // the generation object is built from it.
                recipeObject.getJSONObject("schemas").put("lottery", scouts.getJSONObject("schemas"));
                planner.scouts(asset(app, "scout-plan.js", 256 << 10),
                        asset(app, "scout-catalog.json", 4 << 20), scouts.toString());
                planner.textSource(text);
                OfflineCreatorGeneration generation = new OfflineCreatorGeneration(new File(root, "generations"),
                        recipeObject, sources, io, progress);
                runtime = new OfflineCreatorRuntime(store, planner, generation,
                        new OfflineContentMount(new File(app.getFilesDir(), "contents"), root,
                        "creator", new OfflineContentMount.Checkpoint() {
                            public void hit(String name) {
                            }
                        }), LOG);
            }
            try {
                // Activates the runtime with the references selected under the app's offline
                // directory.
                runtime.activate(OfflineCreatorReferences.selected(new File(app.getFilesDir(), "offline")));
                try {
                    OfflineScoutMovies.install(app, runtime.scoutAnimations());
                } catch (Exception movie) {
                    LOG.note("Creator movies unavailable; original animations retained");
                }
            } catch (Exception e) {
                // The runtime is discarded only when activation did not complete. The content
                // mount is then restored, and any restore failure is attached as suppressed so the
                // original error is the one that propagates.
                if (!runtime.activated()) {
                    runtime = null;
                    // Restore the previous content mount after a failed activation.
                    try {
                        recover(app);
                    } catch (Exception restore) {
                        e.addSuppressed(restore);
                    }
                }
                throw e;
            } finally {
                // Runs on both success and failure, so inputs built by this call are always
                // released.
                if (validator != null) {
                    validator.releaseInputs();
                }
                if (planner != null) {
                    planner.releaseInputs();
                }
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public static byte[] nativeMaster(String asset) {
        OfflineCreatorRuntime value = runtime;
        return value == null ? null : value.nativeMaster(asset);
    }

    public static JSONObject patchCatalog(String name, JSONObject item) throws java.io.IOException, JSONException {
        OfflineCreatorRuntime value = runtime;
        return value == null ? item : value.patchCatalog(name, item);
    }

    public static JSONObject profile(JSONObject value) throws JSONException {
        return OfflineCreatorVisibility.profile(value, KNOWN);
    }

    public static JSONObject ranking(JSONObject value) throws JSONException {
        return OfflineCreatorVisibility.ranking(value, KNOWN);
    }

    /**
     * Ids that are not custom are always available. A custom id returns true only once the runtime
     * knows it; otherwise it is queued for staging and false is returned. Example: the first call
     * with an unknown id 123 submits it and returns false. A second call before staging finishes
     * finds 123 already in queued and returns false without submitting again.
     */
    public static boolean available(final long id) {
        if (!OfflineCreatorStore.customId(id)) {
            return true;
        }
        final OfflineCreatorRuntime value = runtime;
        if (value == null) {
            return false;
        }
        if (value.known(id)) {
            return true;
        }
        // The set is guarded here because callers may arrive on different threads.
        synchronized (queued) {
            if (!queued.add(id)) {
                return false;
            }
        }
        WORK.submit(new Runnable() {
            public void run() {
                value.stageUnknown(id);
            }
        });
        return false;
    }

    public static JSONObject scoutPool(long stoneId) throws JSONException {
        OfflineCreatorRuntime value = runtime;
        return value == null ? null : value.scoutPool(stoneId);
    }

    public static boolean rebind(JSONArray affected, boolean stone) throws JSONException {
        OfflineCreatorRuntime value = runtime;
        return value != null && value.rebind(affected, stone);
    }

    /**
     * Walks a JSON tree and passes every numeric value found under a reference-like key to
     * available, which queues the unknown ones.
     */
    public static void references(Object value) throws java.io.IOException, JSONException {
        references(value, "", 0, new int[1]);
    }

    private static void references(Object value, String name, int depth, int[] nodes)
            throws java.io.IOException, JSONException {
        // The one-element array is a counter shared by the whole recursion. Going deeper than 64
        // levels or visiting more than 1,000,000 nodes aborts the walk with an IOException.
        if (depth > 64 || ++nodes[0] > 1_000_000) {
            throw new java.io.IOException("Official content references exceed cache limit");
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> names = object.keys();
            while (names.hasNext()) {
                String child = names.next();
                references(object.get(child), child, depth + 1, nodes);
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                // Array elements inherit the parent's key, so "imaginations": [5, 6] checks both 5
                // and 6.
                references(array.get(i), name, depth + 1, nodes);
            }
        } else if (value instanceof Number) {
            if (Arrays.asList("id", "pcId", "unitId", "profilePcId", "leaderUnitId",
                    "titleId", "emblemId", "emblemId2", "emblemId3", "equipmentId",
                    "equipmentSpecieId", "imaginationId", "imaginations").contains(name)) {
                // The boolean result is ignored; the call is made for its queuing side effect.
                available(((Number) value).longValue());
            }
        }
    }

    /**
     * Restores the "creator" mount over the contents directory, using a checkpoint that does
     * nothing.
     */
    public static void recover(Context context) throws java.io.IOException, JSONException {
        new OfflineContentMount(new File(context.getFilesDir(), "contents"), root(context),
                "creator", new OfflineContentMount.Checkpoint() {
                    public void hit(String location) {
                    }
                }).restore();
    }

    private static File root(Context context) throws java.io.IOException {
        // The canonical form makes this path identical whether it is resolved from prepare or from
        // recover.
        return new File(context.getFilesDir(), "forge-creator").getCanonicalFile();
    }

    /**
     * Reads an asset from under offline/creator/ with a byte cap and decodes it as UTF-8. An
     * IOException is rethrown unchecked.
     */
    static String asset(Context app, String suffix, int bytes) {
        try (InputStream value = app.getAssets().open("offline/creator/" + suffix)) {
            return OfflineLiveEvents.utf8(OfflineContentIndex.read(value, bytes));
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original checked exception is thrown as is. The
        // RuntimeException return type exists only so that callers can write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
