/*
 * Caches text pages for one scope at a time, evicting least recently used entries to stay within a
 * character budget and an entry limit.
 */
package net.torbetec.toybox;

import java.util.LinkedHashMap;

final class OfflineNoticeCache {
	private final LinkedHashMap<String, String> pages = new LinkedHashMap<>(8, .75f, true);
	private final int budget, limit;
	private String scope;
	private int weight;
	OfflineNoticeCache(int budget, int limit) { this.budget = budget; this.limit = limit; }
	/**
	 * Any different or null scope empties the cache; a null scope makes get return null and put
	 * store nothing.
	 */
	private void select(String next) { if (next == null || !next.equals(scope)) { pages.clear(); weight = 0; scope = next; } }
	synchronized String get(String next, String key) {
		select(next);
		return next == null ? null : pages.get(key);
	}
	synchronized void put(String next, String key, String value) {
		select(next);
		if (next == null || value.length() > budget) return;
		String previous = pages.remove(key);
		if (previous != null) weight -= previous.length();
		while (!pages.isEmpty() && (weight + value.length() > budget || pages.size() >= limit)) weight -= pages.remove(pages.keySet().iterator().next()).length();
		pages.put(key, value); weight += value.length();
	}
	synchronized int weight() { return weight; }
}
