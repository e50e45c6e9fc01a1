/*
 * Settles a finished battle in two persisted steps on the owner. The battle acknowledgment is
 * written first with the revision raised by one. The quest is then cleared when plan.won is true
 * or retired otherwise, and a second copy is finished for the war, validated, written with a
 * further revision bump and installed. Only the second write validates the tables.
 */
package net.torbetec.toybox;

import org.json.JSONObject;

class OfflineStateSettlement implements OfflineState.Preparation {
    final OfflineState owner;
    private final OfflineWarRuntime war;
    private final JSONObject plan;
    private final long now;
    private final JSONObject fixture;
    private final JSONObject economy;
    private final JSONObject request;
    private final JSONObject maxima;
    private final JSONObject mp;
    private final JSONObject bots;
    OfflineStateSettlement(OfflineState owner, OfflineWarRuntime war, JSONObject plan, long now,
                           JSONObject fixture, JSONObject economy, JSONObject request,
                           JSONObject maxima, JSONObject mp, JSONObject bots) {
        this.owner = owner;
        this.war = war;
        this.plan = plan;
        this.now = now;
        this.fixture = fixture;
        this.economy = economy;
        this.request = request;
        this.maxima = maxima;
        this.mp = mp;
        this.bots = bots;
    }

    /** Records the battle result, settles the quest, then finishes the war and persists each step. */
    public void run() throws java.io.IOException, java.security.NoSuchAlgorithmException,
            java.text.ParseException, org.json.JSONException {
        JSONObject next = owner.copyPreparation();
        war.battles.acknowledge(next, plan, now);
        next.put("revision", owner.revision() + 1L);
        // The acknowledgment is stored before quest settlement, so if a later step throws, the
        // acknowledged battle is already persisted.
        owner.write(next);
        owner.state = next;
        // won must be present; getBoolean throws if it is missing, after the first write has
        // already happened.
        if (plan.getBoolean("won")) owner.questClear(fixture, economy);
        else owner.questRetire(request, maxima, mp, economy);
        // The copy is taken after the quest settlement, so war.finish works on the settled state.
        JSONObject complete = owner.copyPreparation();
        war.finish(complete, plan, economy, bots, now);
        complete.put("revision", owner.revision() + 1L);
        OfflineState.validate(complete.getJSONObject("tables"));
        owner.write(complete);
        owner.state = complete;
    }
}
