/*
 * Decides which ranking boards to refresh and settle, builds the list of board requests, and
 * derives each board's key and the player's scope. context turns the profile's stored bests and
 * the calendar's limited events into jobs carrying eventId, run and key; ended jobs also carry
 * end, score and receipt. run reads a context with the same scope, viewer and requests fields
 * through the local "rankingContext" call, fetches due boards through the remote call, caches them
 * and settles ended ones. cachedFinals settles ended boards from the cache alone, and open boards
 * share the refresh age AGE_MS.
 */
package net.torbetec.toybox;

import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineRankingSync
{
  private OfflineRankingSync()
  {
  }

  /**
   * Walks each job in the local context and fetches boards that are due. Open boards are skipped
   * unless openRankings is set, and ended boards go on only once finals holds a score for the
   * receipt at least equal to the job's score.
   */
  public static void run(boolean online, boolean openRankings, JSONObject finals,
                         long now, OfflineSocialSync.Remote remote,
                         OfflineSocialSync.Local local) throws
      PackageManager.NameNotFoundException, IOException,
      InvalidAlgorithmParameterException, InvalidKeyException,
      KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
      UnrecoverableKeyException, CertificateException, ParseException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
      JSONException
  {
    // Nothing is fetched or settled while offline, and an empty viewer also ends the pass, since
    // the request URL carries it.
    if (!online) return;
    JSONObject context = local.call("rankingContext", null);
    String viewer = context.optString("viewer");
    if (viewer.isEmpty()) return;
    JSONArray requests = context.getJSONArray("requests");
    for (int i = 0; i < requests.length(); i++)
    {
      JSONObject job = requests.getJSONObject(i);
      boolean ended = job.optBoolean("ended");
      if (!ended && !openRankings) continue;
      // optLong yields 0 for a missing receipt, so an ended job with a positive score is skipped
      // until finals records it; finals 120 against score 150 skips, while 150 against 150 goes
      // on.
      if (ended && finals.optLong(job.getString("receipt")) < job.optLong(
          "score"))
        continue;
      JSONObject cached = local.call("rankingCached", job);
      long fetchedAt = cached.optLong("fetchedAt");
      // end is in seconds and fetchedAt in milliseconds, so with end 1000 a fetch at 1000001 ms
      // counts as after the close. A cache already marked final for this end needs no fetch, and a
      // later fetch that contains the viewer is promoted to final without a network call.
      boolean finalCached = ended &&
              cached.optLong("finalFor") == job.getLong("end");
      boolean finalRecovered = ended && !finalCached &&
              fetchedAt > job.getLong("end") * 1000 &&
              cached.optBoolean("hasSelf");
      if (finalRecovered) local.call("rankingFinalFetched", job);
      // Open boards refetch when never fetched, when 1800000 ms have passed, or when fetchedAt
      // lies ahead of now, so a clock set back does not freeze the cache. Ended boards that are
      // not yet final always refetch.
      boolean due = !finalCached && !finalRecovered && (ended ||
              fetchedAt == 0 || now - fetchedAt >= AGE_MS || fetchedAt > now);
      if (due)
      {
        JSONObject board = remote.call("GET",
            "/public/rankings?board=" + job.getString("key") + "&viewer=" +
                viewer, null);
        // The reply must name the requested key, as cachedKey or key, or the pass aborts with
        // IOException; nothing is cached or settled for this job and later jobs are not processed.
        if (!job.getString("key")
                .equals(board.optString("cachedKey", board.optString("key"))))
          throw new IOException("Wrong ranking board received");
        // A reply that carries cachedKey is not stored again, and every other reply is cached with
        // the fetch time now.
        if (!board.has("cachedKey"))
          local.call("rankingCache", new JSONObject().put("boards",
              new JSONArray().put(board)).put("fetchedAt", now));
        if (ended) local.call("rankingFinalFetched", job);
      }
      // Every ended job that passed the finals check is settled, whether it was already final,
      // recovered from cache or just fetched.
      if (ended) local.call("rankingSettle", new JSONObject().put("scope",
          context.getString("scope")).put("job", job));
    }
  }

  /**
   * Offline counterpart of run with the same finals score gate. It settles ended jobs whose cached
   * board was fetched after the end and contains the viewer, and it does nothing for open boards
   * or stale caches.
   */
  static void cachedFinals(JSONObject finals,
                           OfflineSocialSync.Local local)
      throws PackageManager.NameNotFoundException, IOException,
      NoSuchAlgorithmException, ParseException, JSONException
  {
    JSONObject context = local.call("rankingContext", null);
    JSONArray requests = context.getJSONArray("requests");
    for (int i = 0; i < requests.length(); i++)
    {
      JSONObject job = requests.getJSONObject(i);
      if (!job.optBoolean("ended") || finals.optLong(
          job.getString("receipt")) < job.optLong("score"))
        continue;
      JSONObject cached = local.call("rankingCached", job);
      if (cached.optBoolean("hasSelf") &&
          cached.optLong("fetchedAt") > job.getLong("end") * 1000)
      {
        local.call("rankingFinalFetched", job);
        local.call("rankingSettle", new JSONObject().put("scope",
        context.getString("scope")).put("job", job));
      }
    }
  }

  static JSONObject context(JSONObject profile, JSONObject events, long now)
      throws IOException, NoSuchAlgorithmException, ParseException,
      JSONException
  {
    JSONArray requests = new JSONArray();
    JSONObject context = new JSONObject().put("scope", scope(profile)).put(
        "viewer", OfflineRankingCache.viewer()).put("requests", requests);
    // Requests stay empty when not authenticated or under the test flag, though scope and viewer
    // are still filled.
    if (!OfflineRankingCache.authenticated() ||
        OfflineEventsRuntime.test()) return context;
    JSONObject forge = profile.getJSONObject("forge");
    JSONObject social = forge.optJSONObject("social");
    JSONObject bests = social == null ? null : social.optJSONObject("bests");
    JSONObject finals = forge.optJSONObject("onlineRankingFinals");
    JSONObject windows = social == null ? null :
        social.optJSONObject("boardWindows");
    // Keys of ended jobs, so that the limited-event pass below adds no open request for a board
    // already requested as ended.
    Set<String> jobs = new HashSet<>();
    if (bests != null)
    {
      Iterator<String> receipts = bests.keys();
      while (receipts.hasNext())
      {
        String receipt = receipts.next();
        JSONObject cache = bests.getJSONObject(receipt);
        long eventId = cache.getLong("eventId");
        // Only bests for the profile's current mode and slot, and for events still present in
        // events, are considered.
        if (!cache.getString("mode").equals(OfflineSocial.mode(profile)) ||
            cache.getInt("slot") != OfflineSocial.slot(profile) ||
            !events.getJSONObject("events").has(Long.toString(eventId)))
          continue;
        String run = cache.optString("run");
        String key = OfflineRankingCache.key(eventId, cache.getInt("slot"),
            cache.getString("mode"), run);
        JSONObject retained = OfflineRankingCache.read(key);
        // The board window stored for this receipt gives the end, and a retained cache entry's end
        // is the fallback.
        long end = windows == null ? 0 : windows.optLong(receipt);
        if (end == 0 && retained != null) end = retained.optLong("end");
        JSONObject bots = forge.optJSONObject("rankingBots");
        JSONObject state = bots == null ? null :
            bots.optJSONObject(Long.toString(eventId));
        JSONObject holidays = forge.optJSONObject("holidayRankingRuns");
        // For this event, a run of the form halloween: plus four digits is kept only when the
        // holiday entry for that year is pending online and names this same run.
        if (eventId == 601101000149L &&
            run.matches("halloween:[0-9]{4}"))
        {
          JSONObject holiday = holidays == null ? null :
              holidays.optJSONObject(eventId + ":halloween-" +
                  run.substring(10));
          if (holiday == null || !holiday.optBoolean("onlinePending") ||
              !run.equals(holiday.optString("onlineRun")))
            continue;
        }
        // A run-less best is skipped when the event's bot state has an online run. If that state
        // is pending online, its onlineEnd replaces end.
        if (!run.isEmpty() || state == null ||
            state.optString("onlineRun").isEmpty())
        {
          if (run.isEmpty() && state != null &&
              state.optBoolean("onlinePending"))
            end = state.optLong("onlineEnd");
          // A request is added only when end is known, now is past it, and the key is not yet in
          // finals.
          if (end > 0 && now > end && (finals == null || !finals.has(key)))
          {
            requests.put(job(profile, eventId, run).put("ended", true).put(
                "end", end).put("score", cache.getLong("score")).put("receipt",
                receipt));
            jobs.add(key);
          }
        }
      }
    }
    JSONObject access = forge.optJSONObject("calendarAccess");
    JSONArray events2 = access == null ? null :
        access.optJSONArray("limitedEventIds");
    if (events2 == null) return context;
    for (int i = 0; i < events2.length(); i++)
    {
      long eventId = events2.getLong(i);
      // Limited events missing from events are dropped, and in archive mode so are events without
      // a bot state.
      if (!events.getJSONObject("events").has(Long.toString(eventId)) ||
          OfflineSlotPolicy.archive(profile) && (forge.optJSONObject(
              "rankingBots") == null || !forge.getJSONObject("rankingBots").has(
              Long.toString(eventId)))) continue;
      String run = OfflineRankingCache.activeRun(eventId, now);
      JSONObject bots = forge.optJSONObject("rankingBots");
      JSONObject state = bots == null ? null :
          bots.optJSONObject(Long.toString(eventId));
      // A run-less event whose bot state is closed gets no open request.
      if (!run.isEmpty() || state == null || !state.optBoolean("closed"))
      {
        JSONObject job = job(profile, eventId, run);
        // add returns false for a key already listed, so no open request duplicates an ended one
        // or another open one.
        if (jobs.add(job.getString("key")))
          requests.put(job.put("ended", false));
      }
    }
    return context;
  }

  /**
   * Joins the bots run, slot and mode with colons; run r, slot 2 and mode m give r:2:m.
   */
  static String scope(JSONObject profile) throws JSONException
  {
    return OfflineBots.run(profile) + ":" + OfflineSocial.slot(profile) +
        ":" + OfflineSocial.mode(profile);
  }

  /**
   * Builds the base job for the profile's current slot and mode, and callers add ended, end, score
   * and receipt.
   */
  static JSONObject job(JSONObject profile, long eventId, String run)
      throws UnsupportedEncodingException, NoSuchAlgorithmException,
      JSONException
  {
    int slot = OfflineSocial.slot(profile);
    String mode = OfflineSocial.mode(profile);
    return new JSONObject().put("eventId", eventId).put("run", run).put("key",
        OfflineRankingCache.key(eventId, slot, mode, run));
  }

  /**
   * 30 * 60 * 1000 = 1800000 ms, the age after which an open board is refetched.
   */
  static final long AGE_MS = 30 * 60 * 1000;
}
