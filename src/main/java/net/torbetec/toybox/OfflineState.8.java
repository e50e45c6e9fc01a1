package net.torbetec.toybox;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every mutating method works on a deep copy of state, then validates, writes and only then
 * assigns it back, so an exception before that point leaves state unchanged.
 */
public final class OfflineState {
  JSONObject state;

  public JSONObject questClear(JSONObject request) throws IOException, NoSuchAlgorithmException, ParseException,
      JSONException {
    return questClear(request, null);
  }

  public JSONObject questClear(JSONObject request, JSONObject content) throws IOException, NoSuchAlgorithmException,
      ParseException, JSONException {
    // Only the first questStatus row is used; it describes the single active run.
    JSONObject status = state.getJSONObject("tables").getJSONArray("questStatus").getJSONObject(0);
    long questId = status.getLong("questId");
    int level = status.getInt("level");
    long eventId = status.optLong("eventId");
    // optLong yields 0 when eventId is absent, so a non-event quest matches a request with no
    // eventId.
    if (eventId != request.optLong("eventId")) {
      throw new IOException("Event clear association mismatch");
    }
    if (questId != request.getLong("questId") || level != request.getInt("level")) {
      throw new IOException("Unsupported diagnostic quest clear");
    }
    // Identifies one run, e.g. questId 1001, level 3, startTime 5000 gives "1001:3:5000".
    String clearKey = new StringBuilder(String.valueOf(questId)).append(":").append(level).append(":")
        .append(status.getLong("startTime")).toString();
    // A repeated clear of the same run only replays the stored response.
    if (clearKey.equals(state.optString("offlineLastClear"))) {
      return questClearResponse();
    }
    JSONObject next = copyObject(state);
    JSONObject tables = next.getJSONObject("tables");
    JSONObject nextStatus = tables.getJSONArray("questStatus").getJSONObject(0);
    JSONArray stages = tables.getJSONArray("stageStatus");
    JSONArray stageIds = request.getJSONArray("stageIds");
    Set<Long> knownStages = new HashSet<>();
    for (int index = 0; index < stages.length(); index++) {
      knownStages.add(stages.getJSONObject(index).getLong("stageId"));
    }
    // The first test rejects duplicate saved stageIds, and the second requires the request to name
    // as many stages as are saved.
    if (knownStages.size() != stageIds.length() || stages.length() != stageIds.length()) {
      throw new IOException("Incomplete stage set");
    }
    for (int index = 0; index < stageIds.length(); index++) {
      if (!knownStages.contains(stageIds.getLong(index))) {
        throw new IOException("Missing required stage");
      }
    }
    JSONObject route = request.optJSONObject("completionRoute");
    Set<Long> routeStages = new HashSet<>();
    if (route != null) {
      JSONArray requiredStages = route.getJSONArray("requiredStages");
      // A route needs at least one stage, and the run must currently stand on its terminal stage.
      if (requiredStages.length() == 0 || nextStatus.getLong("stageId") != route.getLong("terminalStageId")) {
        throw new IOException("Quest exit not reached");
      }
      for (int index = 0; index < requiredStages.length(); index++) {
        // Set.add returns false on a repeat, so each route stage must be saved and listed once.
        if (!knownStages.contains(requiredStages.getLong(index)) || !routeStages.add(requiredStages.getLong(index))) {
          throw new IOException("Invalid quest completion route");
        }
      }
      // The route must end on the terminal stage.
      if (requiredStages.getLong(requiredStages.length() - 1) != route.getLong("terminalStageId")) {
        throw new IOException("Invalid quest exit");
      }
    }
    // Every stage must belong to this quest run; without a route all of them must be cleared,
    // with a route only the stages on it.
    for (int index = 0; index < stages.length(); index++) {
      JSONObject stage = stages.getJSONObject(index);
      // Every saved stage must belong to the same quest, level and event as the run.
      if (stage.getLong("questId") != questId
          || (stage.getInt("level") != level || stage.optLong("eventId") != eventId)) {
        throw new IOException("Quest stages incomplete");
      }
      if (!stage.getBoolean("clear")) {
        if (route == null) {
          throw new IOException("Quest stages incomplete");
        }
        if (routeStages.contains(stage.getLong("stageId"))) {
          throw new IOException("Quest stages incomplete");
        }
      }
    }
    // Without a bossStages list, the request's own stageId and encounters form a single boss
    // entry.
    JSONArray bossStages = request.optJSONArray("bossStages");
    if (bossStages == null) {
      bossStages = new JSONArray()
          .put(new JSONObject().put("stageId", request.getLong("stageId"))
              .put("bossEncountStatus", request.getJSONArray("bossEncountStatus")));
    }
    boolean partial = false;
    long initialHpTotal = 0L;
    long remainingHpTotal = 0L;
    int turns = 0;
    int bestRank = 0;
    for (int bossIndex = 0; bossIndex < bossStages.length(); bossIndex++) {
      JSONObject bossRequest = bossStages.getJSONObject(bossIndex);
      JSONObject bossStage = null;
      // Saved stageIds are unique after the check above, so at most one stage matches.
      for (int index = 0; index < stages.length(); index++) {
        if (stages.getJSONObject(index).getLong("stageId") == bossRequest.getLong("stageId")) {
          bossStage = stages.getJSONObject(index);
        }
      }
      if (bossStage == null) {
        throw new IOException("Missing boss stage");
      }
      // With a route, a boss is skipped only when it is off the route and still uncleared.
      if (route == null || (routeStages.contains(bossStage.getLong("stageId")) || bossStage.getBoolean("clear"))) {
        JSONArray savedEncounters = bossStage.getJSONArray("bossEncountStatus");
        JSONArray requestedEncounters = bossRequest.getJSONArray("bossEncountStatus");
        // Encounters are compared by position, so both lists must have the same length and order.
        if (savedEncounters.length() != requestedEncounters.length()) {
          throw new IOException("Incomplete boss encounters");
        }
        for (int encounterIndex = 0; encounterIndex < savedEncounters.length(); encounterIndex++) {
          JSONObject saved = savedEncounters.getJSONObject(encounterIndex);
          JSONObject requested = requestedEncounters.getJSONObject(encounterIndex);
          JSONArray savedEnemies = saved.getJSONArray("enemyStatus");
          JSONArray requestedEnemies = requested.getJSONArray("enemyStatus");
          // Each saved encounter must be rewarded, against the same party, with the same number of
          // enemies.
          if (!saved.getBoolean("isRewarded") || (saved.getInt("enemyPartyId")
              != requested.getInt("enemyPartyId") || savedEnemies.length() != requestedEnemies.length())) {
            throw new IOException("Boss not defeated");
          }
          // Surviving enemies are accepted only when the encounter ended another way.
          boolean survivorsAllowed = OfflineRankings.countdownFinished(request, content, saved)
              || OfflineRankings.defeatedParty(next, request, content, saved);
          for (int enemyIndex = 0; enemyIndex < requestedEnemies.length(); enemyIndex++) {
            JSONObject requestedEnemy = requestedEnemies.getJSONObject(enemyIndex);
            boolean matched = false;
            for (int savedIndex = 0; savedIndex < savedEnemies.length(); savedIndex++) {
              JSONObject savedEnemy = savedEnemies.getJSONObject(savedIndex);
              // An enemy matches on index, base id and level, and a living enemy matches only when
              // survivorsAllowed.
              if (savedEnemy.getInt("enemyIndex") == requestedEnemy.getInt("enemyIndex")
                  && savedEnemy.getInt("enemyBaseId") == requestedEnemy.getInt("enemyBaseId")
                  && savedEnemy.getInt("level") == requestedEnemy.getInt("level")
                  && (savedEnemy.getInt("hp") == 0
                  || savedEnemy.getInt("hp") > 0 && survivorsAllowed)) {
                partial |= savedEnemy.getInt("hp") > 0;
                // Initial HP comes from the request's initialHp, or its hp when initialHp is
                // absent, clamped at 0. addExact throws ArithmeticException instead of wrapping on
                // overflow.
                initialHpTotal = Math.addExact(initialHpTotal,
                    Math.max(0L,
                        requestedEnemy.optLong("initialHp", requestedEnemy.optLong("hp"))));
                remainingHpTotal = Math.addExact(remainingHpTotal, Math.max(0L, savedEnemy.getLong("hp")));
                matched = true;
              }
            }
            if (!matched) {
              throw new IOException("Enemy still alive or missing");
            }
          }
          // Turns add up over all encounters, while the rank keeps the highest value.
          turns += saved.getInt("turnCount");
          bestRank = Math.max(bestRank, saved.getInt("battleWinRank"));
        }
      }
    }
    JSONObject clearRequest = request;
    // scoringParty goes on a copy, so the caller's request object is not changed.
    if (content != null && content.optJSONObject("rankingContent") != null
        && content.getJSONObject("rankingContent").getJSONObject("events").has(Long.toString(eventId))) {
      clearRequest = new JSONObject(request.toString())
          .put("scoringParty", OfflineRankings.scoringParty(next, eventId));
    }
    JSONObject result = tables.getJSONArray("questResult").getJSONObject(0);
    result.put("questId", questId).put("level", level).put("eventId", eventId).put("readState", 0);
    String[] zeroKeys = {"gold", "friendPoint", "supporterUserId", "firstClearRewardGroupId", "seasonPoint",
        "seasonPointItemId", "seasonPointBoostRatio", "eventSeasonPoint", "eventSeasonPointItemId",
        "eventSeasonPointBoostRatio"};
    // These bounds must stay equal to the lengths of the key arrays.
    for (int index = 0; index < 10; index++) {
      result.put(zeroKeys[index], 0);
    }
    String[] listKeys = {"questRewardGroupIds", "eventQuestRewardGroupIds", "eventDropBonus",
        "rankingHighScoreRewardGroupIds", "rankingNeighborScore"};
    for (int index = 0; index < 5; index++) {
      result.put(listKeys[index], new JSONArray());
    }
    JSONObject params = new JSONObject()
        .put("userTotalExp", tables.getJSONArray("info").getJSONObject(0).getLong("totalExp"))
        .put("bonusMission", new JSONArray("[0,0,0]"));
    // afterParams is a separate object, so later changes to one do not show in the other.
    result.put("beforeParams", params).put("afterParams", new JSONObject(params.toString()));
    if (partial) {
      // An unfinished boss only records ranking damage and recovery, not a quest clear.
      JSONObject rankingRequest = new JSONObject(clearRequest.toString()).put("rankingIncomplete", true);
      // Scaled by 100000 and capped at 99999, so an unfinished boss never reads as full damage.
      // For example, initial 2000 and remaining 500 give 1500 * 100000 / 2000 = 75000. An initial
      // total of 0 gives 0.
      rankingRequest.put("rankingDamageRatio",
          initialHpTotal > 0L
              ? Math.max(0L, Math.min(99999L, (initialHpTotal - remainingHpTotal) * 100000L / initialHpTotal))
              : 0L);
      // Without an active run, the run key falls back to "legacy:" plus the clear key.
      String runKey = next.getJSONObject("forge").optString("activeQuestRun", "legacy:" + clearKey);
      OfflineRankings.clear(next, rankingRequest, content, runKey);
      OfflineProgression.recover(next, clearRequest, content, "quest:hp-recovery:" + runKey,
          clearRequest.optJSONObject("nativeMaxHp"), clearRequest.optJSONObject("nativeMaxMp"));
      // Type 4 marks the run as finished, and questContinue refuses that type.
      nextStatus.put("type", 4);
      // Storing the clear key makes a repeated clear of this run return the stored response.
      next.put("offlineLastClear", clearKey).put("revision", revision() + 1L);
      validate(tables);
      write(next);
      state = next;
      return questClearResponse();
    }
    JSONArray progressRows = tables.getJSONArray("questProgress");
    JSONObject progress = null;
    // Progress is keyed by questLevelId and level, and a new row is appended when none exists.
    for (int index = 0; index < progressRows.length(); index++) {
      if (progressRows.getJSONObject(index).getLong("questLevelId") == clearRequest.getLong("questLevelId")
          && progressRows.getJSONObject(index).getInt("level") == level) {
        progress = progressRows.getJSONObject(index);
      }
    }
    if (progress == null) {
      progress = new JSONObject().put("userId", nextStatus.get("userId"))
          .put("questLevelId", clearRequest.getLong("questLevelId")).put("level", level).put("playCount", 0)
          .put("clearCount", 0).put("playCountOfDay", 0).put("bonusMission", new JSONArray("[0,0,0]"));
      progressRows.put(progress);
    }
    progress.put("playCount", progress.getInt("playCount") + 1)
        .put("clearCount", progress.getInt("clearCount") + 1)
        .put("playCountOfDay", progress.getInt("playCountOfDay") + 1)
        .put("lastPlayedAt", System.currentTimeMillis() / 1000L).put("readState", 0)
        .put("clearRank", bestTurns(progress.optInt("clearRank"), bestRank))
        .put("bossClearRank", bestTurns(progress.optInt("bossClearRank"), bestRank))
        .put("bossClearTurn", bestTurns(progress.optInt("bossClearTurn"), turns))
        .put("clearTurn", bestTurns(progress.optInt("clearTurn"), turns));
    // Every reward step receives the same runKey.
    if (content != null) {
      String runKey = next.getJSONObject("forge").optString("activeQuestRun", "legacy:" + clearKey);
      countClear(next, clearRequest, content, runKey, System.currentTimeMillis() / 1000L);
      OfflineQuestRewards.apply(next, clearRequest, progress, result, content);
      OfflineDrops.apply(next, clearRequest, result, content, runKey,
          OfflineQuestBoosts.multiplier(clearRequest, "items"),
          OfflineQuestBoosts.multiplier(clearRequest, "event"));
      OfflineProgression.clear(next, clearRequest, content, runKey,
          OfflineQuestBoosts.multiplier(clearRequest, "exp"),
          OfflineQuestBoosts.multiplier(clearRequest, "shia"));
      if (content.has("progressionPolicy")) {
        OfflineProgression.storyProgress(next, content.getJSONObject("progressionPolicy"));
      }
      OfflineRankings.clear(next, clearRequest, content, runKey);
      String firstClearKey = "quest:first:" + clearRequest.getLong("questLevelId");
      // The first-clear reward is granted once per questLevelId. A group of 0 grants an empty list
      // but is still recorded. getLong throws when the level is missing from firstClear.
      if (!OfflineRewards.has(next, firstClearKey)) {
        long firstClearGroup = content.getJSONObject("firstClear")
            .getLong(Long.toString(clearRequest.getLong("questLevelId")));
        JSONArray firstClearRewards = firstClearGroup == 0L ? new JSONArray()
            : content.getJSONObject("groups").getJSONArray(Long.toString(firstClearGroup));
        OfflineRewards.grant(next, firstClearKey, "quest", clearRequest.getLong("questLevelId"), firstClearRewards,
            content);
        result.put("firstClearRewardGroupId", firstClearGroup);
      }
      OfflineQuestRewards.storyScene(next, clearRequest.getLong("questLevelId"), content, result);
      OfflineCathedral.reward(next, clearRequest, result, content);
      if (content.has("wouContent")) {
        new OfflineWarRuntime(content.getJSONObject("wouContent"))
            .questSpawn(next, clearRequest, runKey, content.getJSONObject("rankingContent"),
                System.currentTimeMillis() / 1000L);
      }
    }
    // An eventId of 0 means no event, so no event progress is counted.
    if (eventId != 0L) {
      JSONArray eventRows = tables.getJSONArray("eventProgress");
      JSONObject eventProgress = null;
      for (int index = 0; index < eventRows.length(); index++) {
        if (eventRows.getJSONObject(index).getLong("eventId") == eventId) {
          eventProgress = eventRows.getJSONObject(index);
        }
      }
      if (eventProgress == null) {
        eventProgress = new JSONObject().put("userId", nextStatus.get("userId")).put("eventId", eventId)
            .put("playCount", 0).put("readState", 0);
        eventRows.put(eventProgress);
      }
      eventProgress.put("playCount", eventProgress.optInt("playCount") + 1)
          .put("lastPlayedAt", System.currentTimeMillis() / 1000L);
    }
    if (content != null) {
      OfflineProgression.finish(next, clearRequest, content,
          next.getJSONObject("forge").optString("activeQuestRun", "legacy:" + clearKey));
    }
    OfflineCathedralHealth.finish(next);
    // When towerStatus returns true, the floor is recorded and the recovery flag is set.
    if (towerStatus(next, clearRequest, 2)) {
      OfflineCathedral.recordFloor(next, clearRequest);
      next.getJSONObject("forge").put("towerClearRecoveryV1", true);
    }
    nextStatus.put("type", 4);
    next.put("offlineLastClear", clearKey).put("revision", revision() + 1L);
    validate(tables);
    write(next);
    state = next;
    return questClearResponse();
  }

