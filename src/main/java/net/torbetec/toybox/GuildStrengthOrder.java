/*
 * Orders guild JSON objects strongest first by OfflineWarRuns.strength, breaking ties by ascending
 * guildId so roster picks the same opponents when strengths are equal.
 */
package net.torbetec.toybox;

import java.util.Comparator;

import org.json.JSONObject;

class GuildStrengthOrder implements Comparator<JSONObject> {
    final OfflineWarRuns runs;

    GuildStrengthOrder(OfflineWarRuns owner) { runs = owner; }
    @Override
    public int compare(JSONObject left, JSONObject right) {
        int score = Double.compare(OfflineWarRuns.strength(right), OfflineWarRuns.strength(left));
        return score == 0 ? Long.compare(left.optLong("guildId"), right.optLong("guildId")) : score;
    }
}
