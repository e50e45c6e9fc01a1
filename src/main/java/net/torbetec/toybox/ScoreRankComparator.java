/*
 * Orders board rows by score, highest first; equal scores fall back to finalBotRank, lower first.
 */
package net.torbetec.toybox;

import java.util.Comparator;

import org.json.JSONObject;

final class ScoreRankComparator implements Comparator<JSONObject> {
    @Override public int compare(JSONObject a, JSONObject b) { int value=Long.compare(b.optLong("score"),a.optLong("score")); return value==0?Integer.compare(a.optInt("finalBotRank"),b.optInt("finalBotRank")):value; }
}
