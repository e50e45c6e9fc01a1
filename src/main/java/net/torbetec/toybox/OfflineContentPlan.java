/*
 * Turns a content plan's patches into one JSON result that groups native master-file field edits,
 * catalog binding edits, image entries and flag values. Master and text patches are first checked
 * against rows looked up through an Index. build walks the patches in order and files each master
 * or text edit through the two add overloads: one groups edits by native file, root and row id,
 * the other by catalog file and path, and both reject a second edit of the same field or path.
 * catalog later applies one file's recorded bindings to a loaded catalog, checking every expected
 * baseline before writing. validateCatalog checks schedule windows in a single named catalog file.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Translates a content plan into per-file native, catalog, image and flag edits. */
public final class OfflineContentPlan {
  /**
   * Private so the class is used only through its static methods.
   */
  private OfflineContentPlan() {
  }

  /** Lookups into the installed patch index. */
  public interface Index {
    /**
     * build treats a null result, or a row whose id differs from the requested one, as absent;
     * otherwise it reads the row's fields array of patchable names and its bindings object keyed
     * by field name.
     */
    JSONObject row(String table, long id) throws IOException, NoSuchAlgorithmException,
        JSONException;

    /**
     * build treats a null result, or a row whose key or lang differs from the request, as absent;
     * otherwise it reads the row's id and its bindings array.
     */
    JSONObject text(String language, String key) throws IOException, NoSuchAlgorithmException,
        JSONException;
  }

  /** Converts a plan into the native, catalog, image and flag sections. */
  public static JSONObject build(JSONObject plan, JSONObject schema, Index index)
      throws IOException, NoSuchAlgorithmException, JSONException {
    JSONObject natives = new JSONObject();
    JSONObject catalogs = new JSONObject();
    JSONObject flags = new JSONObject();
    JSONArray images = new JSONArray();
    // Catalog path identities shared by every patch in the plan, so two patches binding the same
    // catalog path fail instead of the later one overwriting the earlier.
    HashSet<String> touched = new HashSet<>();
    JSONArray patches = plan.getJSONArray("patches");
    for (int i = 0; i < patches.length(); i++) {
      JSONObject patch = patches.getJSONObject(i);
      String kind = patch.getString("kind");
      if (kind.equals("master")) {
        String table = patch.getString("table");
        long id = patch.getLong("id");
        JSONObject descriptor = schema.getJSONObject("master").getJSONObject(table);
        JSONObject row = index.row(table, id);
        // The id comparison rejects an index that answers with a different row than the one asked
        // for.
        if (row == null || row.getLong("id") != id) {
          throw new IOException("Master row is not in the installed patch index");
        }
        JSONObject changed = patch.getJSONObject("fields");
        Iterator<String> names = changed.keys();
        while (names.hasNext()) {
          String name = names.next();
          // getJSONObject throws JSONException when the schema has no block for this field name,
          // so fields unknown to the schema fail before the row check.
          JSONObject block = descriptor.getJSONObject("fields").getJSONObject(name);
          if (!present(row.getJSONArray("fields"), name)) {
            throw new IOException("Master field is absent or not safely patchable on this row");
          }
          Object value = changed.get(name);
          OfflineContentPatch.value(value, block);
          // A field with no bindings entry gets an empty array, so it still edits the native file
          // but adds nothing to catalogs, unless its block is marked backend.
          JSONArray bindings = row.getJSONObject("bindings").optJSONArray(name);
          if (bindings == null) {
            bindings = new JSONArray();
          }
          if (block.optBoolean("backend") && bindings.length() == 0) {
            throw new IOException("Master row has no matching backend binding");
          }
          JSONObject entry = new JSONObject().put("type", block.getString("type"))
              .put("value", value);
          // Integer entries carry the schema width along with the value; other types carry only
          // type and value.
          if (block.getString("type").equals("integer")) {
            entry.put("width", block.getInt("width"));
          }
          // Tables marked catalogOnly skip the native edit and contribute only their catalog
          // bindings.
          if (!descriptor.optBoolean("catalogOnly")) {
            add(natives, descriptor.getString("file"), descriptor.getInt("root"),
                descriptor.getInt("idWidth"), id, name, entry, null);
          }
          add(catalogs, bindings, value, touched);
        }
      } else if (kind.equals("text")) {
        String language = patch.getString("lang");
        String key = patch.getString("key");
        JSONObject row = index.text(language, key);
        if (row == null || !row.getString("key").equals(key)
            || !row.getString("lang").equals(language)) {
          throw new IOException("Localization key is not in the installed patch index");
        }
        int code = schema.getJSONObject("languages").getInt(language);
        JSONObject value = new JSONObject().put("type", "text").put("value",
            patch.getString("value"));
        // Every text edit goes to the same native file under root 0 with id width 8, as field f4.
        // The match object pins the language code and key, so a second text patch on the same row
        // id with a different language or key fails in add. A repeat with the same match fails as
        // an overlapping f4 edit.
        add(natives, "master/divided/localization.enc", 0, 8, row.getLong("id"), "f4", value,
            new JSONObject().put("language", code).put("key", key));
        add(catalogs, row.getJSONArray("bindings"), patch.getString("value"), touched);
      } else if (kind.equals("asset")) {
        // The path is passed to OfflineContentPatch.imagePath, and then a deep copy of the whole
        // patch object is queued.
        OfflineContentPatch.imagePath(patch.getString("path"));
        images.put(copy(patch));
      } else if (kind.equals("flag")) {
        String name = patch.getString("name");
        OfflineContentPatch.value(patch.get("value"),
            schema.getJSONObject("flags").getJSONObject(name));
        // Flags are keyed by name, so a repeated flag name keeps the last value, with no overlap
        // check.
        flags.put(name, patch.get("value"));
      } else {
        throw new IOException("Unsupported content plan operation");
      }
    }
    return new JSONObject().put("serial", plan.getLong("serial")).put("native", natives)
        .put("catalogs", catalogs).put("images", images).put("flags", flags);
  }

