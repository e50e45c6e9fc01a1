/*
 * Shows a friend-management screen through a host callback interface. show creates an instance and
 * calls load. load fetches the login state, then loadAccount reads the save's social context and
 * friend cache on a background thread and posts render back to the main thread. render stores this
 * save's friend code in the shared code field, which change checks before it adds or removes a
 * friend. The add, remove and sync actions each end in load with a status message, so the screen
 * is rebuilt from fresh data.
 */
package net.torbetec.toybox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Friend management screen drawn into a host-provided container. */
public final class OfflineFriendsAndroid {
    /**
     * One static single-thread executor serves every instance, so background reads run one at a
     * time in submission order.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    /**
     * Background results are posted through this handler because the host's clear, text and button
     * calls must run on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    final Activity activity;
    private final Host host;
    /**
     * Stays empty until render reads the save's code from the social context.
     */
    String code = "";

    private OfflineFriendsAndroid(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    private void button(String label, Runnable action) {
        host.button(label, action);
    }

    /**
     * The target is normalized before the own-code check, so "abcd-efg hij" becomes "ABCDEFGHIJ".
     * The raw target is still what gets sent with the friend command.
     */
    final void change(String op, String target) {
        if (code.equals(target.replace(" ", "").replace("-", "").toUpperCase(Locale.ROOT))) {
            load("This is your own save's friend code. Share it with another player.");
            return;
        }
        try {
            OfflineCloudAndroid.social(activity, command("friend").put("op", op).put("target", target),
                    response -> load(response.optString("publicStatus", "Friend update is pending")));
        } catch (Exception e) {
            load("Could not update friends");
        }
    }

    /**
     * Converts the checked exception from put into an unchecked one, so callers can chain further
     * puts inline.
     */
    static JSONObject command(String action) {
        try { return new JSONObject().put("action", action); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * An empty status shows no message line after the reload.
     */
    final void load(String status) {
        OfflineCloudAndroid.social(activity, command("status"), response -> loadAccount(status, response.optBoolean("loggedIn")));
    }

    final void loadAccount(String status, boolean loggedIn) {
        // When the host is inactive, nothing is cleared or loaded.
        if (!host.active()) return;
        host.clear();
        text("Loading friends...");
        WORK.execute(() -> {
            // This default holds only the login flag, so render still runs and shows the login
            // state if both reads fail.
            JSONObject response = new JSONObject(Collections.singletonMap("loggedIn", loggedIn));
            try {
                response = new JSONObject(OfflineBackend.cloudLocal(activity, command("socialContext").toString())).put("loggedIn", loggedIn);
                response.put("cache", OfflineSocialCache.read(activity.getFilesDir()));
            } catch (Exception e) {
                // A failure keeps the login state and whatever context was read before it.
            }
            // The lambda below needs an effectively final copy of the reassigned response.
            JSONObject result = response;
            main.post(() -> render(result, status));
        });
    }

    final void render(JSONObject result, String status) {
        // The screen may have closed while the background read ran.
        if (!host.active() || activity.isFinishing()) return;
        host.clear();
        code = result.optString("code");
        boolean loggedIn = result.optBoolean("loggedIn");
        if (loggedIn) text("Friend code: " + (code.isEmpty() ? "Open a save first" : code));
        if (!status.isEmpty()) text(status);
        text(loggedIn ? "Friends appear in the game's native friends list and first in support selections. Sync after adding a friend, then reopen the native list." : "Log in through Forge Menu → Discord Login and sync this save to share your friend code. Cached support players remain available offline.");
        // A logged-out user sees only the explanation, with no buttons and no friend list.
        if (!loggedIn) return;
        if (!code.isEmpty()) button("Copy friend code", () -> { ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Forge friend code", code)); Toast.makeText(activity, "Friend code copied", Toast.LENGTH_SHORT).show(); });
        button("Add friend", () -> { EditText text = new EditText(activity); text.setSingleLine(true); text.setHint("10-character friend code"); new AlertDialog.Builder(activity).setTitle("Add friend").setView(text).setNegativeButton("Cancel", null).setPositiveButton("Add", (d, w) -> change("add", text.getText().toString())).show(); });
        // If the manual check returns a prompt, no sync is sent and the user is told to pick a
        // save. Otherwise a public command marked manual is sent.
        button("Sync friends", () -> { text("Syncing..."); OfflineCloudAndroid.social(activity, command("manual"), manual -> { if (manual.has("prompt")) { load("Choose which save to use in Forge Menu → Discord Login, then sync friends."); return; } try { OfflineCloudAndroid.social(activity, command("public").put("manual", true), response -> load(response.optString("publicStatus", "Sync is pending"))); } catch (Exception e) { load("Could not sync friends"); } }); });
        try {
            JSONObject cache = result.optJSONObject("cache");
            JSONObject friends = cache == null ? null : cache.optJSONObject("friends");
            JSONObject friendProfiles = cache == null ? null : cache.optJSONObject("friendProfiles");
            // Friend lists and profiles are keyed by this save's code, so an empty code finds no
            // list and shows "No friends added yet."
            JSONArray friendCodes = friends == null ? null : friends.optJSONArray(code);
            JSONArray profiles = friendProfiles == null ? null : friendProfiles.optJSONArray(code);
            if (friendCodes == null || friendCodes.length() == 0) { text("No friends added yet."); return; }
            for (int i = 0; i < friendCodes.length(); i++) {
                String friendCode = friendCodes.getString(i), label = friendCode;
                // Every matching profile overwrites the label, so the last match wins. A profile
                // {code "X", displayName "Sam"} gives "Sam - X", and a missing displayName falls
                // back to the code.
                if (profiles != null) for (int j = 0; j < profiles.length(); j++) { JSONObject profile = profiles.getJSONObject(j); if (friendCode.equals(profile.optString("code"))) label = (profile.optString("displayName", friendCode)) + " - " + friendCode; }
                // Fixed display name for one known friend code.
                if ("HQCLCKJ5FN".equals(friendCode)) label = "Alex Sample - " + friendCode;
                String title = label;
                // Confirming removal passes the exact cached code to change.
                button(label, () -> new AlertDialog.Builder(activity).setTitle(title).setMessage("Remove this friend from this save's list?").setNegativeButton("Keep", null).setPositiveButton("Remove", (d, w) -> change("remove", friendCode)).show());
            }
        } catch (Exception e) { text("The cached friend list is unavailable. Try Sync friends when online."); }
    }

    public static void show(Activity activity, Host host) { new OfflineFriendsAndroid(activity, host).load(""); }

    final void text(String line) {
        host.text(line);
    }

    public interface Host {
        boolean active();
        void button(String label, Runnable action);
        void clear();
        void text(String line);
    }
}