  public JSONObject questContinue(JSONObject content) throws IOException, JSONException {
    JSONObject forge = state.getJSONObject("forge");
    JSONObject status = state.getJSONObject("tables").getJSONArray("questStatus").getJSONObject(0);
    // A continue needs a started run that is not finished (type 4) and has a run key.
    if (status.optLong("questId") == 0L || status.optInt("type") == 4 || !forge.has("activeQuestRun")) {
      throw new IOException("No active quest to continue");
    }
    JSONObject definition = activeQuestDefinition();
    if (definition == null) {
      throw new IOException("Missing continue quest definition");
    }
    // Continues are blocked only when the mode is locked and the quest is eligible.
    if (OfflineForge.locked(forge.getJSONObject("settings").getString("rpgMode"))
        && OfflineForge.eligible(definition, content)) {
      throw new IOException("Continues are disabled on this difficulty");
    }
    int continueCount = status.getInt("continueCount");
    if (continueCount < 0) {
      throw new IOException("Invalid continue count");
    }
    // The key includes the current count, e.g. run "r1" at count 0 gives "quest:continue:r1:0".
    // The count is not raised here, so a repeat with the same count returns code 0 without
    // charging again.
    String spendKey = "quest:continue:" + forge.getString("activeQuestRun") + ":" + continueCount;
    // Each continue of a run is paid only once.
    if (!OfflineRewards.has(state, spendKey)) {
      JSONArray costs = content.getJSONObject("forgeConfig").getJSONArray("continueCosts");
      // A count past the end of the cost table is rejected.
      if (continueCount >= costs.length()) {
        throw new IOException("All three continues have been used in this quest");
      }
      long cost = costs.getLong(continueCount);
      if (cost <= 0L) {
        throw new IOException("Invalid original continue cost");
      }
      JSONObject next = copyObject(state);
      OfflineRewards.spend(next, spendKey, "questContinue", status.getLong("questId"),
          new JSONArray().put(new JSONObject().put("type", 3).put("id", 205000006).put("amount", cost)));
      next.put("revision", revision() + 1L);
      validate(next.getJSONObject("tables"));
      write(next);
      state = next;
    }
    return new JSONObject().put("code", 0);
  }