  /** Verifies all expected baseline values before applying the replacements. */
  public static void catalog(JSONObject catalog, JSONArray bindings)
      throws IOException, JSONException {
    // The first pass walks each binding's full path and compares the current leaf with expected.
    // Any mismatch throws before the second pass writes anything.
    for (int b = 0; b < bindings.length(); b++) {
      JSONObject binding = bindings.getJSONObject(b);
      JSONArray path = binding.getJSONArray("path");
      Object node = catalog;
      for (int i = 0; i < path.length(); i++) {
        node = child(node, path.get(i));
      }
      if (!same(node, binding.get("expected"))) {
        throw new IOException("Catalog baseline changed; content patch is inapplicable");
      }
    }
    for (int b = 0; b < bindings.length(); b++) {
      JSONObject binding = bindings.getJSONObject(b);
      JSONArray path = binding.getJSONArray("path");
      Object node = catalog;
      // The second pass stops one step short to reach the parent, then writes value at the last
      // path token.
      for (int i = 0; i < path.length() - 1; i++) {
        node = child(node, path.get(i));
      }
      Object leaf = path.get(path.length() - 1);
      // As in child, a string token needs an object parent and a number token needs an array
      // parent; JSONArray.put at an existing index replaces that element.
      if (node instanceof JSONObject && leaf instanceof String) {
        ((JSONObject) node).put((String) leaf, binding.get("value"));
      } else if (node instanceof JSONArray && leaf instanceof Number) {
        ((JSONArray) node).put(((Number) leaf).intValue(), binding.get("value"));
      } else {
        throw new IOException("Catalog binding type changed");
      }
    }
  }

  /** Records one native field edit under its file, root and row. */
  private static void add(JSONObject root, String file, int tag, int idWidth, long id,
      String fieldName, JSONObject value, JSONObject match) throws IOException, JSONException {
    // Rejects any file name that fails the master pattern before anything is recorded.
    masterName(file);
    JSONObject document = root.optJSONObject(file);
    if (document == null) {
      document = new JSONObject().put("roots", new JSONArray());
      root.put(file, document);
    }
    JSONArray roots = document.getJSONArray("roots");
    JSONObject branch = null;
    for (int i = 0; i < roots.length(); i++) {
      JSONObject candidate = roots.getJSONObject(i);
      // Roots are matched by tag alone, so a later edit under the same tag must declare the same
      // idWidth or it fails below.
      if (candidate.getInt("root") == tag) {
        branch = candidate;
        break;
      }
    }
    if (branch == null) {
      branch = new JSONObject().put("root", tag).put("idWidth", idWidth)
          .put("rows", new JSONArray());
      roots.put(branch);
    }
    if (branch.getInt("idWidth") != idWidth) {
      throw new IOException("Conflicting installed row identity");
    }
    JSONArray rows = branch.getJSONArray("rows");
    JSONObject row = null;
    for (int i = 0; i < rows.length(); i++) {
      if (rows.getJSONObject(i).getLong("id") == id) {
        row = rows.getJSONObject(i);
        break;
      }
    }
    if (row == null) {
      row = new JSONObject().put("id", id).put("fields", new JSONObject());
      rows.put(row);
    }
    if (match != null) {
      // Match objects are compared by their serialized text.
      if (row.has("match") && !row.getJSONObject("match").toString().equals(match.toString())) {
        throw new IOException("Conflicting localization identity");
      }
      row.put("match", match);
    }
    JSONObject fields = row.getJSONObject("fields");
    // Each field of a row may be set once per plan; a second edit throws rather than replacing the
    // first.
    if (fields.has(fieldName)) {
      throw new IOException("Overlapping native content edits");
    }
    fields.put(fieldName, value);
  }

