/*
 * Restores missing tutorial rows in a save database held as JSON tables, appending to those arrays
 * in place. apply collects the quest ids whose level-1 definitions have a progress row cleared at
 * level 1. It then appends each validated, eligible policy tutorial that is not yet present.
 * completedBlacksmith adds tutorial rows for system flags set to 1, and raises one flag when
 * related progress exists. Both take the user id from the first info row.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineTutorialRecovery {
  /**
   * Returns the appended ids in policy order, and an empty array when nothing changed. A throw
   * partway through the loop leaves the rows appended for earlier entries in the table.
   */
  static JSONArray apply(JSONObject db, JSONObject policy, JSONObject quests)
      throws IOException, JSONException {
    if (policy.getInt("schema") != 1) throw new IOException("Unsupported tutorial recovery policy");
    JSONObject tables = db.getJSONObject("tables");
    JSONArray tutorials = tables.getJSONArray("tutorial");
    JSONArray quest = tables.getJSONArray("questProgress");
    Set<Long> firstQuests = new HashSet<>();
    Iterator<?> it = quests.keys();
    while (it.hasNext()) {
      JSONObject q = quests.getJSONObject((String) it.next());
      // A definition with no level reads as 0, so it cannot unlock anything.
      if (q.optInt("level") != 1) continue;
      JSONObject progress =
          OfflineEconomy.find(quest, "questLevelId", q.getLong("questLevelId"));
      if (progress != null
          && progress.optInt("clearCount") > 0
          && progress.optInt("level") == 1) {
        firstQuests.add(q.getLong("questId"));
      }
    }

    JSONObject info = tables.getJSONArray("info").getJSONObject(0);
    long userId = info.getLong("userId");
    JSONArray inserted = new JSONArray();
    final JSONArray rows = policy.getJSONArray("tutorials");
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.getJSONObject(i);
      long tutorialId = row.getLong("id");
      long requiredQuest = row.getLong("prerequisiteQuestId");
      // Each entry is validated before any skip, so an invalid entry later in the list aborts the
      // run even if it would not have been inserted.
      if (tutorialId < 100000006L || !row.getString("label").startsWith("tutorial.")) {
        throw new IOException("Invalid tutorial recovery entry");
      }
      if (row.optBoolean("guardedNativeSequence")
          && tutorialId != 100000022L
          && tutorialId != 100000026L) {
        continue;
      }
      // A prerequisite of 0 means the entry needs no quest.
      if (requiredQuest != 0 && !firstQuests.contains(requiredQuest)) continue;
      // Existing rows are left alone, so repeated runs never add a tutorial twice.
      if (OfflineEconomy.find(tutorials, "tutorialId", tutorialId) != null) continue;
      tutorials.put(new JSONObject().put("userId", userId).put("tutorialId", tutorialId));
      inserted.put(tutorialId);
    }
    return inserted;
  }

  /**
   * Returns true when it appended a tutorial row or set the flag, and false otherwise.
   */
  public static boolean completedBlacksmith(JSONObject db) throws JSONException {
    JSONObject tables = db.getJSONObject("tables");
    JSONArray flags = tables.getJSONArray("systemFlag");
    JSONArray tutorial = tables.getJSONArray("tutorial");
    long userId = tables.getJSONArray("info").getJSONObject(0).getLong("userId");
    boolean changed = false;
    for (long[] mapping : new long[][] {
      {91210006L, 100000015L},
      {91210009L, 100000021L},
      {91210024L, 100000038L}
    }) {
      JSONObject flag = OfflineEconomy.find(flags, "systemFlagId", mapping[0]);
      if (flag != null
          && flag.optInt("flagValue") == 1
          && OfflineEconomy.find(tutorial, "tutorialId", mapping[1]) == null) {
        tutorial.put(new JSONObject().put("userId", userId).put("tutorialId", mapping[1]));
        changed = true;
      }
    }
    JSONObject flag = OfflineEconomy.find(flags, "systemFlagId", 91210020L);
    JSONObject quest = OfflineEconomy.find(tables.getJSONArray("questProgress"), "questLevelId", 8120020051L);
    // This parses as archive || (tutorial row && quest && cleared), so an archive result alone is
    // enough.
    boolean hasInvestedBlacksmithState = OfflineSlotPolicy.archive(db)
        || OfflineEconomy.find(tutorial, "tutorialId", 100000031L) != null
            && quest != null
            && quest.optInt("clearCount") > 0;
    if (hasInvestedBlacksmithState && (flag == null || flag.optInt("flagValue") != 1)) {
      if (flag == null) {
        flag = new JSONObject().put("userId", userId).put("systemFlagId", 91210020L);
        flags.put(flag);
      }
      flag.put("flagValue", 1);
      changed = true;
    }
    return changed;
  }
}