  public JSONArray questParticipants() throws JSONException {
    JSONArray participants = state.optJSONArray("offlineQuestParticipants");
    // A copy is returned, so callers cannot change state. The result is an empty array when none
    // are stored.
    return participants == null ? new JSONArray() : new JSONArray(participants.toString());
  }

  public JSONArray questRecoveryCandidates() throws JSONException {
    JSONArray candidates = questParticipants();
    JSONObject definition = activeQuestDefinition();
    // Bench candidates are added only for a non-tower quest in rpg mode.
    if (definition != null && definition.optLong("towerEventQuestId") == 0L && OfflineSaveModes.rpg(state)) {
      JSONArray benchCandidates = OfflineBenchRecovery.candidates(state);
      for (int index = 0; index < benchCandidates.length(); index++) {
        candidates.put(benchCandidates.getLong(index));
      }
      return candidates;
    }
    return candidates;
  }

  public JSONObject questRetire(JSONObject request) throws IOException, NoSuchAlgorithmException, ParseException,
      JSONException {
    return questRetire(request, null, null);
  }

  public JSONObject questRetire(JSONObject request, JSONObject nativeMaxHp, JSONObject content) throws IOException,
      NoSuchAlgorithmException, ParseException, JSONException {
    return questRetire(request, nativeMaxHp, null, content);
  }

