package net.torbetec.toybox;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JSONObject view for independently loadable top level game sections. */
public final class OfflineCatalogCache$Sections extends JSONObject {
 private final OfflineCatalogCache$Loader loader;
 // Sections that still hold a NULL placeholder and are loaded on first access.
 private final Set pending=new HashSet();
 /**
  * Section names must start with a letter, be alphanumeric and be unique. Each one starts as a
  * NULL placeholder.
  */
 public OfflineCatalogCache$Sections(JSONArray sections,OfflineCatalogCache$Loader loader)throws JSONException {
  this.loader=loader;
  for(int i=0;i<sections.length();i++){
   String name=sections.getString(i);
   if(!name.matches("[A-Za-z][A-Za-z0-9]*") || has(name)) throw new IllegalArgumentException("Invalid catalog section");
   super.put(name,NULL);pending.add(name);
  }
 }
 private void all(){
  // This iterates over a snapshot because load removes names from pending.
  for(Iterator i=new ArrayList(pending).iterator();i.hasNext();){
   String name=(String)i.next();
   load(name);
  }
 }
 private void load(String name){
  // Names that are already loaded or were never registered return straight away.
  if(!pending.contains(name)) return;
  try{
   JSONObject document=loader.load(name);
   // The loader's document must hold the section under "value". On any failure the name stays
   // pending, so the next access tries again.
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
 public JSONObject put(String name,double value)throws JSONException {
  return put(name,Double.valueOf(value));
 }
 public JSONObject put(String name,int value)throws JSONException {
  return put(name,Integer.valueOf(value));
 }
 public JSONObject put(String name,long value)throws JSONException {
  return put(name,Long.valueOf(value));
 }
 /**
  * Dropping the name from pending keeps a later lazy load from overwriting the caller's value. The
  * typed overloads all route here.
  */
 public JSONObject put(String name,Object value)throws JSONException {
  pending.remove(name);
  return super.put(name,value);
 }
 public JSONObject put(String name,boolean value)throws JSONException {
  return put(name,Boolean.valueOf(value));
 }
 /**
  * This re-adds a placeholder and replaces any loaded value. The name is not checked.
  */
 void register(String name)throws JSONException {
  super.put(name,NULL);pending.add(name);
 }
 public Object remove(String name){
  // Loading first means the real section is returned, not the placeholder.
  load(name);
  pending.remove(name);
  return super.remove(name);
 }
 public String toString(){
  // Serializing forces every pending section to load.
  all();
  return super.toString();
 }
 public String toString(int indentFactor)throws JSONException {
  all();
  return super.toString(indentFactor);
 }
}
