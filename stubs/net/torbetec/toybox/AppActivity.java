// Stand-in for the game's own activity (net.torbetec.toybox.AppActivity). It does the host's part
// and no more: it registers itself with the Cocos2dx helper, calls what the game calls into the
// mod, sends the game's HTTP requests through OfflineConnection, and hands the engine (the
// forge_skill_context stand-in) the characters it loads and the skill selected on its Skill Slots
// screen.
package net.torbetec.toybox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import net.talveren.gamelib.socialkit.SocialKit;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Activity {
    /** The characters (pc rows) of the save the game loaded last. */
    private JSONArray characters = new JSONArray();

    /** Hands the engine the loaded characters with their maximum HP and MP. */
    static native void holdCharacters(long[] pcIds, long[] hp, long[] mp);

    /** Opens the engine's Skill Slots screen on one skill of a character. */
    static native void selectSkill(long pcId, int slot, boolean extra, int level, long skillId);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OfflineLaunch.begin(this);
        if (!isTaskRoot()) {
            OfflineLaunch.duplicate(this);
            return;
        }
        if (!OfflineLaunch.load(this)) return;
        Cocos2dxHelper.init(this);
        SocialKit.initialize(this);
        OfflinePlaytime.attach(this);
        OfflineFrameRate.attach(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SocialKit.onActivityResult(requestCode, resultCode, data);
    }

    /** The game's HTTP call: writes the body, if any, and returns the reply text. */
    public String request(String url, String body) throws IOException {
        URLConnection connection = OfflineConnection.open(new URL(url));
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream input = connection.getInputStream()) {
            String reply = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            if (url.endsWith("/api/user/pull")) loadCharacters(reply);
            return reply;
        }
    }

    /** The game's call when its summon animation ends. */
    public void summonAnimationEnded() {
        OfflineMultiResultScreen.ready();
    }

    /**
     * The game loads the characters of the save that its pull hands it; the engine gives each the
     * maximum HP and MP of its entry in the game's character data (the catalogue characters are
     * granted from; the stand-in adds no level, equipment or skill bonus).
     */
    void loadCharacters(String reply) throws IOException {
        try {
            JSONObject table = new JSONObject(reply).optJSONObject("table");
            JSONObject replace = table == null ? null : table.optJSONObject("replace");
            if (replace == null || !replace.has("pc")) return;
            characters = replace.getJSONArray("pc");
            JSONObject data = OfflineBackend.asset(this, "economy.json").getJSONObject("characters");
            long[] ids = new long[characters.length()], hp = new long[ids.length], mp = new long[ids.length];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = characters.getJSONObject(i).getLong("pcId");
                JSONObject character = data.optJSONObject(Long.toString(ids[i]));
                hp[i] = character == null ? -1 : character.getLong("hp");
                mp[i] = character == null ? -1 : character.getLong("mp");
            }
            OfflineNativeSkill.load();
            holdCharacters(ids, hp, mp);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * The player opens a loaded character's Skill Slots screen and selects one of its skills, at
     * the level and skill definition the loaded save holds (0 for a skill it holds none of).
     */
    public void openSkillSlots(long pcId, int slot, boolean extra) throws JSONException {
        int level = 0;
        long skillId = 0;
        for (int i = 0; i < characters.length(); i++) {
            if (characters.getJSONObject(i).getLong("pcId") != pcId) continue;
            JSONArray skills = characters.getJSONObject(i).getJSONArray("slotSkills");
            for (int k = 0; k < skills.length(); k++) {
                JSONObject skill = skills.getJSONObject(k);
                if (skill.getInt("slot") == slot && skill.getBoolean("isExtraSlot") == extra) {
                    level = skill.getInt("level");
                    skillId = skill.getLong("pcSlotSkillId");
                }
            }
        }
        OfflineNativeSkill.load();
        selectSkill(pcId, slot, extra, level, skillId);
    }

    /** The game's notice web view, shown over the game. */
    public WebView showNotice(String url) {
        WebView view = new WebView(this);
        addContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        OfflineWeb.load(view, url);
        return view;
    }

    /** The game's openURL. */
    public boolean openURL(String url) {
        return OfflineWeb.open(url);
    }

    /** The game opens its scout screen; the engine's hook tells the mod. */
    public void openScouts() {
        OfflineNativeSummons.scoutsOpened();
    }

    /** The game's file loader hands every file it reads to the mod before using it. */
    public byte[] loadFile(String path, byte[] bytes) {
        return OfflineEntryVideo.select(this, path, bytes);
    }

    /** The renderer's call before it draws a frame. */
    public void drawFrame() {
        OfflineFrameRate.beforeFrame();
    }
}
