/*
 * Checks signed live-event envelopes and then drives per-user login bonuses, notices and
 * presentations from the accepted payload. verify decodes and size-limits the envelope, has the
 * supplied Verifier check the signature over the raw payload bytes, and only then parses and
 * validates the payload. The later methods call run to turn each event, including yearly repeats,
 * into a concrete window. login, due, presentations, acknowledge and the notice methods all read
 * or mutate the same "liveEvents" object inside the user JSON: a high-water day bucket, per-set
 * progress keyed by tuple, and seen notices.
 */
package net.torbetec.toybox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only; the private constructor blocks instances.
 */
public final class OfflineLiveEvents {
  public static final String ORIGIN = "https://files.example/";
  /**
   * 2 << 20 is 2,097,152 bytes, enough for a 1,048,576-byte payload after base64 growth of about
   * four thirds plus the other envelope fields.
   */
  public static final int MAX_ENVELOPE = 2 << 20;
  public static final int MAX_PAYLOAD = 1 << 20;

  private OfflineLiveEvents() {
  }

  public static JSONObject publicKeys() {
    try {
      // Maps a key ID to a base64 public key, the form verify looks up by the envelope's keyId and
      // decodes to exactly 32 bytes.
      return new JSONObject().put("46a3a304be23b124", "Lc0TG3Uq4N2bAY1jbGbZ9OmzDFQaTbPJtbHDdCHcJqD=");
    } catch (JSONException e) {
      throw sneakyThrow(e);
    }
  }

  public static Accepted verify(byte[] raw, JSONObject keys, long lastSerial,
      Verifier verifier)
      throws IOException, ParseException, JSONException {
    // The size check runs before any decoding or parsing, so oversized input costs no more than
    // its length check.
    if (raw.length > MAX_ENVELOPE) throw new IOException("Event envelope too large");
    JSONObject envelope = object(raw);
    if (!"forge-events".equals(envelope.optString("format"))
        || integer(envelope.get("version"), 1, 1) != 1)
      throw new IOException("Unsupported envelope");
    String keyId = envelope.getString("keyId");
    if (!keys.has(keyId)) throw new IOException("Unknown public key");
    // decode's limit is only an upper bound, so the exact 32- and 64-byte lengths are checked
    // again on the next step.
    byte[] key = decode(keys.getString(keyId), 32);
    byte[] data = decode(envelope.getString("payload"), MAX_PAYLOAD);
    byte[] signature = decode(envelope.getString("signature"), 64);
    // The signature covers the decoded payload bytes, not the parsed JSON, so the payload is
    // parsed only after it verifies.
    if (key.length != 32 || signature.length != 64 || !verifier.verify(key, data, signature))
      throw new IOException("Invalid event signature");
    JSONObject payload = object(data);
    // The schema range (1 to 2) is enforced but its value is not returned.
    integer(payload.get("schema"), 1, 2);
    // The upper bound is 2^53 − 1, the largest integer a double holds exactly.
    long serial = integer(payload.get("serial"), 0, 9_007_199_254_740_991L);
    // An equal serial passes, so re-delivering the same envelope is accepted; only a lower serial
    // is rejected.
    if (serial < lastSerial) throw new IOException("Event serial rollback");
    validate(payload);
    return new Accepted(serial, payload);
  }