  public JSONObject questRetire(JSONObject request, JSONObject nativeMaxHp, JSONObject nativeMaxMp,
      JSONObject content) throws IOException, NoSuchAlgorithmException, ParseException, JSONException {
    // Rejects requests without the retire flag.
    request.getBoolean("isUserRetire");
    // With no active quest nothing is written, and the current data is returned.
    if (state.getJSONObject("tables").getJSONArray("questStatus").getJSONObject(0).optLong("questId") == 0L) {
      return pull();
    }
    JSONObject next = copyObject(state);
    JSONObject status = next.getJSONObject("tables").getJSONArray("questStatus").getJSONObject(0);
    // This record is taken from status before the reset below zeroes it.
    next.getJSONObject("forge")
        .put("lastRetiredQuest",
            new JSONObject().put("questId", status.getLong("questId")).put("level", status.getInt("level"))
                .put("at", System.currentTimeMillis() / 1000L)
                .put("isUserRetire", request.getBoolean("isUserRetire")));
    JSONObject definition = activeQuestDefinition();
    // HP recovery runs only when content, a quest definition and native max HP are all present.
    if (content != null && definition != null && nativeMaxHp != null) {
      OfflineProgression.recover(next, definition, content,
          "quest:retire-hp:" + next.getJSONObject("forge").optString("activeQuestRun"), nativeMaxHp, nativeMaxMp);
    }
    OfflineCathedralHealth.finish(next);
    // Type 0 and zeroed ids mark that no quest is active.
    status.put("type", 0).put("questId", 0).put("eventId", 0).put("stageId", 0).put("startTime", 0);
    next.remove("activeQuestDefinition");
    // The last clear key is dropped so that a later run is not treated as a replay of this one.
    next.remove("offlineLastClear");
    next.getJSONObject("forge").remove("activeQuestRun");
    next.put("revision", revision() + 1L);
    validate(next.getJSONObject("tables"));
    write(next);
    state = next;
    return pull();
  }
}
