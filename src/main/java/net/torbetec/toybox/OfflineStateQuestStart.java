/*
 * Carries the arguments for starting a quest run and, when run, applies them to the owner in two
 * stages. owner.questStart runs first; then the battle start is recorded on a copy of owner.state
 * with the revision raised by one. The copy is validated and written, and only then becomes
 * owner.state.
 */
package net.torbetec.toybox;

import org.json.JSONObject;

class OfflineStateQuestStart implements OfflineState.Preparation {
    final OfflineState owner;
    private final JSONObject request;
    private final JSONObject routes;
    private final OfflineWarBattles battles;
    private final String runKey;
    private final JSONObject definition;
    private final long now;
    OfflineStateQuestStart(OfflineState owner, JSONObject request, JSONObject routes,
                           OfflineWarBattles battles, String runKey, JSONObject definition,
                           long now) {
        this.owner = owner;
        this.request = request;
        this.routes = routes;
        this.battles = battles;
        this.runKey = runKey;
        this.definition = definition;
        this.now = now;
    }

    /** Starts the quest, then records the battle start and persists it. */
    public void run() throws java.io.IOException, java.security.NoSuchAlgorithmException,
            java.text.ParseException, org.json.JSONException {
        // questDefinition receives owner.state as it was before questStart runs, because arguments
        // are evaluated before the call.
        owner.questStart(request, routes,
                battles.questDefinition(owner.state, runKey, request, definition));
        // The battle start goes on a copy, so if start, validate or write throws, owner.state
        // keeps the post-questStart state without the battle entry.
        JSONObject next = OfflineState.copyObject(owner.state);
        battles.start(next, runKey, request, now);
        next.put("revision", owner.revision() + 1L);
        OfflineState.validate(next.getJSONObject("tables"));
        owner.write(next);
        owner.state = next;
    }
}
