package net.torbetec.toybox;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Beginner lesson quest state. */
public final class OfflineBeginnerLessons {
  static boolean isLesson(long id, int level) {
    // Only level 1 quests with ids in this fixed inclusive range count as lessons.
    return level == 1 && id >= 8014061001L && id <= 8014061007L;
  }

  static JSONObject lesson(JSONObject lessons, JSONObject request)
      throws JSONException {
    long id = request.optLong("questId");
    // A missing level counts as 1. getJSONObject throws if lessons has no entry for the id.
    return isLesson(id, request.optInt("level", 1))
        ? lessons.getJSONObject(Long.toString(id)) : null;
  }

  static JSONObject selection(JSONObject state, JSONObject request)
      throws JSONException {
    JSONObject setting =
        state.getJSONArray("questSetting").getJSONObject(0);
    // The request is used only if it names a questId; otherwise the first questSetting entry is
    // used.
    return request == null || !request.has("questId")
        ? setting : request;
  }

  static JSONObject offer(JSONObject state, JSONObject request,
      JSONObject lessons) throws JSONException {
    JSONObject data = lesson(lessons, selection(state, request));
    // Returns null for quests that are not lessons.
    return data == null ? null : new JSONObject().put("code", 0)
        .put("table", new JSONObject().put("replace",
            new JSONObject().put("guest", new JSONArray()
                .put(guest(state, data)))));
  }

  static JSONObject guest(JSONObject state, JSONObject data)
      throws JSONException {
    return OfflineState.copyObject(data.getJSONObject("support"))
        .put("userId",
            state.getJSONArray("info").getJSONObject(0).getLong("userId"));
  }

  static void prepare(JSONObject state, JSONObject data)
      throws IOException, JSONException {
    JSONObject guest = guest(state, data);
    JSONObject setting =
        state.getJSONArray("questSetting").getJSONObject(0);
    long userId = guest.getLong("guestUserId");
    long pcId = guest.getJSONArray("pc").getJSONObject(0).getLong("pcId");
    // The supporter slot is always 1.
    setting.put("supporterUserId", userId).put("supporterPcId", pcId)
        .put("supporterPcSlotId", 1);
    JSONArray all = state.getJSONArray("guest");
    // Iterating backwards keeps the indices valid while removing. Earlier guests with the same
    // guestUserId are dropped before the new one is appended.
    for (int i = all.length() - 1; i >= 0; --i) {
      if (all.getJSONObject(i).optLong("guestUserId") == userId) {
        all.remove(i);
      }
    }
    all.put(guest);
    OfflineGuestUpdates.prepareSupport(state);
  }
}
