/*
 * Parses catalog JSON, or accepts an already parsed object, and keeps it as a template when it
 * fits within a character limit; later calls get deep copies from copy, so edits made by callers
 * never reach the retained object. Bank applies the same idea per key, keeping several catalogs
 * within a total character budget and evicting the least recently used ones. Sections is a
 * JSONObject whose top-level entries start as NULL placeholders and are filled through a Loader on
 * first access. Scope remembers each Loader result by name.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a catalog once and hands out deep copies of it. Copying keeps writes isolated while avoiding repeated full-document parses.
 */
public final class OfflineCatalogCache {
 private final int maxCharacters;
 private JSONObject template;
 public OfflineCatalogCache(int maxCharacters) {
  this.maxCharacters=maxCharacters;
 }
 /**
  * Recursively rebuilds nested JSONObject and JSONArray containers. Any other value, such as
  * strings, numbers or NULL, is returned as the same reference. Recursion depth follows the
  * document's nesting depth.
  */
 static Object copy(Object value) throws JSONException {
  if(value instanceof JSONObject){
   JSONObject source=(JSONObject)value;
   JSONObject copy=new JSONObject();
   Iterator<String> keys=source.keys();
   while(keys.hasNext()){
    String key=keys.next();
    copy.put(key,copy(source.get(key)));
   }
   return copy;
  }
  if(value instanceof JSONArray){
   JSONArray source=(JSONArray)value;
   JSONArray copy=new JSONArray();
   for(int i=0;i<source.length();i++) copy.put(copy(source.get(i)));
   return copy;
  }
  return value;
 }
 /**
  * Once a template exists, the source is never read again. Only the first result that fits the
  * limit is kept. For example, with a limit of 1000, an 800-character text is retained and a copy
  * is returned. A 1200-character text is returned directly without being stored, so the next call
  * reads and parses the source again.
  */
 public synchronized JSONObject get(Source source) throws IOException,JSONException {
  if(template!=null) return (JSONObject)copy(template);
  String value=source.read();
  JSONObject catalog=new JSONObject(value);
  if(value.length()<=maxCharacters){
   template=catalog;
   return (JSONObject)copy(template);
  }
  return catalog;
 }
 /**
  * The caller supplies the size instead of it being measured. A limit of zero or less disables
  * retention entirely.
  */
 public synchronized JSONObject getParsed(ParsedSource source,int size) throws IOException,JSONException {
  if(template!=null) return (JSONObject)copy(template);
  JSONObject catalog=source.read();
  if(maxCharacters>0 && size<=maxCharacters){
   template=catalog;
   return (JSONObject)copy(template);
  }
  return catalog;
 }

 /**
  * Bounded least-recently-used catalog store.
  * <p>
  * Entries are copied or forked before return, so callers cannot modify the retained cache entry.
  */
 public static final class Bank {
     /**
      * The access-order flag makes each get move its key to the end of the map, so the first key
      * in iteration order is always the least recently used. The weight field holds the sum of the
      * sizes of all retained entries.
      */
     private final LinkedHashMap entries=new LinkedHashMap(16,.75f,true);private final int budget;private int weight;/**
  * @param budget upper bound for retained parsed document characters.
  */public Bank(int budget){this.budget=budget;}
     /**
      * A document larger than the whole budget is returned without being stored and without
      * evicting anything. Otherwise, the oldest entries are evicted first. For example, with a
      * budget of 100 and a weight of 70, a 50-character document evicts entries until the weight
      * is at most 50.
      */
     public synchronized JSONObject get(String key,Source source)throws IOException,JSONException{Entry entry=(Entry)entries.get(key);if(entry!=null)return(JSONObject)OfflineCatalogCache.copy(entry.value);String value=source.read();JSONObject parsed=new JSONObject(value);int size=value.length();if(size>budget)return parsed;while(weight+size>budget && !entries.isEmpty()){String oldest=(String)entries.keySet().iterator().next();Entry removed=(Entry)entries.remove(oldest);weight-=removed.size;}entries.put(key,new Entry(parsed,size));weight+=size;return(JSONObject)OfflineCatalogCache.copy(parsed);}
     /** Returns a fork of the retained entry, evicting least recently used entries to make room. */
 public synchronized JSONObject getParsed(String key,ParsedSource source,int size)throws IOException,JSONException {Entry entry=(Entry)entries.get(key);if(entry!=null)return OfflineState.copyObject(entry.value);JSONObject parsed=source.read();if(budget<=0||size>budget)return parsed;while(weight+size>budget && !entries.isEmpty()){String oldest=(String)entries.keySet().iterator().next();Entry removed=(Entry)entries.remove(oldest);weight-=removed.size;}OfflineClaimLedger owned=OfflineClaimLedger.takeOwnership(parsed);entries.put(key,new Entry(owned,size));weight+=size;return owned.fork();}synchronized int retainedCharacters(){return weight;}
     static final class Entry {
         final JSONObject value;
         final int size;

