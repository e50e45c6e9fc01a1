/*
 * Restores part of HP and MP, once per quest, to living characters that sat out an offline quest,
 * and records it as a reward. apply checks mode, eligibility and an existing reward for the quest,
 * reads the tier's bench percentages, computes capped targets for each id from candidates and
 * passes them to OfflineProgression.restoreHealth before granting.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineBenchRecovery {
  private OfflineBenchRecovery() {
  }

  static void apply(JSONObject save, JSONObject state, JSONObject config, String classicQuestId) throws IOException, NoSuchAlgorithmException, JSONException {
    String rpgMode = save.getJSONObject("forge").getJSONObject("settings").getString("rpgMode");
    if (!OfflineSaveModes.rpg(save) || state.optLong("towerEventQuestId") != 0L || state.optBoolean("rankingIncomplete") || !OfflineProgression.autoRecoveryEligible(state, config) || !save.has("offlineQuestParticipants")) {
      return;
    }
    // The key holds the quest id, so a second call for the same quest finds the reward and returns
    // before touching any character.
    String fingerprint = "quest:bench:" + classicQuestId;
    if (OfflineRewards.has(save, fingerprint)) {
      return;
    }
    JSONObject tier = config.getJSONObject("forgeConfig").getJSONObject("tiers").getJSONObject(rpgMode);
    int hpPercent = tier.getInt("benchHp");
    int mpPercent = tier.getInt("benchMp");
    // A percentage outside 0 to 20 stops the recovery with an exception rather than being clamped.
    if (hpPercent < 0 || hpPercent > 20 || mpPercent < 0 || mpPercent > 20) {
      throw new IOException("Invalid bench recovery policy");
    }
    JSONObject nativeMaxHp = state.optJSONObject("nativeMaxHp");
    JSONObject nativeMaxMp = state.optJSONObject("nativeMaxMp");
    if (nativeMaxHp == null || nativeMaxMp == null) {
      return;
    }
    JSONArray restored = candidates(save);
    JSONArray characters = new JSONArray();
    JSONObject hp = new JSONObject();
    JSONObject mp = new JSONObject();
    for (int i = 0; i < restored.length(); i++) {
      long pcId = restored.getLong(i);
      String key = Long.toString(pcId);
      long hpMax = nativeMaxHp.optLong(key);
      long mpMax = nativeMaxMp.optLong(key);
      // Characters without a positive max in both maps, or with a max beyond int range, get no
      // entry in hp, mp or characters.
      if (hpMax <= 0L || mpMax <= 0L || hpMax > Integer.MAX_VALUE || mpMax > Integer.MAX_VALUE) {
        continue;
      }
      JSONObject pc = OfflineEconomy.find(save.getJSONObject("tables").getJSONArray("pc"), "pcId", pcId);
      long currentHp = pc.getLong("hp");
      long currentMp = pc.getLong("mp");
      // The truncated percentage of max is added, capped at max, and never lowers a higher value:
      // max 250 at 10 percent turns 100 into 125 and 240 into 250, while 300 stays 300.
      hp.put(key, Math.max(currentHp, Math.min(hpMax, currentHp + hpMax * hpPercent / 100)));
      mp.put(key, Math.max(currentMp, Math.min(mpMax, currentMp + mpMax * mpPercent / 100)));
      characters.put(pcId);
    }
    // The reward stores the array restoreHealth returns, not the candidate list.
    restored = OfflineProgression.restoreHealth(save, characters, hp, mp);
    OfflineRewards.grant(save, fingerprint, "benchRecovery", state.getLong("questLevelId"), new JSONArray(), config)
        .put("characters", restored).put("hpPercent", hpPercent).put("mpPercent", mpPercent);
  }

  /**
   * Ids come out in pc table order; a missing hp counts as zero and excludes the character, and a
   * missing participant array excludes nobody.
   */
  static JSONArray candidates(JSONObject save) throws JSONException {
    JSONArray result = new JSONArray();
    HashSet<Long> participants = new HashSet<>();
    JSONArray values = save.optJSONArray("offlineQuestParticipants");
    for (int i = 0; values != null && i < values.length(); i++) {
      participants.add(values.getLong(i));
    }
    JSONArray tables = save.getJSONObject("tables").getJSONArray("pc");
    for (int i = 0; i < tables.length(); i++) {
      JSONObject row = tables.getJSONObject(i);
      long pcId = row.getLong("pcId");
      if (row.optLong("hp") > 0L && !participants.contains(pcId)) {
        result.put(pcId);
      }
    }
    return result;
  }
}
