/*
 * Sorts board rows by score, highest first, ordering ties by ascending userId so equal scores
 * always receive the same ranks.
 */
package net.torbetec.toybox;

import java.util.Comparator;

import org.json.JSONObject;

class PlayerScoreOrder implements Comparator<JSONObject> {
    final OfflineWarRuns runs;

    PlayerScoreOrder(OfflineWarRuns owner) { runs = owner; }
    @Override
    public int compare(JSONObject left, JSONObject right) {
        int score = Long.compare(right.optLong("score"), left.optLong("score"));
        return score == 0 ? Long.compare(left.optLong("userId"), right.optLong("userId")) : score;
    }
}
