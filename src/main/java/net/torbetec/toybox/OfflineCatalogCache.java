package net.torbetec.toybox;

import java.io.IOException;
import java.util.Iterator;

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
  * Only JSONObject and JSONArray are copied, recursively. Any other value, such as strings,
  * numbers, booleans and NULL, is returned as is and shared.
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
 public synchronized JSONObject get(OfflineCatalogCache$Source source) throws IOException,JSONException {
  // Once a template is kept, the source is never read again and every caller gets its own copy.
  if(template!=null) return (JSONObject)copy(template);
  String value=source.read();
  JSONObject catalog=new JSONObject(value);
  // A document longer than maxCharacters is not kept. It goes back uncopied and is read and parsed
  // again on the next call.
  if(value.length()<=maxCharacters){
   template=catalog;
   return (JSONObject)copy(template);
  }
  return catalog;
 }
 public synchronized JSONObject getParsed(OfflineCatalogCache$ParsedSource source,int size) throws JSONException {
  if(template!=null) return (JSONObject)copy(template);
  JSONObject catalog=source.read();
  // Here size is supplied by the caller, not measured. A maxCharacters of zero or less turns off
  // caching for this path.
  if(maxCharacters>0 && size<=maxCharacters){
   template=catalog;
   return (JSONObject)copy(template);
  }
  return catalog;
 }
}