  // Rejects unbalanced or overly nested structures before handing the text to the JSON parser.
  static JSONObject object(byte[] raw) throws IOException, JSONException {
    String text = utf8(raw);
    // Scans the text once, counting open brackets outside string literals; a bracket inside a
    // string, as in {"a":"}"}, is skipped, so depth goes 1 then back to 0. The counter does not
    // pair '{' with '}', so mismatched kinds are left for the JSON parser.
    int depth = 0;
    boolean inString = false;
    boolean escaped = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (inString) {
        // A backslash makes the next character literal, so \" does not end the string.
        if (escaped) escaped = false;
        else if (c == '\\') escaped = true;
        else if (c == '"') inString = false;
      } else if (c == '"') inString = true;
      else if (c == '{' || c == '[') {
        if (++depth > 24) throw new IOException("Event structure too deep");
      } else if ((c == '}' || c == ']') && --depth < 0) {
        throw new IOException("Invalid event structure");
      }
    }
    // An unterminated string or unclosed bracket fails here, before the parser sees the text.
    if (inString || depth != 0) throw new IOException("Invalid event structure");
    return new JSONObject(text);
  }

  static String utf8(byte[] raw) {
    try {
      // A strict decoder: malformed bytes throw CharacterCodingException instead of turning into
      // replacement characters. It is rethrown unchecked, and since it is an IOException, callers
      // of verify that catch IOException still see it.
      return StandardCharsets.UTF_8
          .newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(raw))
          .toString();
    } catch (CharacterCodingException e) {
      throw sneakyThrow(e);
    }
  }

  public static byte[] decode(String value, int limit) throws IOException {
    // Bounds the encoded length before decoding; for limit 32 that is ((32 + 2) / 3) * 4 = 44
    // characters, for 64 it is 88. An empty string passes and decodes to an empty array.
    if (value == null || value.length() > ((limit + 2) / 3) * 4 || value.length() % 4 != 0)
      throw new IOException("Invalid base64");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    for (int i = 0; i < value.length(); i += 4) {
      int a = alphabet.indexOf(value.charAt(i)), b = alphabet.indexOf(value.charAt(i + 1));
      char padC = value.charAt(i + 2), padD = value.charAt(i + 3);
      // '=' is only allowed in the last two places of a quartet; in the first two indexOf returns
      // -1 and the input is rejected.
      int c = padC == '=' ? 0 : alphabet.indexOf(padC), d = padD == '=' ? 0 : alphabet.indexOf(padD);
      // Rejects "xx x=" style padding, where the third is '=' but the fourth is not, and any
      // padding before the final quartet.
      if (a < 0
          || b < 0
          || c < 0
          || d < 0
          || (padC == '=' && padD != '=')
          || ((padC == '=' || padD == '=') && i + 4 != value.length()))
        throw new IOException("Invalid base64");
      // Canonical form: with "==" the unused low 4 bits of b must be zero, with one '=' the low 2
      // bits of c. "QQ==" gives a = b = 16, passes, and writes (16 << 2) | (16 >> 4) = 65; "QR=="
      // has b & 15 = 1 and fails.
      if ((padC == '=' && (b & 15) != 0) || (padD == '=' && padC != '=' && (c & 3) != 0))
        throw new IOException("Noncanonical base64");
      // ByteArrayOutputStream.write keeps only the low 8 bits, which drops the high bits shifted
      // out of each group.
      out.write((a << 2) | (b >> 4));
      if (padC != '=') out.write((b << 4) | (c >> 2));
      if (padD != '=') out.write((c << 6) | d);
    }
    // The length bound allows a few bytes over; 44 characters can yield 33 bytes, which fails here
    // for limit 32.
    if (out.size() > limit) throw new IOException("Decoded value too large");
    return out.toByteArray();
  }

  public static long date(String value) throws IOException, ParseException {
    // The pattern requires exactly this shape with a literal Z, so offsets, fractions and missing
    // fields fail before parsing.
    if (!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}Z"))
      throw new IOException("Expected UTC event date");
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
    // Non-lenient parsing rejects out-of-range fields such as month 13 or 2023-02-30 with a
    // ParseException instead of rolling them over.
    format.setLenient(false);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.parse(value).getTime() / 1000L;
  }

  /**
   * Formats epoch seconds back into the same UTC text shape that date accepts.
   */
  public static String iso(long seconds) {
    DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(seconds * 1000L));
  }

  static long integer(Object value, long min, long max) throws IOException {
    // Only boxed integral types pass, so values the parser returns as other types, such as strings
    // or fractions, fail with "Expected integer".
    if (!(value instanceof Integer)
        && !(value instanceof Long)
        && !(value instanceof Short)
        && !(value instanceof Byte)) throw new IOException("Expected integer");
    long result = ((Number) value).longValue();
    if (result < min || result > max) throw new IOException("Integer out of range");
    return result;
  }

  static String key(JSONObject o, String name) throws IOException, JSONException {
    String value = o.getString(name);
    // Keys are 1 to 128 characters of letters, digits, underscore, dot and hyphen; a missing field
    // throws from getString.
    if (!value.matches("[A-Za-z0-9_.-]{1,128}")) throw new IOException("Invalid event key");
    return value;
  }

  static void validate(JSONObject payload) throws IOException, ParseException, JSONException {
    if (payload.has("loginBackground")
        && !OfflineLoginBackgrounds.valid(payload.getString("loginBackground")))
      throw new IOException("Unknown default login background");
    JSONArray events = payload.getJSONArray("events");
    // "events" is required; getJSONArray throws when it is absent.
    if (events.length() > 100) throw new IOException("Too many events");
    Set<String> keys = new HashSet<>();
    for (int i = 0; i < events.length(); i++) {
      JSONObject event = events.getJSONObject(i);
      // Event keys must be unique across the whole payload, since they are the first part of every
      // progress key.
      if (!keys.add(key(event, "key"))) throw new IOException("Duplicate event key");
      String title = event.getString("title");
      if (title.isEmpty() || title.length() > 300) throw new IOException("Invalid event title");
      long start = date(event.getString("start"));
      long end = date(event.getString("end"));
      // An end equal to the start passes, giving a run that is open for a single second.
      if (end < start) throw new IOException("Reversed event dates");
      // optString yields "" when "repeat" is absent, so the only accepted forms are no repeat or
      // exactly "yearly".
      boolean yearly = "yearly".equals(event.optString("repeat"));
      if (event.has("repeat") && !yearly) throw new IOException("Unsupported repeat");
      // One-off events need a runKey to name their single run; yearly ones may cap their years
      // with lastYear, from the start year to 9999.
      if (!yearly) key(event, "runKey");
      else if (event.has("lastYear"))
        integer(event.get("lastYear"), year(start), 9999L);
      // Skipped years only apply to yearly events; each must lie between the start year and 9999
      // and appear at most once.
      if (event.has("skipYears")) {
        if (!yearly) throw new IOException("Skipped years require yearly event");
        JSONArray skipped = event.getJSONArray("skipYears");
        if (skipped.length() > 9999) throw new IOException("Too many skipped years");
        Set<Long> years = new HashSet<>();
        for (int j = 0; j < skipped.length(); j++) {
          if (!years.add(integer(skipped.get(j), year(start), 9999L)))
            throw new IOException("Duplicate skipped year");
        }
      }
      if (event.has("hideUntilStart") && !(event.get("hideUntilStart") instanceof Boolean))
        throw new IOException("Invalid event visibility");
      for (String field : new String[] {"scouts", "quests"}) {
        if (!event.has(field)) continue;
        JSONArray selection = event.getJSONArray(field);
        if (selection.length() > 1000) throw new IOException("Too many selected entries");
        for (int j = 0; j < selection.length(); j++) {
          JSONObject selected = selection.getJSONObject(j);
          // Scouts entries need a positive bannerId, quests entries a positive eventId.
          integer(
              selected.get(field.equals("scouts") ? "bannerId" : "eventId"),
              1,
              Long.MAX_VALUE);
          if (field.equals("quests"))
            OfflineEnemyTuning.validate(selected.optJSONArray("enemyTuning"));
        }
      }
      // An explicit null notice is allowed; a present notice must have both title and body.
      if (event.has("notice") && !event.isNull("notice")) {
        JSONObject notice = event.getJSONObject("notice");
        if (notice.getString("title").length() > 300 || notice.getString("body").length() > 12000)
          throw new IOException("Notice too large");
      }
      JSONArray sets = event.optJSONArray("loginSets");
      // This continue skips the rest of the event, so login-set checks must stay last in the loop
      // body.
      if (sets == null) continue;
      if (sets.length() > 32) throw new IOException("Too many login sets");
      Set<String> setKeys = new HashSet<>();
      for (int j = 0; j < sets.length(); j++) {
        JSONObject set = sets.getJSONObject(j);
        if (!setKeys.add(key(set, "key"))) throw new IOException("Duplicate login set");
        if (set.has("title") && set.getString("title").length() > 300)
          throw new IOException("Login title too large");
        if (set.has("logo") && !set.getString("logo").matches("[A-Za-z0-9_-]{1,100}"))
          throw new IOException("Invalid login logo");
        if (set.has("sourceLoginSetId"))
          integer(set.get("sourceLoginSetId"), 1, Long.MAX_VALUE);
        if (set.has("skipNovel") && !(set.get("skipNovel") instanceof Boolean))
          throw new IOException("Invalid scene preference");
        if (set.has("background") && !OfflineLoginBackgrounds.valid(set.getString("background")))
          throw new IOException("Unknown login background");
        // Day numbers are unique but not required to be in order; login claims days by array
        // position, so array order sets the claim order.
        JSONArray days = set.getJSONArray("days");
        if (days.length() > 366) throw new IOException("Too many login days");
        Set<Long> dayNumbers = new HashSet<>();
        for (int k = 0; k < days.length(); k++) {
          JSONObject day = days.getJSONObject(k);
          if (!dayNumbers.add(integer(day.get("day"), 1, 366)))
            throw new IOException("Duplicate login day");
          if (day.has("rewards") && day.getJSONArray("rewards").length() > 64)
            throw new IOException("Too many day rewards");
        }
      }
    }
  }

  static int year(long time) {
    // The year comes from calendar, which is UTC and Gregorian for all dates.
    return calendar(time).get(Calendar.YEAR);
  }

  // Same month and day in the given year, clamped to the month's last day.
  static long anniversary(long start, int year) {
    Calendar original = calendar(start);
    int month = original.get(Calendar.MONTH), day = original.get(Calendar.DAY_OF_MONTH);
    Calendar calendar = calendar(start);
    // Moving to day 1 first keeps the year and month change from rolling over. For a start of
    // 2024-02-29 10:00 and year 2025, February 2025 has 28 days, so the result is 2025-02-28 10:00
    // instead of March 1. The start's time of day is kept.
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, month);
    calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
    return calendar.getTimeInMillis() / 1000L;
  }

  static GregorianCalendar calendar(long seconds) {
    GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ROOT);
    // Moving the Gregorian cutover to the earliest possible instant makes the calendar Gregorian
    // for every date, with no Julian switch.
    calendar.setGregorianChange(new java.util.Date(Long.MIN_VALUE));
    calendar.setTimeInMillis(seconds * 1000L);
    return calendar;
  }

  public static Run run(JSONObject event, long now)
      throws IOException, ParseException, JSONException {
    long start = date(event.getString("start"));
    long end = date(event.getString("end"));
    if (!"yearly".equals(event.optString("repeat")))
      return new Run(event, event.getString("runKey"), start, end, false);
    int base = year(start);
    int last = event.optInt("lastYear", 9999);
    // Starts far enough back that an occurrence crossing into later years is still found. For a
    // start of 2020-12-20, an end of 2021-01-10 and now in January 2024, the span is 1 year and
    // the search starts at max(2020, 2024 − 1 − 1) = 2022.
    int firstSearch = Math.max(base, year(now) - (year(end) - base) - 1);
    Set<Integer> skipped = new HashSet<>();
    JSONArray skippedYears = event.optJSONArray("skipYears");
    for (int i = 0; skippedYears != null && i < skippedYears.length(); i++)
      skipped.add(skippedYears.getInt(i));
    // Returns the first non-skipped year whose run has not ended; it may not have started yet, so
    // callers check open. Continuing the example, 2022 ends 2023-01-10, before now, and 2023 runs
    // to 2024-01-10, so run key "2023" is returned. null means every year up to lastYear has
    // passed or been skipped.
    for (int year = firstSearch; year <= last; year++) {
      if (skipped.contains(year)) continue;
      long anniversaryStart = anniversary(start, year);
      // Every yearly run keeps the original run's length in seconds; addExact throws on overflow
      // instead of wrapping.
      long anniversaryEnd = Math.addExact(anniversaryStart, end - start);
      if (anniversaryEnd >= now)
        return new Run(event, Integer.toString(year), anniversaryStart, anniversaryEnd, true);
    }
    return null;
  }

  /**
   * A read-only version of login's checks: true when login with the same arguments would advance
   * at least one set's count. That advance may be only a count step, with no grant, when that day
   * was already claimed.
   */
  public static boolean due(JSONObject user, JSONObject payload, long now, long today)
      throws IOException, ParseException, JSONException {
    // Day buckets roll over at 06:00 UTC.
    long serverDay = Math.floorDiv(now - 21600L, 86400L);
    if (serverDay <= today) return false;
    JSONObject state = user.optJSONObject("liveEvents");
    // A stored high-water bucket later than the current one means the clock went back, so no
    // progress is reported.
    if (state != null && serverDay < state.optLong("highWaterBucket", Long.MIN_VALUE))
      return false;
    JSONObject sets = state == null ? null : state.optJSONObject("sets");
    JSONArray events = payload.getJSONArray("events");
    for (int i = 0; i < events.length(); i++) {
      Run run = run(events.getJSONObject(i), now);
      if (run == null || !run.open(now)) continue;
      JSONArray loginSets = run.event.optJSONArray("loginSets");
      for (int j = 0; loginSets != null && j < loginSets.length(); j++) {
        JSONObject set = loginSets.getJSONObject(j);
        String stateKey =
            tuple(
                run.event.getString("key"),
                run.key,
                set.getString("key"));
        JSONObject progress = sets == null ? null : sets.optJSONObject(stateKey);
        // A set already advanced in this bucket or a later one is skipped, so each set moves at
        // most one day per bucket.
        if (progress != null && serverDay <= progress.optLong("bucket", Long.MIN_VALUE))
          continue;
        int count = progress == null ? 0 : progress.optInt("count");
        if (count < set.getJSONArray("days").length()) return true;
      }
    }
    return false;
  }

  /**
   * Mutates the user JSON: it advances each open run's login sets by one day per bucket, grants
   * that day's rewards, and returns one notice per grant.
   */
  public static JSONArray login(
      JSONObject user,
      JSONObject payload,
      long now,
      long today,
      Catalog catalog,
      Grants grants,
      Log log)
      throws IOException, ParseException, JSONException {
    JSONArray notices = new JSONArray();
    long serverDay = Math.floorDiv(now - 21600L, 86400L);
    if (serverDay <= today) return notices;
    JSONObject state = user.optJSONObject("liveEvents");
    if (state != null && serverDay < state.optLong("highWaterBucket", Long.MIN_VALUE))
      return notices;
    if (state == null) {
      // A new state always gets an empty "sets" object, which the getJSONObject call below relies
      // on.
      state = new JSONObject().put("sets", new JSONObject());
      user.put("liveEvents", state);
    }
    // The high-water mark is written before any set is processed, so if a later step throws, this
    // bucket stays recorded along with the sets already updated.
    state.put("highWaterBucket", serverDay);
    JSONObject sets = state.getJSONObject("sets");
    JSONArray events = payload.getJSONArray("events");
    for (int i = 0; i < events.length(); i++) {
      JSONObject event = events.getJSONObject(i);
      Run run = run(event, now);
      if (run == null || !run.open(now)) continue;
      JSONArray loginSets = event.optJSONArray("loginSets");
      for (int j = 0; loginSets != null && j < loginSets.length(); j++) {
        JSONObject set = loginSets.getJSONObject(j);
        String stateKey =
            tuple(
                run.event.getString("key"),
                run.key,
                set.getString("key"));
        JSONObject progress = sets.optJSONObject(stateKey);
        // A fresh progress object is only stored by the put at the end of the loop body.
        if (progress == null) progress = new JSONObject().put("count", 0).put("claims", new JSONObject());
        if (serverDay <= progress.optLong("bucket", Long.MIN_VALUE)) continue;
        // count is a position in the days array, not a day number; for days [{day 3}, {day 1}],
        // the first login claims day 3.
        int next = progress.getInt("count");
        JSONArray days = set.getJSONArray("days");
        if (next >= days.length()) continue;
        JSONObject day = days.getJSONObject(next);
        String day2 = String.valueOf(day.getInt("day"));
        String loginEntry = stateKey + ":" + day2;
        // Claims are keyed by day number. A day that was already claimed is not granted again, but
        // count and bucket still advance past it.
        if (!progress.getJSONObject("claims").has(day2)) {
          // rewards may return an empty array after logging; the day is still granted, marked
          // claimed and presented.
          JSONArray rewards = rewards(day, catalog, log);
          // grant is called before the claim is written, so if it throws, this set's progress is
          // left as it was.
          grants.grant("live-event:" + loginEntry, rewards);
          progress.getJSONObject("claims").put(day2, now);
          // Replaces any earlier presentation for this set with a new one that has not been shown.
          progress.put(
              "presentation",
              new JSONObject()
                  .put("day", day.getInt("day"))
                  .put("rewards", rewards)
                  .put("shown", false));
          notices.put(
              new JSONObject()
                  .put("event", run.event.getString("key"))
                  .put("run", run.key)
                  .put("set", set.getString("key"))
                  .put("day", day.getInt("day"))
                  .put("rewards", rewards));
        }
        progress.put("count", next + 1).put("bucket", serverDay);
        sets.put(stateKey, progress);
      }
    }
    return notices;
  }

  public static JSONArray presentations(JSONObject user, JSONObject payload, long now)
      throws IOException, ParseException, JSONException {
    JSONArray result = new JSONArray();
    JSONObject state = user.optJSONObject("liveEvents");
    JSONObject sets = state == null ? null : state.optJSONObject("sets");
    if (sets == null || payload == null) return result;
    JSONArray events = payload.getJSONArray("events");
    // Stored day buckets may be ahead of the requested time; the later time decides which runs
    // count as open.
    now = visibilityTime(user, now);
    for (int i = 0; i < events.length(); i++) {
      Run run = run(events.getJSONObject(i), now);
      if (run == null || !run.open(now)) continue;
      JSONArray loginSets = run.event.optJSONArray("loginSets");
      for (int j = 0; loginSets != null && j < loginSets.length(); j++) {
        JSONObject set = loginSets.getJSONObject(j);
        String stateKey =
            tuple(run.event.getString("key"), run.key, set.getString("key"));
        JSONObject progress = sets.optJSONObject(stateKey);
        JSONObject presentation = progress == null ? null : progress.optJSONObject("presentation");
        if (presentation != null && !presentation.optBoolean("shown"))
          result.put(
              new JSONObject(presentation.toString())
                  .put("token", stateKey + ":" + presentation.getInt("day"))
                  .put("title", set.optString("title", run.event.getString("title")))
                  .put("logo", set.optString("logo", ""))
                  .put("event", run.event.getString("key"))
                  .put("run", run.key)
                  .put("set", set.getString("key")));
      }
    }
    return result;
  }

  public static boolean acknowledge(JSONObject user, String token) throws JSONException {
    JSONObject state = user.optJSONObject("liveEvents");
    JSONObject sets = state == null ? null : state.optJSONObject("sets");
    if (sets == null) return false;
    // Searches every stored set, including those of runs that are no longer open, and marks only
    // the first unshown match; false means no unshown presentation has that token.
    for (Iterator<String> i = sets.keys(); i.hasNext(); ) {
      String key = i.next();
      JSONObject presentation = sets.getJSONObject(key).optJSONObject("presentation");
      if (presentation == null || presentation.optBoolean("shown")) continue;
      if ((key + ":" + presentation.getInt("day")).equals(token)) {
        presentation.put("shown", true);
        return true;
      }
    }
    return false;
  }

  public static JSONObject notice(JSONObject user, JSONObject payload, String eventKey, String runKey, long now)
      throws IOException, ParseException, JSONException {
    // Returns a copy of the notice only for an open run with the given event and run keys whose
    // notice is unseen; in all other cases null.
    if (payload == null || noticeSeen(user, eventKey, runKey)) return null;
    now = visibilityTime(user, now);
    JSONArray events = payload.getJSONArray("events");
    for (int i = 0; i < events.length(); i++) {
      JSONObject event = events.getJSONObject(i);
      Run run = run(event, now);
      if (run == null
          || !run.open(now)
          || !eventKey.equals(event.getString("key"))
          || !runKey.equals(run.key)
          || event.optJSONObject("notice") == null) continue;
      return new JSONObject(event.getJSONObject("notice").toString());
    }
    return null;
  }

  public static boolean noticeSeen(JSONObject user, String eventKey, String runKey) {
    JSONObject state = user.optJSONObject("liveEvents");
    JSONObject notices = state == null ? null : state.optJSONObject("notices");
    // Seen notices share tuple keys with set progress, using "notice" as the third element.
    return notices != null && notices.has(tuple(eventKey, runKey, "notice"));
  }

  public static void markNotice(JSONObject user, String eventKey, String runKey, long now)
      throws JSONException {
    JSONObject state = user.optJSONObject("liveEvents");
    if (state == null) {
      // Creates "sets" as well, since login reads it with getJSONObject once liveEvents exists.
      state = new JSONObject().put("sets", new JSONObject());
      user.put("liveEvents", state);
    }
    JSONObject notices = state.optJSONObject("notices");
    if (notices == null) {
      notices = new JSONObject();
      state.put("notices", notices);
    }
    // Stores the time of marking; noticeSeen only checks that the key exists.
    notices.put(tuple(eventKey, runKey, "notice"), now);
  }

  /**
   * Takes the latest of four stored day buckets and returns the later of the requested time and
   * that bucket's start. Bucket 9 starts at 9 × 86,400 + 21,600 = 799,200 seconds. With no bucket
   * stored, the requested time is returned unchanged; the exact math throws on overflow.
   */
  public static long visibilityTime(JSONObject user, long requested) {
    long day = user.optLong("holidayDay", Long.MIN_VALUE);
    day = Math.max(day, user.optLong("loginHighWaterBucket", Long.MIN_VALUE));
    JSONObject daily = user.optJSONObject("daily");
    JSONObject live = user.optJSONObject("liveEvents");
    if (daily != null) day = Math.max(day, daily.optLong("bucket", Long.MIN_VALUE));
    if (live != null) day = Math.max(day, live.optLong("highWaterBucket", Long.MIN_VALUE));
    return day == Long.MIN_VALUE
        ? requested
        : Math.max(requested, Math.addExact(Math.multiplyExact(day, 86400L), 21600L));
  }

  static String tuple(String event, String run, String set) {
    // Encoding the three parts as a JSON array quotes and escapes each one, so different triples
    // give different keys; tuple("a", "2025", "b") is ["a","2025","b"].
    return new JSONArray().put(event).put(run).put(set).toString();
  }

  public static int sceneIndex(JSONObject payload, JSONObject presentation, JSONObject snapshot)
      throws JSONException {
    JSONObject rows = snapshot.optJSONObject("loginSceneRows");
    JSONArray scenes = snapshot.optJSONArray("loginScenes");
    if (payload == null || rows == null || scenes == null) return -1;
    JSONArray events = payload.getJSONArray("events");
    for (int i = 0; i < events.length(); i++) {
      JSONObject event = events.getJSONObject(i);
      if (!event.getString("key").equals(presentation.getString("event"))) continue;
      JSONArray sets = event.optJSONArray("loginSets");
      for (int j = 0; sets != null && j < sets.length(); j++) {
        JSONObject set = sets.getJSONObject(j);
        // Sets with skipNovel true never yield a scene.
        if (!set.getString("key").equals(presentation.getString("set"))
            || set.optBoolean("skipNovel")) continue;
        JSONArray days = set.getJSONArray("days");
        for (int k = 0; k < days.length(); k++) {
          JSONObject day = days.getJSONObject(k);
          // Only days without inline rewards carry a scene row, so days with "rewards" are
          // skipped.
          if (day.getInt("day") != presentation.getInt("day") || day.has("rewards")) continue;
          JSONObject row = rows.optJSONObject(String.valueOf(day.optLong("sourceDayRowId", 0)));
          // The row's set must equal the set's sourceLoginSetId; when neither the row ID nor the
          // set ID is given, both sides fall back to 0.
          if (row == null || row.getLong("set") != set.optLong("sourceLoginSetId", 0)) return -1;
          int scene = row.getInt("scene");
          if (scene < 0 || scene >= scenes.length()) return -1;
          String name = scenes.getString(scene);
          // Only names under the login-bonus prefix, and not its debug branch, count; the first
          // matching day decides the result.
          return name.startsWith("novel.login_bonus.")
              && !name.startsWith("novel.login_bonus.debug")
              ? scene
              : -1;
        }
      }
    }
    return -1;
  }

  static JSONArray rewards(JSONObject day, Catalog catalog, Log log)
      throws JSONException {
    // A day without inline rewards uses a catalog group. Every entry must exist, or the whole day
    // gives an empty array and one log note. The group is returned as the catalog gives it,
    // without type or amount checks.
    if (!day.has("rewards")) {
      try {
        long groupId = integer(day.get("rewardGroupId"), 1, Long.MAX_VALUE);
        JSONArray group = catalog.group(groupId);
        if (group == null) throw new IOException("Missing group");
        for (int i = 0; i < group.length(); i++) {
          JSONObject reward = group.getJSONObject(i);
          if (!catalog.rewardExists(
              reward.getInt("type"), reward.getLong("id")))
            throw new IOException("Missing group reward");
        }
        return group;
      } catch (Exception e) {
        log.note("Live login day skipped: missing reward group or reward ID");
        return new JSONArray();
      }
    }
    JSONArray rewards = day.getJSONArray("rewards");
    JSONArray result = new JSONArray();
    for (int i = 0; i < rewards.length(); i++) {
      // Each inline reward is checked on its own, so invalid entries are dropped with a note and
      // the valid ones are kept.
      try {
        JSONObject reward = rewards.getJSONObject(i);
        int type = (int) integer(reward.get("type"), 1, 7);
        // Type must be one of 1, 2, 3, 5 or 7; the range check above first rules out values
        // outside 1 to 7.
        if (type != 1 && type != 2 && type != 3 && type != 5 && type != 7) throw new IOException("Invalid type");
        long id = integer(reward.get("id"), 1, Long.MAX_VALUE);
        // Type 3 allows amounts up to 100,000; every other type allows up to 9,999.
        long amount = integer(reward.get("amount"), 1, type == 3 ? 100000 : 9999);
        if (!catalog.rewardExists(type, id)) throw new IOException("Missing reward ID");
        // The output keeps only type, id and amount, with any other fields of the input dropped.
        result.put(
            new JSONObject()
                .put("type", type)
                .put("id", id)
                .put("amount", amount));
      } catch (Exception e) {
        log.note("Live login reward skipped: invalid type, ID or amount");
      }
    }
    return result;
  }

  // Also returns a run that ended less than a week ago.
  public static Run shopRun(JSONObject event, long now)
      throws IOException, ParseException, JSONException {
    // An open run is returned first.
    Run current = run(event, now);
    if (current != null && current.open(now)) return current;
    // 604,800 seconds is seven days. Asking run for the time a week back finds the run that was
    // current then. For a one-off event this is the same window whatever the time.
    Run previous = run(event, Math.max(0, now - 604800));
    // A run that ended three days ago passes, since now is still within end + 604,800; a run that
    // has not started yet fails.
    return previous != null && now >= previous.start && now <= previous.end + 604800
        ? previous
        : null;
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as unchecked at each call site, so callers write throw sneakyThrow(e) to end
    // the branch.
    throw (T) thrown;
  }

  /**
   * Holds the serial and parsed payload of an envelope that passed every check in verify.
   */
  public static final class Accepted {
    public final long serial;
    public final JSONObject payload;

    Accepted(long serial, JSONObject payload) {
      this.serial = serial;
      this.payload = payload;
    }
  }

  /**
   * Looked up by rewards: group resolves a rewardGroupId, and rewardExists checks every reward's
   * type and id; a null group counts as missing.
   */
  public interface Catalog {
    JSONArray group(long id) throws JSONException;

    boolean rewardExists(int type, long id) throws JSONException;
  }

  public interface Grants {
    /**
     * Called once per newly claimed day, with source "live-event:", then the progress key, a colon
     * and the day number.
     */
    void grant(String source, JSONArray rewards) throws IOException, JSONException;
  }

  public interface Log {
    /**
     * Receives a fixed message each time a reward or reward group is skipped.
     */
    void note(String message);
  }

  /**
   * A concrete window for an event: key is the runKey for one-off events or the year as text for
   * yearly ones, and start and end are epoch seconds.
   */
  public static final class Run {
    public final JSONObject event;
    public final String key;
    public final long start;
    public final long end;
    public final boolean yearly;

    Run(JSONObject event, String key, long start, long end, boolean yearly) {
      this.event = event;
      this.key = key;
      this.start = start;
      this.end = end;
      this.yearly = yearly;
    }

    /**
     * Both ends are inclusive, matching the end >= now test in run.
     */
    public boolean open(long time) {
      return time >= start && time <= end;
    }

    public boolean visible(long time) {
      // A run is visible up to its end; before its start only when hideUntilStart is not true.
      return time <= end && (!event.optBoolean("hideUntilStart") || time >= start);
    }
  }

  public interface Verifier {
    /**
     * Called with a 32-byte key, the decoded payload bytes and a 64-byte signature; false, like a
     * thrown IOException, rejects the envelope.
     */
    boolean verify(byte[] publicKey, byte[] data, byte[] signature) throws IOException;
  }
}
