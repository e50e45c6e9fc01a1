/*
 * Turns a replacement plan into three master tables. Each entry becomes an OfflineLoginMasterRows
 * row, and the rows go with the original bytes and field key to OfflineLoginMasterRows.build.
 * login makes rows of kind 0 from sets and kind 1 from days, then reorders them with
 * campaignsLast. rewards adds one kind 1 header per distinct group and optional kind 2 gift
 * reasons, and releases makes kind 15 rows with UTC dates. A missing required JSON key throws
 * JSONException.
 */
package net.torbetec.toybox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineNativeLoginMasters {
  /**
   * Formats seconds since the epoch as UTC "yyyy/MM/dd HH:mm:ss", so 0 gives "1970/01/01
   * 00:00:00". multiplyExact throws ArithmeticException on overflow instead of wrapping, and a new
   * formatter is made on each call because SimpleDateFormat is not thread-safe.
   */
  static String date(long unix) {
    java.text.SimpleDateFormat f =
        new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss", java.util.Locale.ROOT);
    f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
    return f.format(new java.util.Date(Math.multiplyExact(unix, 1000L)));
  }
  private OfflineNativeLoginMasters() {}

  public static byte[] login(byte[] original, JSONObject plan, byte[] key)
      throws java.io.IOException, org.json.JSONException {
    List<OfflineLoginMasterRows.Row> rows = new ArrayList<OfflineLoginMasterRows.Row>();
    JSONArray sets = plan.getJSONArray("sets"), days = plan.getJSONArray("days");
    for (int i = 0; i < sets.length(); i++) {
      JSONObject source = sets.getJSONObject(i);
      // A nonzero source is passed to the two-argument Row constructor, and only column 7 is set
      // here. With source 0 a full row is filled in from the entry, leaving column 2 unset.
      OfflineLoginMasterRows.Row row = source.getLong("source") != 0
          ? new OfflineLoginMasterRows.Row(0, source.getLong("source"))
          : new OfflineLoginMasterRows.Row(0)
              .put(0, OfflineLoginMasterRows.Field.q(source.getLong("id")))
              .put(1, OfflineLoginMasterRows.Field.i(source.getInt("type")))
              .put(3, OfflineLoginMasterRows.Field.text(""))
              .put(4, OfflineLoginMasterRows.Field.i(1))
              .put(5, OfflineLoginMasterRows.Field.text(source.getString("logo")))
              .put(6, OfflineLoginMasterRows.Field.text(""));
      rows.add(row.put(7, OfflineLoginMasterRows.Field.text(source.getString("release"))));
    }
    for (int i = 0; i < days.length(); i++) {
      JSONObject source = days.getJSONObject(i);
      // As with sets, except that a sourced day row also gets its column 4 replaced with the
      // entry's novel text.
      OfflineLoginMasterRows.Row row = source.getLong("source") != 0
          ? new OfflineLoginMasterRows.Row(1, source.getLong("source"))
              .put(4, OfflineLoginMasterRows.Field.text(source.getString("novel")))
          : new OfflineLoginMasterRows.Row(1)
              .put(0, OfflineLoginMasterRows.Field.q(source.getLong("id")))
              .put(1, OfflineLoginMasterRows.Field.q(source.getLong("set")))
              .put(2, OfflineLoginMasterRows.Field.i(source.getInt("day")))
              .put(3, OfflineLoginMasterRows.Field.q(source.getLong("group")))
              .put(4, OfflineLoginMasterRows.Field.text(source.getString("novel")))
              .put(5, OfflineLoginMasterRows.Field.i(source.getInt("character")))
              .put(6, OfflineLoginMasterRows.Field.i(source.getInt("background")));
      rows.add(row.put(7, OfflineLoginMasterRows.Field.text(source.getString("release"))));
    }
    // Passes 8 for row kinds 0 and 1 to build; the other two masters pass an empty map.
    Map<Integer, Integer> signed = new HashMap<Integer, Integer>();
    signed.put(0, 8);
    signed.put(1, 8);
    List<Long> campaigns = new ArrayList<Long>();
    // Set ids are passed to campaignsLast in plan order, together with the built bytes.
    for (int i = 0; i < sets.length(); i++) campaigns.add(sets.getJSONObject(i).getLong("id"));
    return OfflineLoginMasterRows.campaignsLast(
        OfflineLoginMasterRows.build(original, rows, signed, key), campaigns, key);
  }

  public static byte[] releases(byte[] original, JSONObject plan, byte[] key)
      throws java.io.IOException, org.json.JSONException {
    List<OfflineLoginMasterRows.Row> rows = new ArrayList<OfflineLoginMasterRows.Row>();
    JSONArray values = plan.getJSONArray("releases");
    for (int i = 0; i < values.length(); i++) {
      JSONObject value = values.getJSONObject(i);
      // Each release row fills columns 0 to 3, 5 and 6, with its start and end seconds formatted
      // by date; column 4 stays unset.
      rows.add(new OfflineLoginMasterRows.Row(15)
          .put(0, OfflineLoginMasterRows.Field.i(value.getInt("id")))
          .put(1, OfflineLoginMasterRows.Field.text(value.getString("key")))
          .put(2, OfflineLoginMasterRows.Field.i(1))
          .put(3, OfflineLoginMasterRows.Field.i(15))
          .put(5, OfflineLoginMasterRows.Field.text(date(value.getLong("start"))))
          .put(6, OfflineLoginMasterRows.Field.text(date(value.getLong("end"))))
      );
    }
    return OfflineLoginMasterRows.build(original, rows,
        new HashMap<Integer, Integer>(), key);
  }

  public static byte[] rewards(byte[] original, JSONObject plan, byte[] key)
      throws java.io.IOException, org.json.JSONException {
    List<OfflineLoginMasterRows.Row> rows = new ArrayList<OfflineLoginMasterRows.Row>();
    java.util.Set<Long> groups = new HashSet<Long>();
    JSONArray values = plan.getJSONArray("groups");
    for (int i = 0; i < values.length(); i++) {
      JSONObject value = values.getJSONObject(i);
      long group = value.getLong("group");
      rows.add(new OfflineLoginMasterRows.Row(0)
          .put(0, OfflineLoginMasterRows.Field.q(value.getLong("rowId")))
          .put(1, OfflineLoginMasterRows.Field.q(group))
          .put(2, OfflineLoginMasterRows.Field.i(value.getInt("type")))
          .put(3, OfflineLoginMasterRows.Field.q(value.getLong("id")))
          .put(4, OfflineLoginMasterRows.Field.i(0))
          .put(5, OfflineLoginMasterRows.Field.i(value.getInt("amount")))
          .put(6, OfflineLoginMasterRows.Field.i(1))
          .put(7, OfflineLoginMasterRows.Field.text("")));
      // Set.add returns true only the first time a group is seen, so three rewards in group 7 give
      // three kind 0 rows but only one kind 1 header.
      if (groups.add(group)) {
        rows.add(new OfflineLoginMasterRows.Row(1)
            .put(0, OfflineLoginMasterRows.Field.q(group))
            .put(2, OfflineLoginMasterRows.Field.q(400100001001L))
            .put(3, OfflineLoginMasterRows.Field.text("")));
      }
    }
    // giftReasons is optional, and when it is absent no kind 2 rows are added. Column 2 is built
    // from the id, so id 12 gives "forge.present.12".
    JSONArray reasons = plan.optJSONArray("giftReasons");
    if (reasons != null) for (int i = 0; i < reasons.length(); i++) {
      JSONObject value = reasons.getJSONObject(i);
      long id = value.getLong("id");
      rows.add(new OfflineLoginMasterRows.Row(2)
          .put(0, OfflineLoginMasterRows.Field.q(id))
          .put(1, OfflineLoginMasterRows.Field.text(value.getString("text")))
          .put(2, OfflineLoginMasterRows.Field.text(
              "forge.present." + id)));
    }
    return OfflineLoginMasterRows.build(
        original, rows, new HashMap<Integer, Integer>(), key);
  }
}