         Entry(JSONObject value, int size) {
             this.value = value;
             this.size = size;
         }
     }
 }

 public interface Loader {
  JSONObject load(String name)throws IOException,JSONException;
 }

 public interface ParsedSource {
     JSONObject read() throws IOException;
 }

 /**
  * Has no size bound and no synchronization. A loader that returns null is called again on the
  * next lookup, because null reads the same as an absent entry.
  */
 public static final class Scope {
  private final Map values=new HashMap();
  public JSONObject get(String name,Loader loader)throws IOException,JSONException {
   JSONObject value=(JSONObject)values.get(name);
   if(value==null){
    value=loader.load(name);
    values.put(name,value);
   }
   return value;
  }
 }

 /** JSONObject view for independently loadable top level game sections. */
 public static final class Sections extends JSONObject {
  private final Loader loader;
  // Sections that still hold a NULL placeholder and are loaded on first access.
  private final Set pending=new HashSet();
  public Sections(JSONArray sections,Loader loader)throws JSONException {
   this.loader=loader;
   for(int i=0;i<sections.length();i++){
    String name=sections.getString(i);
    // The has check rejects duplicate names within the array.
    if(!name.matches("[A-Za-z][A-Za-z0-9]*") || has(name)) throw new IllegalArgumentException("Invalid catalog section");
    super.put(name,NULL);pending.add(name);
   }
  }
  private void all(){
   // Iterates over a snapshot, because load removes names from pending during the loop.
   for(Iterator<String> i=new ArrayList<String>(pending).iterator();i.hasNext();){
    String name=i.next();
    load(name);
   }
  }
  /**
   * If loading fails, the name stays pending and the placeholder stays in place, so the next
   * access tries again.
   */
  private void load(String name){
   if(!pending.contains(name)) return;
   try{
    JSONObject document=loader.load(name);
    if(!document.has("value")) throw new IllegalArgumentException("Catalog section is missing");
    super.put(name,document.get("value"));
    pending.remove(name);
   }catch(Exception e){
    throw new IllegalStateException("Could not load game catalog section "+name,e);
   }
  }
  public Object get(String name)throws JSONException {
   load(name);
   return super.get(name);
  }
  public Object opt(String name){
   load(name);
   return super.opt(name);
  }
  /**
   * Each primitive overload routes through put(Object), so an explicit write clears pending. This
   * stops a later lazy load from overwriting the written value.
   */
  public JSONObject put(String name,double value)throws JSONException {
   return put(name,Double.valueOf(value));
  }
  public JSONObject put(String name,int value)throws JSONException {
   return put(name,Integer.valueOf(value));
  }
  public JSONObject put(String name,long value)throws JSONException {
   return put(name,Long.valueOf(value));
  }
  public JSONObject put(String name,Object value)throws JSONException {
   pending.remove(name);
   return super.put(name,value);
  }
  public JSONObject put(String name,boolean value)throws JSONException {
   return put(name,Boolean.valueOf(value));
  }
  void register(String name)throws JSONException {
   super.put(name,NULL);pending.add(name);
  }
  /**
   * Loads the section first, so the returned value is the real section rather than the
   * placeholder.
   */
  public Object remove(String name){
   load(name);
   pending.remove(name);
   return super.remove(name);
  }
  /**
   * Serializing forces every pending section to load, and any load failure propagates from here.
   */
  public String toString(){
   all();
   return super.toString();
  }
  public String toString(int indentFactor)throws JSONException {
   all();
   return super.toString(indentFactor);
  }
 }

 public interface Source {
     String read() throws IOException, JSONException;
 }
}
