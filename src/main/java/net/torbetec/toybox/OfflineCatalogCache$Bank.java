package net.torbetec.toybox;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bounded least-recently-used catalog store.
 * <p>
 * Entries are copied or forked before return, so callers cannot modify the retained cache entry.
 */
public final class OfflineCatalogCache$Bank {
    /**
     * The map is access-ordered, so get moves an entry to the end and the first key is always the
     * least recently used. weight is the sum of the retained sizes. getParsed caches nothing when
     * budget is zero or less.
     */
    private final LinkedHashMap entries=new LinkedHashMap(16,.75f,true);private final int budget;private int weight;/**
 * @param budget upper bound for retained parsed document characters.
 */public OfflineCatalogCache$Bank(int budget){this.budget=budget;}
    /**
     * Documents larger than budget are returned uncached. Otherwise the oldest entries are evicted
     * until the new one fits. For example, with budget 100, weight 70 (entries 40 and 30) and size
     * 50, the 40-character entry goes and weight ends at 80.
     */
    public synchronized JSONObject get(String key,OfflineCatalogCache$Source source)throws IOException,JSONException{OfflineCatalogCache$Bank$Entry entry=(OfflineCatalogCache$Bank$Entry)entries.get(key);if(entry!=null)return(JSONObject)OfflineCatalogCache.copy(entry.value);String value=source.read();JSONObject parsed=new JSONObject(value);int size=value.length();if(size>budget)return parsed;while(weight+size>budget && !entries.isEmpty()){String oldest=(String)entries.keySet().iterator().next();OfflineCatalogCache$Bank$Entry removed=(OfflineCatalogCache$Bank$Entry)entries.remove(oldest);weight-=removed.size;}entries.put(key,new OfflineCatalogCache$Bank$Entry(parsed,size));weight+=size;return(JSONObject)OfflineCatalogCache.copy(parsed);}
    /** Returns a fork of the retained entry, evicting least recently used entries to make room. */
public synchronized JSONObject getParsed(String key,OfflineCatalogCache$ParsedSource source,int size)throws JSONException {OfflineCatalogCache$Bank$Entry entry=(OfflineCatalogCache$Bank$Entry)entries.get(key);if(entry!=null)return OfflineState.copyObject(entry.value);JSONObject parsed=source.read();if(budget<=0||size>budget)return parsed;while(weight+size>budget && !entries.isEmpty()){String oldest=(String)entries.keySet().iterator().next();OfflineCatalogCache$Bank$Entry removed=(OfflineCatalogCache$Bank$Entry)entries.remove(oldest);weight-=removed.size;}OfflineClaimLedger owned=OfflineClaimLedger.takeOwnership(parsed);entries.put(key,new OfflineCatalogCache$Bank$Entry(owned,size));weight+=size;return owned.fork();}synchronized int retainedCharacters(){return weight;}
}