  /** Records catalog edits per file, rejecting two edits of the same path. */
  private static void add(JSONObject root, JSONArray paths, Object value,
      Set<String> touched) throws IOException, JSONException {
    for (int b = 0; b < paths.length(); b++) {
      JSONObject binding = paths.getJSONObject(b);
      String file = binding.getString("file");
      catalogName(file);
      JSONArray path = binding.getJSONArray("path");
      // A path must have between 1 and 20 components.
      if (path.length() < 1 || path.length() > 20) {
        throw new IOException("Invalid installed catalog path");
      }
      StringBuilder identity = new StringBuilder(file);
      for (int i = 0; i < path.length(); i++) {
        Object token = path.get(i);
        // Only String, Integer and Long components are accepted, so fractional or other numeric
        // types are refused here.
        if (!(token instanceof String) && !(token instanceof Integer) && !(token instanceof Long)) {
          throw new IOException("Invalid catalog path component");
        }
        if (token instanceof Number && ((Number) token).longValue() < 0) {
          throw new IOException("Negative catalog index");
        }
        // Builds a typed, escaped identity. For file shop.json, the path ["items", 3] becomes
        // shop.json/s:items/i:3. Escaping ~ as ~0 and / as ~1 keeps a key "a/b" (s:a~1b) distinct
        // from the two-part path a, b (s:a/s:b).
        identity.append('/').append(token instanceof String ? 's' : 'i').append(':')
            .append(token.toString().replace("~", "~0").replace("/", "~1"));
      }
      if (!touched.add(identity.toString())) {
        throw new IOException("Overlapping backend content edits");
      }
      JSONArray fileBindings = root.optJSONArray(file);
      if (fileBindings == null) {
        fileBindings = new JSONArray();
        root.put(file, fileBindings);
      }
      // Each record keeps a copy of the path plus the index's expected baseline and the new value,
      // the shape that catalog reads.
      fileBindings.put(new JSONObject().put("path", copy(path))
          .put("expected", binding.get("expected")).put("value", value));
    }
  }

  private static void catalogName(String name) throws IOException {
    // Accepts scouts/ followed by digits, or a run of lowercase letters, digits and hyphens, in
    // either case ending in .json.
    if (!name.matches("(?:scouts/[0-9]+|[a-z0-9-]+)\\.json")) {
      throw new IOException("Invalid installed catalog binding");
    }
  }

  private static Object child(Object node, Object token) throws IOException, JSONException {
    if (node instanceof JSONObject && token instanceof String) {
      return ((JSONObject) node).get((String) token);
    }
    // Array steps use the number's intValue; JSONArray.get throws JSONException when the index is
    // out of range.
    if (node instanceof JSONArray && token instanceof Number) {
      return ((JSONArray) node).get(((Number) token).intValue());
    }
    throw new IOException("Catalog binding type changed");
  }

  private static boolean present(JSONArray fields, String name) throws JSONException {
    for (int i = 0; i < fields.length(); i++) {
      if (name.equals(fields.getString(i))) {
        return true;
      }
    }
    return false;
  }

  private static boolean same(Object left, Object right) {
    // Numbers compare by their text, so Integer 5 and Long 5 match but 5 and 5.0 do not; a null
    // left side never matches.
    if (left instanceof Number && right instanceof Number) {
      return left.toString().equals(right.toString());
    }
    return left != null && left.equals(right);
  }

  static void validateCatalog(String file, JSONObject catalog)
      throws IOException, JSONException {
    // Only this schedule catalog is checked; any other file returns without inspection.
    if (!file.equals("forge-banner-schedule.json")) {
      return;
    }
    JSONArray[] groups = new JSONArray[] {
        catalog.getJSONObject("events").getJSONArray("events"),
        catalog.getJSONArray("release")
    };
    for (JSONArray group : groups) {
      for (int index = 0; index < group.length(); index++) {
        JSONObject entry = group.getJSONObject(index);
        JSONArray days = entry.getJSONObject("days").getJSONArray("default");
        long start = days.getLong(0);
        // The start must be non-negative, and when the end is not JSON null it must be greater;
        // for example, [10, 10] throws.
        if (start < 0 || (!days.isNull(1) && days.getLong(1) <= start)) {
          throw new IOException("Invalid patched schedule window");
        }
        if (entry.has("shopDays")) {
          JSONArray purchase = entry.getJSONObject("shopDays").getJSONArray("default");
          // When the shop window has an end, it must come after the shop start and, if the event
          // has an end, not before it; for example, days [0, 20] with shopDays [0, 15] throws.
          if (!purchase.isNull(1) && (purchase.getLong(1) <= purchase.getLong(0)
              || (!days.isNull(1) && purchase.getLong(1) < days.getLong(1)))) {
            throw new IOException("Patched exchange closes before its event");
          }
        }
      }
    }
  }

  private static JSONArray copy(JSONArray value) throws JSONException {
    // Copies by serializing and reparsing, so later changes to the result do not touch the source
    // array.
    return new JSONArray(value.toString());
  }

  private static JSONObject copy(JSONObject value) throws JSONException {
    return new JSONObject(value.toString());
  }

  private static void masterName(String file) throws IOException {
    // Accepts only lowercase letters, digits and underscores directly under master/divided/,
    // ending in .enc.
    if (!file.matches("master/divided/[a-z0-9_]+\\.enc")) {
      throw new IOException("Invalid installed master binding");
    }
  }
}
