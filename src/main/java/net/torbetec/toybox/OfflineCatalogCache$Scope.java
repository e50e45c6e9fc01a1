package net.torbetec.toybox;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineCatalogCache$Scope {
 private final Map values=new HashMap();
 /**
  * Each name loads once, and later calls return the same object, not a copy. A null result is
  * loaded again next time.
  */
 public JSONObject get(String name,OfflineCatalogCache$Loader loader)throws IOException,JSONException {
  JSONObject value=(JSONObject)values.get(name);
  if(value==null){
   value=loader.load(name);
   values.put(name,value);
  }
  return value;
 }
}
