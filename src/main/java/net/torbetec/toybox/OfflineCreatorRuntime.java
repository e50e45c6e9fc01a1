/*
 * Decides which creator content generation is mounted at launch and answers catalog queries
 * against it. A staging Selection is passed to the store's open, unknown and restore calls. It
 * builds a candidate through the planner and builder, and its commit publishes that candidate into
 * the shared selected field. activate reads the selected generation's catalog and collects every
 * id it materializes. It refuses to mount if an owned custom id is missing, then installs the
 * generation through a mount transaction. Afterwards active, catalog and mounted back the query
 * methods, and pending reports when a later staging left selected pointing elsewhere.
 */
package net.torbetec.toybox;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineCreatorRuntime {
    /**
     * Stays null until a generation is mounted, so the catalog query methods fall back to the
     * root, false, empty or null results.
     */
    private volatile OfflineCreatorCatalog catalog;
    private volatile OfflineContentGeneration.Ready active;
    /**
     * Written by a staging commit and read by activate, stageUnknown and pending.
     */
    volatile OfflineContentGeneration.Ready selected;
    /**
     * Replaced as a whole by an unmodifiable set on mount; it starts empty, so known is false
     * before activation.
     */
    private volatile Set<Long> mounted = Collections.emptySet();
    private final OfflineCreatorStore store;
    final OfflineCreatorPlanner planner;
    final OfflineCreatorGeneration builder;
    final OfflineCreatorStore.Log log;
    private final OfflineContentMount mount;
    /**
     * Once true, later activate calls never remount and only check owned ids against mounted.
     */
    private volatile boolean activated;

    public OfflineCreatorRuntime(OfflineCreatorStore store, OfflineCreatorPlanner planner,
                                 OfflineCreatorGeneration builder, OfflineContentMount mount,
                                 OfflineCreatorStore.Log log) {
        this.store = store;
        this.planner = planner;
        this.builder = builder;
        this.mount = mount;
        this.log = log;
    }

    /**
     * Each call returns a fresh Selection with its own candidate; prepare builds it, and commit or
     * discard ends it at the store's choice.
     */
    private OfflineCreatorStore.Prepare staging() {
        return new OfflineCreatorStore.Selection() {
            private OfflineContentGeneration.Ready candidate;

            @Override
            public void prepare(JSONObject catalog, JSONArray records) throws IOException, JSONException {
                // Cleared first so that a build that throws leaves nothing from an earlier prepare
                // for commit to publish.
                candidate = null;
                // Null catalog with no records means nothing to build; candidate stays null, so a
                // following commit sets selected to null.
                if (catalog == null && records.length() == 0) {
                    return;
                }
                JSONObject materialized = planner.build(catalog, records);
                // Planner warnings are only logged and never stop the build.
                JSONArray warnings = materialized.optJSONArray("warnings");
                if (warnings != null) for (int index = 0; index < warnings.length(); index ++) {
                    log.note(warnings.getString(index));
                }
                candidate = builder.prepare(materialized);
            }

            @Override
            public void commit() {
                selected = candidate;
                candidate = null;
            }

            @Override
            public void discard() {
                candidate = null;
            }
        };
    }

    /** Activates with no owned ids. */
    public synchronized void activate() {
        activate(Collections.emptySet());
    }

    /**
     * Mounts the selected content generation. Owned custom ids that are not cached are staged
     * or restored first; activation fails if any of them remain unavailable.
     */
    public synchronized void activate(Collection<Long> ownedIds) {
        try {
            // After the first activation, an owned custom id outside the mounted set cannot be
            // loaded without a restart.
            if (activated) {
                for (Long value : ownedIds) {
                    long id = value;
                    if (OfflineCreatorStore.customId(id) && !mounted.contains(Long.valueOf(id))) {
                        throw new IOException(
                                "Official content needs a restart before loading this save");
                    }
                }
                return;
            }
            // Order matters: owned ids are preserved, then the app-open staging runs, then unknown
            // and restore are tried for ids still missing. Each commit overwrites selected, so the
            // last commit wins.
            store.preserveOwned(ownedIds);
            store.appOpen(staging());
            for (Long value : ownedIds) {
                long id = value;
                if (OfflineCreatorStore.customId(id) && !store.known(id)) {
                    store.unknown(id, staging());
                }
            }
            // known is checked again, so restore runs only for ids that the unknown pass did not
            // make known.
            for (Long value : ownedIds) {
                long id = value;
                if (OfflineCreatorStore.customId(id) && !store.known(id)) {
                    store.restoreOwned(id, staging());
                }
            }
            if (selected == null) {
                // With nothing selected, original content starts. Any owned custom id fails here.
                for (Long value : ownedIds) {
                    if (OfflineCreatorStore.customId(value)) {
                        throw new IOException(
                                "Official character data is unavailable. Reconnect and reopen; your save is unchanged");
                    }
                }
                // Cached records exist but stay unused while nothing is selected.
                if (store.recordCount() > 0) {
                    log.note("Creator: optional cached content deferred; starting original content");
                }
                // Activated with catalog null and mounted empty.
                activated = true;
                return;
            }
            JSONObject mountedCatalog;
            try (InputStream in = new FileInputStream(new File(selected.directory,
                    "catalogs/creator-content.json"))) {
                // The size argument is 8 << 20, that is 8,388,608.
                mountedCatalog = OfflineLiveEvents.object(OfflineContentIndex.read(in, 8 << 20));
            }
            // Gathers ids from the seven collections, event ids, shop markers and offers, and
            // scout point keys.
            Set<Long> materialized = new HashSet<>();
            String[] collections = {"characters", "titles", "equipment", "imaginations",
                    "scouts", "events", "items"};
            for (String collection : collections) {
                JSONArray records = mountedCatalog.optJSONArray(collection);
                if (records != null) for (int index = 0; index < records.length(); index ++) {
                    materialized.add(Long.valueOf(records.getJSONObject(index).getLong("id")));
                }
            }
            JSONArray events = mountedCatalog.optJSONArray("events");
            for (int index = 0; events != null && index < events.length(); index ++) {
                JSONObject event = events.getJSONObject(index);
                JSONObject ids = event.getJSONObject("ids");
                for (Iterator<String> keys = ids.keys(); keys.hasNext(); ) {
                    materialized.add(Long.valueOf(ids.getLong(keys.next())));
                }
                JSONObject rewards = event.optJSONObject("rewards");
                JSONObject shop = rewards == null ? null : rewards.optJSONObject("shop");
                if (shop != null) {
                    materialized.add(Long.valueOf(shop.getLong("marker")));
                    JSONArray offers = shop.getJSONArray("offers");
                    for (int offer = 0; offer < offers.length(); offer ++) {
                        materialized.add(Long.valueOf(offers.getJSONObject(offer).getLong("id")));
                    }
                }
            }
            JSONArray scouts = mountedCatalog.optJSONArray("scouts");
            for (int index = 0; scouts != null && index < scouts.length(); index ++) {
                JSONObject rules = scouts.getJSONObject(index).getJSONObject("economy")
                        .getJSONObject("scoutRules");
                // Point keys are parsed as decimal ids; a non-numeric key throws and aborts
                // activation through rethrow.
                for (Iterator<String> keys = rules.getJSONObject("points").keys(); keys.hasNext(); ) {
                    materialized.add(Long.valueOf(Long.parseLong(keys.next())));
                }
            }
            // Every owned custom id must be present in the catalog about to be mounted.
            for (Long value : ownedIds) {
                long id = value;
                if (OfflineCreatorStore.customId(id) && !materialized.contains(Long.valueOf(id))) {
                    throw new IOException(
                            "Official character data is unavailable. Reconnect and reopen; your save is unchanged");
                }
            }
            // The catalog is built before anything is installed, so a failure here leaves the
            // mount untouched.
            OfflineCreatorCatalog scoutCatalog = new OfflineCreatorCatalog(mountedCatalog);
            OfflineContentStore.Transaction transaction = mount.prepare(selected);
            try {
                transaction.install();
                transaction.finish();
            } catch (Exception exception) {
                // Any failure in install or finish rolls the transaction back, and the same
                // exception is then rethrown.
                transaction.rollback();
                throw exception;
            }
            // Fields are published only after a successful install, and activated is set last
            // among them.
            active = selected;
            catalog = scoutCatalog;
            mounted = Collections.unmodifiableSet(materialized);
            activated = true;
            // active and selected are the same generation at this point.
            builder.prune(active, selected);
        } catch (Throwable thrown) {
            // Checked exceptions such as IOException leave unwrapped although the method declares
            // none.
            throw rethrow(thrown);
        }
    }

    public boolean activated() {
        return activated;
    }

    public boolean known(long id) {
        return mounted.contains(Long.valueOf(id));
    }

    public byte[] nativeMaster(String name) {
        return builder.nativeMaster(active, name);
    }

    public JSONObject patchCatalog(String name, JSONObject root) throws IOException, JSONException {
        return catalog == null ? root : catalog.patch(name, root);
    }

    public boolean rebind(JSONArray scouts, boolean owned) throws JSONException {
        return catalog != null && catalog.rebind(scouts, owned);
    }

    public boolean released(long id) {
        return catalog != null && catalog.released(id);
    }

    public JSONArray scoutAnimations() throws JSONException {
        return catalog == null ? new JSONArray() : catalog.scoutAnimations();
    }

    public JSONObject scoutPool(long id) throws JSONException {
        return catalog == null ? null : catalog.scoutPool(id);
    }

    /**
     * Reports 0 when nothing is mounted or the manifest has no serial.
     */
    public long serial() {
        return active == null ? 0L : active.manifest.optLong("serial");
    }

    // Stages content for the next launch; the mounted content is left unchanged.
    public synchronized boolean stageUnknown(long id) {
        // Returns false without staging for non-custom ids or ids already mounted.
        if (!OfflineCreatorStore.customId(id) || mounted.contains(Long.valueOf(id))) {
            return false;
        }
        boolean changed = store.unknown(id, staging());
        // Prunes and logs only when the store reports a change and selected now names a directory
        // other than the active one; with nothing active, any selection counts as different.
        if (changed && selected != null && !selected.directory.equals(active == null
                ? null : active.directory)) {
            builder.prune(active, selected);
            log.note("Creator: official content ready for next launch");
        }
        return changed;
    }

    public boolean pending() {
        // Each volatile field is read once into a local, so both tests see the same pair.
        OfflineContentGeneration.Ready selected = this.selected;
        OfflineContentGeneration.Ready active = this.active;
        return selected != null && (active == null || !selected.directory.equals(active.directory));
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets any Throwable escape; nothing returns, and the declared return
        // type lets callers write throw rethrow(x).
        throw (T) thrown;
    }
}
