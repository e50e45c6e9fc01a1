/*
 * Keeps one player's save in step with a remote service by turning JSON action requests into
 * request envelopes for the Platform and save operations for the Local callback, and returns a
 * JSON status object for each action. Sync bookkeeping (cloud revision, last known local
 * fingerprint, retry and backup timers, pending upload or restore markers) lives in the state
 * object, which is persisted to sync.json. The bearer token and any pending login live in the
 * Platform's credentials store instead. Login runs in two steps: beginLogin stores a verifier and
 * a state nonce, and completeLogin checks the callback URL and exchanges its code for a token.
 * sync compares the local fingerprint and the cloud head revision to choose upload, download or a
 * conflict prompt, and the chooseLocal and chooseCloud actions resolve that prompt.
 */
package net.torbetec.toybox;

import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cloud save sync with Discord login, driven by JSON action requests passed to {@link #run}.
 */
public final class OfflineCloud {
  /**
   * LIMIT is 10,485,760 bytes, the size cap that head and validate apply to archives.
   * BACKUP_INTERVAL_MS is 3,600,000 ms, the minimum gap between uploads and between automatic
   * cloud checks.
   */
  public static final long LIMIT = 10 * 1024 * 1024, BACKUP_INTERVAL_MS = 60 * 60 * 1000;
  /**
   * PRIVACY is copied into every status object under "privacy". ORIGIN is the base of the login
   * URL that beginLogin returns.
   */
  public static final String ORIGIN = "https://sync.example",
      PRIVACY = "Sync your saves across devices. We only use Discord to know it's you: no messages, servers or email. Private saves use a scrambled ID. When logged in, ranking scores, the teams that set them and your Discord name are public on the website and selected Discord boards; your game name, friend code and support units are shared with other players.";

  /**
   * When the Platform also implements this interface, run calls cloudSyncAttempted after any
   * action that sent a save-head, upload or download request. Exceptions thrown by the callback
   * are swallowed.
   */
  public interface SyncObserver { void cloudSyncAttempted(); }
  /**
   * safe holds the message shown to the user. scheduled marks failures that set their own timing
   * or need a fresh login (401, 429, missing token), so run's catch does not add to the
   * exponential backoff for them.
   */
  static final class CloudFailure extends IOException {
    final String safe;
    final boolean scheduled;

    CloudFailure(String safe, boolean scheduled) {
      this.safe = safe;
      this.scheduled = scheduled;
    }
  }

  /**
   * Receives a JSON string whose "action" key names the save operation and returns a JSON string
   * reply. local() builds the request and parses the reply.
   */
  public interface Local { String run(String requestJson) throws PackageManager.NameNotFoundException,
      IOException, NoSuchAlgorithmException, ParseException, JSONException; }
  /**
   * request takes an envelope with method, path and headers, plus optional json, bodyFile and
   * downloadFile, and returns JSON carrying "status" and optionally "json". accepted treats a
   * status of 0 as offline.
   */
  public interface Platform {
    String request(String requestJson);
    long now();
    /**
     * credentials(null) is used to read the stored credentials string, and any other argument
     * replaces it; the empty string logs the player out.
     */
    String credentials(String auth) throws IOException, InvalidAlgorithmParameterException,
        InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
        UnrecoverableKeyException, CertificateException, BadPaddingException,
        IllegalBlockSizeException, NoSuchPaddingException, JSONException;
  }

  private final Platform platform;
  private final Local local;
  /**
   * index is the sync.json file that persist writes and the constructor reads back.
   */
  private final File directory, index;
  private final String version, device, os;
  /**
   * state survives restarts through persist. prompt, the open conflict choice, lives only in
   * memory and is absent after the object is rebuilt.
   */
  private JSONObject state, prompt;
  /**
   * restart is set by an import that needs an app restart, and while it is set sync does nothing.
   * saveTransport is raised by request for save endpoints and cleared in run's finally block.
   */
  private boolean restart, saveTransport;
  public OfflineCloud(Platform platform, Local local, File directory, String version,
      String device, String os) {
    this.platform = platform; this.local = local; this.directory = directory; this.version = version;
    // Any character other than letters, digits, space and . , _ ( ) - becomes an underscore, and
    // the result is cut to 80 characters because it is sent in the X-Forge-Device header. For
    // example, "Tab™ 8" becomes "Tab_ 8".
    String safe = device.replaceAll("[^A-Za-z0-9 .,_()-]", "_");
    this.device = safe.substring(0, Math.min(80, safe.length())); this.os = os;
    // The index goes through OfflineSlots.recover before it is checked and read. A missing file
    // gives an empty state, so "first" defaults to true in sync.
    index = new File(directory, "sync.json"); OfflineSlots.recover(index);
    state = index.isFile() ? OfflineSaveTransfer.json(OfflineSaveTransfer.bytes(index))
        : new JSONObject();
  }

  /**
   * Returns true for the lottery draw and select paths, the season-reward unlock path, and any
   * path ending in /receive, /exchange, /purchase or /buy. A null path gives false. For example,
   * "/api/shop/buy" matches but "/api/shop/buyer" does not.
   */
  public static boolean significant(String path) {
    return path != null && (path.equals("/api/lottery/draw")
        || path.equals("/api/lottery/select") || path.endsWith("/receive")
        || path.endsWith("/exchange") || path.endsWith("/purchase") || path.endsWith("/buy")
        || path.equals("/api/season-reward/unlock"));
  }

  /**
   * True only when the stored credentials hold a non-empty token. Any failure while reading them
   * is treated as logged out.
   */
  public synchronized boolean authenticated() {
    try { return !secrets().optString("token").isEmpty(); } catch (Exception unavailable) { return false; }
  }

  /**
   * The callback's state value is compared with the pending nonce through MessageDigest.isEqual,
   * whose running time does not depend on where the bytes first differ. A missing state becomes
   * "", which cannot equal a 22-character nonce from random(16).
   */
  public synchronized boolean acceptsLoginCallback(String callbackUrl) {
    try {
      JSONObject pending = secrets().optJSONObject("pending");
      Map<String, String> query = loginQuery(callbackUrl);
      if (pending == null || query == null) return false;
      byte[] expected = pending.getString("state").getBytes("UTF-8");
      byte[] received = query.getOrDefault("state", "").getBytes("UTF-8");
      return MessageDigest.isEqual(expected, received);
    } catch (Exception unavailable) { return false; }
  }

  /**
   * Actions handled before the login check are status, public, friend, rankings, login,
   * cancelLogin and callback. Logout, delete, history, keepPlaying, the two choices, restore and
   * dirty need a token. Any other action becomes a sync reason. A request that is not JSON, or has
   * no action, throws before the try block.
   */
  public synchronized String run(String requestJson) throws IOException, InvalidAlgorithmParameterException,
      InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
      UnrecoverableKeyException, CertificateException, BadPaddingException,
      IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    JSONObject request = new JSONObject(requestJson);
    String action = request.getString("action");
    try {
      if (action.equals("status")) return status().toString();
      if (action.equals("public")) return publicSync(request.optBoolean("manual")).toString();
      if (action.equals("friend")) {
        // This early reply is not persisted and leaves state untouched.
        if (!authenticated()) return status().put("publicStatus",
            "Log in with Discord and sync this save first").toString();
        try {
          // Friend errors end up in publicStatus here and do not reach the outer catch, so they do
          // not change the sync backoff.
          OfflineSocialSync.friend(request, publicRemote(), publicLocal());
          state.put("publicStatus", "Friend list updated");
        } catch (Exception unavailable) {
          state.put("publicStatus", unavailable instanceof CloudFailure
              ? ((CloudFailure) unavailable).safe
              : "Could not update friends. Check the code, connection and Discord Login sync.");
        }
        persist(); return status().put("publicStatus", state.optString("publicStatus")).toString();
      }
      if (action.equals("rankings")) {
        try {
          if (authenticated()) {
            // On a startup refresh with no cached viewer and at least one queued ranking request,
            // the viewer's userId is looked up through the friend list call with the player's
            // social code. Only a positive id is stored with rankingIdentity before
            // OfflineRankingSync runs.
            if (request.optBoolean("startup") && OfflineRankingCache.viewer().isEmpty()
                && local("rankingContext", null).getJSONArray("requests").length() > 0) {
              String code = local("socialContext", null).optString("code");
              if (OfflineSocial.validCode(code)) {
                JSONObject friends = publicRemote().call("POST", "/v1/friends",
                    new JSONObject().put("code", code).put("op", "list"));
                long viewer = friends.optLong("userId");
                if (viewer > 0L) local("rankingIdentity", new JSONObject().put("userId", viewer));
              }
            }
            // The acknowledgement record kept in state is passed on, or an empty object when none
            // was saved.
            JSONObject ack = state.optJSONObject("publicAck");
            OfflineRankingSync.run(true, request.optBoolean("startup"),
                ack == null ? new JSONObject() : ack, platform.now(), publicRemote(), publicLocal());
          }
        } catch (Exception unavailable) {
          // When the player is not logged in, nothing is refreshed and the plain status is
          // returned.
          state.put("publicStatus",
              "Ranking refresh is pending. Your local scores and private saves are unchanged.");
        }
        return status().toString();
      }
      if (action.equals("login")) return beginLogin().toString();
      if (action.equals("cancelLogin")) {
        // Only the pending login is dropped. An existing token, if any, stays stored.
        JSONObject auth = secrets(); auth.remove("pending"); platform.credentials(auth.toString());
        return status().toString();
      }
      if (action.equals("callback")) {
        // A rejected callback returns status with callbackIgnored. A completed login runs sync
        // with reason "first". Exceptions from completeLogin reach the outer catch.
        if (!completeLogin(request.optString("url"))) return status().put("callbackIgnored", true).toString();
        return sync("first").toString();
      }
      if (!authenticated()) return status().toString();
      if (action.equals("logout")) {
        // The server logout is best effort. Local credentials, the social account cache and all
        // sync state are cleared even if the request fails.
        try { request("POST", "/v1/logout", null, null, null); } catch (Exception ignored) {}
        platform.credentials(""); clearSocialAccount(); state = new JSONObject(); prompt = null;
        persist(); return status().toString();
      }
      if (action.equals("delete")) {
        if (!request.optBoolean("confirmed")) throw new IOException("Confirm deletion first");
        // accepted throws on any non-2xx reply, so local credentials and state are cleared only
        // after the server accepts the deletion.
        accepted(request("DELETE", "/v1/account", null, null, null));
        platform.credentials(""); clearSocialAccount(); state = new JSONObject(); prompt = null;
        persist(); return status().toString();
      }
      if (action.equals("history")) {
        JSONArray raw = accepted(request("GET", "/v1/save/history", null, null, null))
            .getJSONArray("revisions");
        JSONArray safe = new JSONArray();
        // At most five revisions are returned, each passed through head, which checks the metadata
        // and keeps only the listed fields.
        for (int i = 0; i < Math.min(5, raw.length()); i++) safe.put(head(raw.getJSONObject(i)));
        return status().put("history", safe).toString();
      }
      // Only the in-memory prompt is dropped, so automatic reasons may sync again and a later
      // manual sync can rebuild the prompt.
      if (action.equals("keepPlaying")) { prompt = null; return status().toString(); }
      if (action.equals("chooseLocal") || action.equals("chooseCloud")) {
        // The choice must carry the id of the prompt that is open now. A stale or missing prompt
        // is refused without touching saves.
        if (prompt == null || !prompt.getString("id").equals(request.optString("id")))
            return status().put("status", "Reopen Discord Login to review the latest versions").toString();
        JSONObject fresh = local("inspect", null);
        // If local saves changed after the prompt was built, the prompt is discarded and a manual
        // sync is run again, so the player always chooses against current data.
        if (!fresh.getString("fingerprint").equals(prompt.getString("fingerprint"))) {
          prompt = null; return sync("manual").toString();
        }
        JSONObject cloud = prompt.getJSONObject("cloud"); String expected = prompt.getString("fingerprint");
        prompt = null;
        if (action.equals("chooseCloud"))
            return download(cloud, expected, request.optBoolean("launch"), false).toString();
        // pendingUploadBase is recorded before uploading. If the hourly gate defers the upload, a
        // later sync retries it against the same base, and raises a new conflict if the cloud has
        // moved on.
        state.put("pendingUploadBase", cloud.getLong("revision")); persist();
        return upload(cloud.getLong("revision")).toString();
      }
      if (action.equals("restore")) {
        if (!request.optBoolean("confirmed")) throw new IOException("Confirm restoring this version first");
        // restore downloads the chosen revision with restore=true. download then records the
        // current head as cloudRevision and restoreBase and sets restorePending, so the next sync
        // uploads the restored data as a new revision on top of that head.
        long target = request.getLong("revision");
        JSONArray raw = accepted(request("GET", "/v1/save/history", null, null, null))
            .getJSONArray("revisions");
        JSONObject selected = null;
        for (int i = 0; i < raw.length(); i++)
            if (raw.getJSONObject(i).getLong("revision") == target) selected = head(raw.getJSONObject(i));
        if (selected == null) throw new IOException("That cloud version is no longer available");
        JSONObject current = head(accepted(request("GET", "/v1/save/head", null, null, null)));
        return download(selected, local("inspect", null).getString("fingerprint"), false, true)
            .put("restoreBase", current.getLong("revision")).toString();
      }
      // Only flags the save as changed. No network call is made.
      if (action.equals("dirty")) { state.put("dirty", true); persist(); return status().toString(); }
      // "periodic", "moment", "resume" and "background" are treated by sync as automatic.
      // "launch", "manual" and "first" may download a cloud save.
      return sync(action).toString();
    } catch (Exception unavailable) {
      String message = unavailable instanceof CloudFailure ? ((CloudFailure) unavailable).safe
          : "Last sync failed: offline or local saves are busy";
      state.put("status", message);
      // For unscheduled failures the counter grows to at most 6, and retryAt is set to 2^failures
      // × 30 s, capped at 30 minutes. With failures 1 the wait is 60 s, with 3 it is 240 s, and
      // with 6 it is 1,920 s, which is capped to 1,800 s.
      if (!(unavailable instanceof CloudFailure) || !((CloudFailure) unavailable).scheduled) {
        int failures = Math.min(6, state.optInt("failures") + 1);
        state.put("failures", failures)
            .put("retryAt", platform.now() + Math.min(30 * 60_000L, (1L << failures) * 30_000L));
      }
      persist(); return status().toString();
    } finally {
      // The flag is read and reset before the callback, so the next call starts clear even when
      // the callback throws.
      boolean transported = saveTransport; saveTransport = false;
      if (transported && platform instanceof SyncObserver) {
          try { ((SyncObserver) platform).cloudSyncAttempted(); } catch (Exception ignored) {}
      }
    }
  }


  /**
   * Adapts local() to the interface OfflineSocialSync expects.
   */
  private OfflineSocialSync.Local publicLocal() {
    return new OfflineSocialSync.Local() {
      @Override public JSONObject call(String action, JSONObject payload)
          throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException,
          ParseException, JSONException {
        return OfflineCloud.this.local(action, payload);
      }
    };
  }

  /**
   * Adapts request and accepted for social and ranking calls. A 409 reply whose error is
   * identity_required becomes an unscheduled CloudFailure asking the player to log in again.
   */
  private OfflineSocialSync.Remote publicRemote() {
    return new OfflineSocialSync.Remote() {
      @Override public JSONObject call(String method, String path, JSONObject body)
          throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
          KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
          UnrecoverableKeyException, CertificateException, BadPaddingException,
          IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject response = request(method, path, body, null, null);
        JSONObject detail = response.optJSONObject("json");
        if (response.optInt("status") == 409 && detail != null
            && detail.optString("error").equals("identity_required"))
          throw new CloudFailure("Log out and log in with Discord again, then Sync friends to enable public sharing. Your private cloud saves still work.", false);
        return accepted(response);
      }
    };
  }

  /**
   * An empty message leaves the previous publicStatus in place. Errors from the social sync are
   * stored as publicStatus rather than thrown, and state is persisted in both cases.
   */
  private JSONObject publicSync(boolean manual) throws IOException, InvalidAlgorithmParameterException,
      InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
      UnrecoverableKeyException, CertificateException, BadPaddingException,
      IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    try {
      String message = OfflineSocialSync.sync(state, authenticated(), manual, platform.now(),
          publicRemote(), publicLocal());
      if (!message.isEmpty()) state.put("publicStatus", message);
    } catch (Exception unavailable) {
      state.put("publicStatus", unavailable instanceof CloudFailure
          ? ((CloudFailure) unavailable).safe
          : "Public sync is pending. Local play and private saves are unchanged.");
    }
    persist(); return status().put("publicStatus", state.optString("publicStatus"));
  }

  /**
   * verifier is 32 random bytes, or 43 base64url characters, and stays on the device until
   * completeLogin sends it with the code. Only its SHA-256 digest, as the challenge, and the
   * 22-character nonce go into the login URL. The pending entry overwrites any earlier one and
   * records its start time for the 30-minute expiry.
   */
  private JSONObject beginLogin() throws IOException, InvalidAlgorithmParameterException,
      InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
      NoSuchProviderException, UnrecoverableKeyException, CertificateException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    String verifier = random(32), nonce = random(16);
    String challenge = b64(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes("US-ASCII")));
    JSONObject auth = secrets();
    auth.put("pending", new JSONObject().put("verifier", verifier).put("state", nonce)
        .put("at", platform.now()));
    platform.credentials(auth.toString());
    return new JSONObject().put("loginURL", ORIGIN + "/login?challenge=" + challenge + "&state=" + nonce);
  }

  /**
   * Reads the social cache, clears the account part through OfflineSocialCache, and writes it
   * back. This runs on login, logout, deletion and any 401 reply.
   */
  private void clearSocialAccount() throws PackageManager.NameNotFoundException,
      IOException, NoSuchAlgorithmException, ParseException, JSONException {
    JSONObject social = local("socialRead", null);
    OfflineSocialCache.clearAccount(social);
    local("socialCache", new JSONObject().put("cache", social));
  }

  /**
   * Returns false for a foreign or mismatched callback, a provider error or a malformed code.
   * Expiry, a failed exchange and a bad token are thrown instead. Checked exceptions pass through
   * sneakyThrow, so run's catch still sees the original exception type.
   */
  private boolean completeLogin(String callbackUrl) {
    try {
      if (!acceptsLoginCallback(callbackUrl)) return false;
      JSONObject auth = secrets(), pending = auth.getJSONObject("pending");
      Map<String, String> query = loginQuery(callbackUrl);
      // A negative age means the clock moved back. For example, started at 1,000,000 and now at
      // 2,900,000 gives 1,900,000 ms, which is at least 1,800,000, so the login has expired. Both
      // cases clear the pending login.
      long started = platform.now() - pending.getLong("at");
      if (started < 0 || started >= 30 * 60_000L) {
        auth.remove("pending"); platform.credentials(auth.toString());
        throw new CloudFailure(started < 0 ? "Login clock changed. Try again."
            : "Login expired. Try again.", false);
      }
      // An error parameter ends this attempt and clears the pending login, and run reports
      // callbackIgnored.
      if (query.containsKey("error")) {
        auth.remove("pending"); platform.credentials(auth.toString()); return false;
      }
      String code = query.get("code");
      // The code must be exactly 32 characters from the base64url alphabet. Otherwise the callback
      // is ignored but the pending login is kept, so a later valid callback can still finish.
      if (code == null || !code.matches("[A-Za-z0-9_-]{32}")) return false;
      JSONObject exchange = request("POST", "/v1/token",
          new JSONObject().put("code", code).put("verifier", pending.getString("verifier")), null, null);
      // The status is checked here rather than by accepted, because /v1/token is sent without a
      // bearer token.
      if (exchange.optInt("status") < 200 || exchange.optInt("status") >= 300)
        throw new CloudFailure("Discord Login could not finish. Return from the browser to try again.", false);
      JSONObject body = exchange.getJSONObject("json");
      String token = body.getString("token");
      // A token must be 20 to 512 base64url characters before it is stored.
      if (!token.matches("[A-Za-z0-9_-]{20,512}")) throw new IOException("Invalid token");
      // Cached social data from any earlier account is cleared before the new identity is stored.
      clearSocialAccount();
      // The credentials are replaced as a whole, which also drops the pending login.
      platform.credentials(new JSONObject().put("token", token)
          .put("name", body.optString("name", "Player")).toString());
      // Resetting state with first=true lets the next sync offer the cloud save to a device
      // without local progress.
      state = new JSONObject().put("first", true); prompt = null; persist(); return true;
    } catch (Throwable failure) {
      throw sneakyThrow(failure);
    }
  }

  /**
   * Returns early when logged out, when a restart is pending, for an automatic reason while a
   * prompt is open, or before retryAt. Otherwise it compares the fingerprint from inspect with the
   * one last synced, fetches the cloud head, and picks upload, download or a conflict prompt.
   */
  private JSONObject sync(String reason) throws PackageManager.NameNotFoundException,
      IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
      NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
      CertificateException, ParseException, BadPaddingException, IllegalBlockSizeException,
      NoSuchPaddingException, JSONException {
    if (!authenticated() || restart) return status();
    if (prompt != null && (reason.equals("periodic") || reason.equals("moment") || reason.equals("resume") || reason.equals("background"))) return status();
    if (platform.now() < state.optLong("retryAt")) return status();
    JSONObject current = local("inspect", new JSONObject().put("first", state.optBoolean("first", true)));
    // known means local saves are unchanged since the last upload or download. It also drives the
    // dirty flag shown in status.
    boolean known = current.getString("fingerprint").equals(state.optString("fingerprint"));
    state.put("dirty", !known);
    boolean automatic = reason.equals("periodic") || reason.equals("moment") || reason.equals("resume") || reason.equals("background");
    if (automatic) {
      // An automatic run does nothing when nothing changed locally and no upload or restore is
      // waiting. It also checks the cloud at most once an hour and not within an hour of the last
      // upload.
      if (known && !state.has("pendingUploadBase") && !state.optBoolean("restorePending")) return status();
      if (platform.now() < state.optLong("lastUpload") + BACKUP_INTERVAL_MS
          || platform.now() < state.optLong("lastAutomaticCheck") + BACKUP_INTERVAL_MS) return status();
      // The check time is saved before the network call, so a failed automatic check still waits
      // an hour.
      state.put("lastAutomaticCheck", platform.now()); persist();
    }
    JSONObject cloudState = head(accepted(request("GET", "/v1/save/head", null, null, null)));
    long cloud = cloudState.getLong("revision");
    // A chosen or deferred upload goes ahead only if the cloud is still at its base revision.
    // Otherwise the marker is dropped and the player is asked again.
    if (state.has("pendingUploadBase")) {
      long base = state.getLong("pendingUploadBase");
      if (cloud != base) { state.remove("pendingUploadBase"); persist();
          return conflict(cloudState, current, "conflict"); }
      return upload(base);
    }
    // restorePending stays set until an upload succeeds, so each sync tries the restore again
    // until the cloud has moved, which then leads to a conflict prompt.
    if (state.optBoolean("restorePending")) {
      if (cloud != state.optLong("restoreBase"))
          return conflict(cloudState, current, "conflict");
      return upload(cloud);
    }
    // Revision 0 means the cloud has no save, so local data is uploaded with If-Match-Revision 0.
    if (cloud == 0) return upload(0);
    // When the cloud is unchanged since this device last synced, the result is up to date if local
    // is unchanged, or an upload of the local changes over the same revision.
    if (!state.optBoolean("first", true) && cloud == state.optLong("cloudRevision")) {
      if (known) { state.put("status", "Up to date").put("failures", 0).put("retryAt", 0); persist(); return status(); }
      return upload(cloud);
    }
    // On a device without progress, the first launch, manual or login sync takes the cloud save
    // without asking.
    if (state.optBoolean("first", true) && !current.getBoolean("hasProgress")
        && (reason.equals("launch") || reason.equals("manual") || reason.equals("first")))
      return download(cloudState, current.getString("fingerprint"), reason.equals("launch"), false);
    // With local changes and a moved cloud, the player must choose. With only the cloud moved, a
    // launch downloads it and other reasons show a "newer" prompt. For example, with a stored
    // revision 5, cloud at 7, matching fingerprints and reason "manual", the result is the "newer"
    // prompt.
    if (!known) return conflict(cloudState, current, "conflict");
    if (reason.equals("launch")) return download(cloudState, current.getString("fingerprint"), true, false);
    return conflict(cloudState, current, "newer");
  }

  /**
   * Downloads head's revision into incoming.forgesave and deletes that file on every path. When
   * restore is set, the revision stored as synced is the current cloud head rather than the
   * restored one, so the follow-up upload targets the head.
   */
  private JSONObject download(JSONObject head, String fingerprint, boolean launch, boolean restore)
      throws PackageManager.NameNotFoundException, IOException, InvalidAlgorithmParameterException,
      InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
      UnrecoverableKeyException, CertificateException, ParseException, BadPaddingException,
      IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    long revision = restore ? head(accepted(request("GET", "/v1/save/head", null, null, null))).getLong("revision") : head.getLong("revision");
    File incoming = new File(directory, "incoming.forgesave");
    try {
      JSONObject response = request("GET", "/v1/save?revision=" + head.getLong("revision"),
          null, null, null);
      accepted(response); progress("Checking downloaded saves");
      // The reply's revision and hash, the file length and the file's computed SHA-256 must all
      // match head before anything is imported.
      if (response.getLong("revision") != head.getLong("revision")
          || !head.getString("sha256").equalsIgnoreCase(response.getString("sha256"))
          || incoming.length() != head.getLong("size")
          || !head.getString("sha256").equals(OfflineCloudArchive.sha(incoming)))
        throw new CloudFailure("Cloud download could not be verified. Local saves are unchanged.", false);
      // Also rejects archives over LIMIT or ones that carry device credentials or ledger data.
      validate(incoming);
      JSONObject result = local("import", new JSONObject().put("file", incoming.getCanonicalPath())
          .put("expected", fingerprint).put("launch", launch));
      // When the import kept extra local slots, the save is marked dirty and restorePending, so
      // the next sync uploads the merged result.
      boolean warning = result.optBoolean("preservedExtraSlots");
      state.remove("pendingUploadBase"); state.put("cloudRevision", revision)
          .put("syncedSha", head.getString("sha256"))
          .put("fingerprint", result.getString("fingerprint")).put("first", false)
          .put("dirty", restore || warning).put("restorePending", restore || warning).put("restoreBase", revision)
          .put("lastSynced", platform.now())
          .put("device", head.optString("device", "another device"))
          .put("status", restore ? "Older version restored. Restart to upload it as a new version."
              : "Loaded cloud save from " + head.optString("device", "another device") + " · "
              + head.optString("savedAt", "") + (warning ? ". Extra local slots were kept and queued for sync." : "")).put("retryAt", 0)
          .put("failures", 0);
      // A restart requested by the import blocks further syncs on this object, and status reports
      // it.
      restart = result.optBoolean("restartRequired"); prompt = null; persist();
      return status().put("loaded", true);
    } finally { incoming.delete(); }
  }

  /**
   * Opens a prompt with a new random id, the kind ("conflict" or "newer"), the cloud head, and the
   * local summary and fingerprint. Only the status text is persisted, because the prompt is kept
   * in memory.
   */
  private JSONObject conflict(JSONObject cloud, JSONObject current, String kind) throws IOException,
      InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
      NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
      CertificateException, BadPaddingException, IllegalBlockSizeException,
      NoSuchPaddingException, JSONException {
    prompt = new JSONObject().put("id", random(16)).put("kind", kind).put("cloud", cloud)
        .put("local", current.getJSONObject("summary")).put("fingerprint", current.getString("fingerprint"));
    state.put("status", "Choose which save to use in Discord Login"); persist();
    return status();
  }

  /**
   * Inside the hourly window or before retryAt the upload is queued with a message rather than
   * failing. Otherwise the export is validated and hashed, its summary is limited to 2,048 bytes,
   * and it is sent with If-Match-Revision so the server can refuse when the cloud has moved.
   */
  private JSONObject upload(long expectedRevision) throws PackageManager.NameNotFoundException,
      IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
      NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
      CertificateException, ParseException, BadPaddingException, IllegalBlockSizeException,
      NoSuchPaddingException, JSONException {
    long now = platform.now();
    if (now < state.optLong("lastUpload") + BACKUP_INTERVAL_MS || now < state.optLong("retryAt")) {
      state.put("status", "Changes queued for the next hourly backup"); persist(); return status();
    }
    JSONObject exported = local("export", null);
    File archive = new File(exported.getString("file"));
    try {
      progress("Checking save backup"); validate(archive); String sha = OfflineCloudArchive.sha(archive);
      byte[] summary = exported.getJSONObject("summary").toString().getBytes("UTF-8");
      if (summary.length > 2048) throw new IOException("Summary too large");
      JSONObject headers = new JSONObject().put("If-Match-Revision", Long.toString(expectedRevision))
          .put("X-Forge-Sha256", sha).put("X-Forge-Device", device).put("X-Forge-App-Version", version)
          .put("X-Forge-Platform", os).put("X-Forge-Summary", b64(summary));
      // lastUpload is saved before the PUT, so a failed or rejected upload still counts against
      // the hourly limit.
      state.put("lastUpload", now); persist();
      JSONObject response = request("PUT", "/v1/save", null, archive, headers);
      // A 409 reply means the cloud is past expectedRevision. The base marker is dropped and the
      // player gets a prompt against the fresh head.
      if (response.getInt("status") == 409) {
        state.remove("pendingUploadBase"); persist();
        return conflict(head(accepted(request("GET", "/v1/save/head", null, null, null))), local("inspect", null), "conflict");
      }
      JSONObject receipt = accepted(response);
      long revision = receipt.getLong("revision");
      // A receipt whose revision is below the expected one is refused.
      if (revision < expectedRevision) throw new IOException("Invalid upload receipt");
      state.put("cloudRevision", revision).put("syncedSha", sha)
          .put("fingerprint", exported.getString("fingerprint")).put("dirty", true)
          .put("lastSynced", now).put("device", device).put("first", false).put("failures", 0)
          .put("retryAt", 0).put("status", "Synced").put("restorePending", false);
      // Public data from the export is queued for OfflineSocialSync, with nextPublic set to 0 so
      // it is due at once.
      if (exported.has("public"))
        state.put("pendingPublic", exported.getJSONObject("public")).put("nextPublic", 0);
      state.remove("pendingUploadBase");
      // Local saves are inspected again, so changes made during the upload leave the save marked
      // dirty.
      boolean current = exported.getString("fingerprint")
          .equals(local("inspect", null).getString("fingerprint"));
      state.put("dirty", !current); persist();
      return status();
    } finally { archive.delete(); }
  }

  /**
   * Builds a fresh snapshot on each call, and callers add their own fields to it. Without a stored
   * status text, the status reads "Not logged in" or "Ready to sync" depending on the token.
   */
  private JSONObject status() throws IOException, InvalidAlgorithmParameterException,
      InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
      NoSuchProviderException, UnrecoverableKeyException, CertificateException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    JSONObject auth = secrets();
    JSONObject status = new JSONObject().put("loggedIn", !auth.optString("token").isEmpty())
        .put("name", auth.optString("name")).put("privacy", PRIVACY)
        .put("cloudRevision", state.optLong("cloudRevision"))
        .put("syncedSha", state.optString("syncedSha")).put("dirty", state.optBoolean("dirty"))
        .put("lastSynced", state.optLong("lastSynced")).put("device", state.optString("device"))
        .put("status", state.optString("status", auth.optString("token").isEmpty() ? "Not logged in" : "Ready to sync"));
    if (prompt != null) status.put("prompt", prompt);
    if (restart) status.put("restartRequired", true); return status;
  }

  /**
   * Reads the credentials from the Platform on every call. A null or empty value gives an empty
   * object.
   */
  private JSONObject secrets() throws IOException, InvalidAlgorithmParameterException,
      InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
      NoSuchProviderException, UnrecoverableKeyException, CertificateException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    String raw = platform.credentials(null); return raw == null || raw.isEmpty()
        ? new JSONObject() : new JSONObject(raw);
  }

  /**
   * Emits a progress phase for inspect, export and import, and writes the action key into the
   * given request object before sending it. A null request becomes a new object.
   */
  final JSONObject local(String action, JSONObject request)
      throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException,
      ParseException, JSONException {
    if (action.equals("inspect")) progress("Checking local saves");
    else if (action.equals("export")) progress("Preparing save backup");
    else if (action.equals("import")) progress("Backing up and loading saves");
    if (request == null) request = new JSONObject(); request.put("action", action);
    return new JSONObject(local.run(request.toString()));
  }

  private void persist() throws IOException {
    // The directory is created if needed before OfflineSlots.atomic writes the state to the index.
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cloud storage unavailable");
    OfflineSlots.atomic(index, state);
  }

  /**
   * Progress is reported only when the Platform implements OfflineCloudProgress.Sink, with -1
   * passed for both counts.
   */
  private void progress(String phase) {
    if (platform instanceof OfflineCloudProgress.Sink)
      OfflineCloudProgress.emit((OfflineCloudProgress.Sink) platform, phase, -1, -1);
  }

  /**
   * Adds a bearer token to every path except /v1/token and those under /public/, which also puts
   * Authorization into the caller's headers object. A missing token throws a scheduled
   * CloudFailure. Save downloads are sent with a downloadFile target, and save endpoints raise
   * saveTransport.
   */
  final JSONObject request(String method, String path, JSONObject json, File body,
      JSONObject headers) throws IOException, InvalidAlgorithmParameterException,
      InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
      UnrecoverableKeyException, CertificateException, BadPaddingException,
      IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    if (path.equals("/v1/save/head")) progress("Checking cloud saves");
    else if (path.equals("/v1/token")) progress("Signing in with Discord");
    else if (path.equals("/v1/save/history")) progress("Loading backup history");
    else if (path.contains("rankings")) progress("Syncing rankings");
    else if (path.contains("friends") || path.contains("directory") || path.contains("social"))
      progress("Syncing friends and profiles");
    if (headers == null) headers = new JSONObject();
    if (!path.equals("/v1/token") && !path.startsWith("/public/")) {
      String token = secrets().optString("token");
      if (token.isEmpty()) throw new CloudFailure("Log in again to keep syncing", true);
      headers.put("Authorization", "Bearer " + token);
    }
    JSONObject envelope = new JSONObject().put("method", method).put("path", path).put("headers", headers);
    if (json != null) envelope.put("json", json); if (body != null) envelope.put("bodyFile", body.getCanonicalPath());
    if (path.startsWith("/v1/save?")) envelope.put("downloadFile", new File(directory, "incoming.forgesave").getCanonicalPath());
    if (path.equals("/v1/save/head") || path.equals("/v1/save") || path.startsWith("/v1/save?")) saveTransport = true;
    return new JSONObject(platform.request(envelope.toString()));
  }

  /**
   * A 2xx reply gives its json, or an empty object when there is none. Every other status throws a
   * CloudFailure whose message depends on the code.
   */
  final JSONObject accepted(JSONObject response) {
    try { int status = response.getInt("status");
      JSONObject json = response.optJSONObject("json"); if (json == null) json = new JSONObject();
      if (status >= 200 && status < 300) return json;
      if (status == 401) {
        // A 401 reply logs the player out locally and clears the social account and any prompt.
        platform.credentials(""); clearSocialAccount(); prompt = null;
        throw new CloudFailure("Log in again to keep syncing", true);
      }
      // retryAfter is read in seconds and kept between 60 and 86,400, with 86,400 as the default.
      // For example, 30 gives a one-minute wait and a missing value gives one day. The new retryAt
      // is persisted by run's catch.
      if (status == 429) { long retry = json.optLong("retryAfter", response.optLong("retryAfter", 86_400));
        state.put("retryAt", platform.now() + Math.max(60, Math.min(86_400, retry)) * 1000); throw new CloudFailure("Sync limit reached. Sync will retry later.", true); }
      if (status == 413) throw new CloudFailure("Cloud saves must be 10 MB or smaller. Local saves are safe.", false);
      if (status == 0) throw new CloudFailure("Last sync failed: offline", false);
      throw new CloudFailure(status >= 500 ? "Last sync failed: cloud service unavailable" : "Cloud request could not be completed. Local saves are safe.", false);
    } catch (Throwable failure) {
        throw sneakyThrow(failure);
    }
  }

  /**
   * Revision 0 stands for an empty cloud and keeps only the revision. Any other head needs a
   * 64-digit hex hash, which is lowercased, and a size from 1 to LIMIT, and only the listed extra
   * keys are copied.
   */
  private JSONObject head(JSONObject raw) throws IOException, JSONException {
    long revision = raw.getLong("revision");
    if (revision < 0) throw new IOException("Invalid cloud revision");
    if (revision == 0) return new JSONObject().put("revision", 0);
    String sha = raw.getString("sha256"); long size = raw.getLong("size");
    if (!sha.matches("[a-fA-F0-9]{64}") || size < 1 || size > LIMIT) throw new IOException("Invalid cloud metadata");
    JSONObject safe = new JSONObject().put("revision", revision).put("sha256", sha.toLowerCase(Locale.ROOT)).put("size", size);
    for (String key : new String[]{"savedAt", "device", "appVersion", "platform", "summary"})
      if (raw.has(key)) safe.put(key, raw.get(key)); return safe;
  }

  public static void validate(File archive) throws IOException, JSONException {
    // OfflineSaveTransfer.inspect must report no device data, either in the manifest flag or in a
    // device section.
    if (!archive.isFile() || archive.length() > LIMIT) throw new IOException("Invalid cloud archive size");
    OfflineSaveTransfer.Archive values = OfflineSaveTransfer.inspect(archive);
    if (values.manifest.getBoolean("includesDevice") || values.device != null)
      throw new IOException("Cloud archive must not contain device credentials or ledger");
  }

  // Returns null for foreign callbacks or repeated query keys.
  private Map<String, String> loginQuery(String callbackUrl) {
    try {
      URI uri = new URI(callbackUrl);
      // A callback is accepted only with the expected scheme and host "auth", no user info, port
      // or fragment, and an empty path or "/".
      if (!"saoubforge".equals(uri.getScheme()) || !"auth".equals(uri.getHost())
          || uri.getUserInfo() != null || uri.getPort() != -1 || uri.getFragment() != null
          || (uri.getPath() != null && !uri.getPath().isEmpty() && !uri.getPath().equals("/")))
        return null;
      Map<String, String> fields = new HashMap<>();
      if (uri.getRawQuery() != null) for (String part : uri.getRawQuery().split("&")) {
        String[] item = part.split("=", 2);
        // A key without "=" maps to "". Any decoding error falls to the catch and also gives null.
        if (fields.put(URLDecoder.decode(item[0], "UTF-8"),
            item.length == 2 ? URLDecoder.decode(item[1], "UTF-8") : "") != null) return null;
      }
      return fields;
    } catch (Exception invalid) { return null; }
  }

  private static String random(int length) {
    // Produces ceil(length × 8 / 6) characters: 16 bytes give 22 and 32 bytes give 43.
    byte[] bytes = new byte[length]; new SecureRandom().nextBytes(bytes); return b64(bytes);
  }

  // URL-safe base64 without padding.
  public static String b64(byte[] input) {
    StringBuilder output = new StringBuilder();
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    int buffer = 0, bits = 0;
    // Bits pile up in buffer and each full group of six is emitted from the top. High bits shift
    // out of the int unmasked, which is harmless because only the low 14 bits are read.
    for (byte next : input) { buffer = (buffer << 8) | (next & 255); bits += 8;
      while (bits >= 6) { bits -= 6; output.append(alphabet.charAt((buffer >>> bits) & 63)); } }
    // Leftover bits are padded with zeros on the right. For example, the single byte 0xFF gives
    // "_" for its top six bits and then "w" for the remaining two bits shifted up four.
    if (bits > 0) output.append(alphabet.charAt((buffer << (6 - bits)) & 63)); return output.toString();
  }

  // Rethrows any throwable unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to the erased type parameter is unchecked, so checked exceptions pass through
    // unchanged. Callers write throw sneakyThrow(...) so Java's flow analysis treats the call site
    // as ending the method.
    throw (T) thrown;
  }
}
