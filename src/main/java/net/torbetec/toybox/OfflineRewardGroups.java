/*
 * A JSONObject of reward groups that fetches group arrays on demand. The constructor stores each
 * requested index as a JSON null placeholder and marks it pending. get, opt, remove and both
 * toString methods first load the needed page through the loader, and put cancels the pending
 * load. Methods not overridden here, such as has or keys, see the placeholders without loading.
 */
package net.torbetec.toybox;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OfflineRewardGroups extends JSONObject {
    private final OfflineCatalogCache.Loader loader;
    private final Set<String> pending = new HashSet<String>();

    OfflineRewardGroups(final JSONArray requested,
            final OfflineCatalogCache.Loader loader) throws JSONException {
        this.loader = loader;
        for (int i = 0; i < requested.length(); ++i) {
            final String index = requested.getString(i);
            // Indexes must be 1 to 15 digits, which always fits in a long, and each may appear
            // only once.
            if (index.matches("[0-9]{1,15}") == false
                    || has(index) == true)
                throw new IllegalArgumentException("Invalid reward group index");
            super.put(index, JSONObject.NULL);
            pending.add(index);
        }
    }

    private void all() {
        // Iterates over a copy because load removes entries from pending while it runs.
        for (final String index : new ArrayList<String>(pending)) load(index);
    }

    private void load(final String requested) {
        if (pending.contains(requested) == false) return;
        try {
            // Groups are loaded by page, keyed by the index modulo 256.
            final JSONObject page = loader.load(
                    Long.toString(Long.parseLong(requested) % 256L));
            // Example: index 1000 loads page 232. The page must hold the requested index; every
            // other pending index found there is filled by the same load, and unrequested keys are
            // ignored.
            if (page.has(requested) == false)
                throw new IllegalArgumentException("Missing reward group");
            final Iterator<String> indexes = page.keys();
            while (indexes.hasNext()) {
                final String index = indexes.next();
                if (pending.remove(index) == true)
                    super.put(index, page.getJSONArray(index));
            }
        } catch (final Exception error) {
            // Loader failures and a missing group are both rethrown as IllegalStateException.
            throw new IllegalStateException("Could not load reward group page", error);
        }
    }

    @Override public Object get(final String name) throws JSONException {
        load(name);
        return super.get(name);
    }

    @Override public Object opt(final String name) {
        load(name);
        return super.opt(name);
    }

    @Override public JSONObject put(final String name, final Object value)
            throws JSONException {
        // An explicit value wins; without this, a later read would load the page and overwrite it.
        pending.remove(name);
        return super.put(name, value);
    }

    @Override public Object remove(final String name) {
        load(name);
        pending.remove(name);
        return super.remove(name);
    }

    @Override public String toString() {
        // Loads every pending page first so the output holds arrays, not null placeholders.
        all();
        return super.toString();
    }

    @Override public String toString(final int indent) throws JSONException {
        all();
        return super.toString(indent);
    }
}
