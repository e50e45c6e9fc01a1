/*
 * Scores the guild war competition deterministically: each random draw is seeded from a hash of
 * the run key, the event id and a tag, so a run reproduces the same numbers. finals scores each
 * guild from its members and then reshapes the contest by adjusting at most one guild. standings
 * later scales those final scores by event progress and ranks the guilds. member supplies the
 * per-bot score used here and by the boards, and promotedLeague maps a final place to the next
 * league.
 */
package net.torbetec.toybox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineWarCompetition {
    private OfflineWarCompetition() {}

    /**
     * Scales each member of the guild by one factor toward target, clamped so the guild moves at
     * most 20% from its natural score. For example, natural 1000 and target 1300 give a ratio of
     * 1.3, which is clamped to 1.2, for a total of 1200. A guild whose natural score is 0 or below
     * keeps factor 1.
     */
    private static void adjust(JSONObject guild, double target) throws JSONException {
        double natural = guild.getDouble("naturalScore");
        final double factor = natural <= 0 ? 1 : Math.max(0.80, Math.min(1.20, target / natural));
        double total = 0;
        final JSONArray members = guild.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            final JSONObject member = members.getJSONObject(i);
            final double score = member.getDouble("naturalScore") * factor;
            member.put("finalScore", score);
            total += score;
        }
        guild.put("finalScore", total).put("scale", factor);
    }

    /**
     * Builds the competition record by validating input, scoring every member, and then applying
     * at most one adjustment. It needs a positive base and at least two guilds. A guild id or bot
     * key seen twice throws IOException.
     */
    public static JSONObject finals(String runKey, long eventId, long base, JSONArray natural,
            long playerGuild, JSONObject config) throws IOException, JSONException {
        if (base <= 0 || natural.length() < 2) {
            throw new IOException("Invalid WoU competition");
        }
        final JSONArray guilds = new JSONArray();
        final Set guildIds = new HashSet();
        final Set botKeys = new HashSet();
        for (int i = 0; i < natural.length(); i++) {
            final JSONObject source = natural.getJSONObject(i);
            final long guildId = source.getLong("guildId");
            if (!guildIds.add(guildId)) {
                throw new IOException("Duplicate WoU guild");
            }
            final JSONArray members = new JSONArray();
            final JSONArray sourceMembers = source.getJSONArray("members");
            double sum = 0;
            for (int j = 0; j < sourceMembers.length(); j++) {
                final JSONObject sourceMember = sourceMembers.getJSONObject(j);
                final String key = sourceMember.getString("key");
                if (!botKeys.add(key)) {
                    throw new IOException("Bot in two WoU guilds");
                }
                final double score = member(runKey, eventId, key, base,
                        source.getDouble("factor"), sourceMember.getDouble("roleFactor"));
                members.put(new JSONObject().put("key", key).put("naturalScore", score)
                        .put("finalScore", score));
                sum += score;
            }
            guilds.put(new JSONObject().put("guildId", guildId).put("name", source.getString("name"))
                    .put("naturalScore", sum).put("finalScore", sum).put("members", members));
        }
        JSONObject player = null;
        JSONObject bestRival = null;
        // bestRival is the highest-scoring guild other than the player's; on equal scores the
        // first one found is kept.
        for (int i = 0; i < guilds.length(); i++) {
            final JSONObject guild = guilds.getJSONObject(i);
            if (guild.getLong("guildId") == playerGuild) {
                player = guild;
            } else if (bestRival == null
                    || guild.getDouble("finalScore") > bestRival.getDouble("finalScore")) {
                bestRival = guild;
            }
        }
        final JSONObject adjustment = new JSONObject();
        if (player != null) {
            // Rank is 1 plus the number of guilds strictly ahead, so guilds tied with the player
            // do not push its rank down.
            int rank = 1;
            for (int i = 0; i < guilds.length(); i++) {
                if (guilds.getJSONObject(i).getDouble("finalScore") > player.getDouble("finalScore")) {
                    rank++;
                }
            }
            // When the player is in the top two, the best rival is pulled toward the player's
            // score plus a margin drawn from rivalRange, scaled by parFactor and base. capped
            // records whether the 20% clamp in adjust left the rival more than 0.01 off that
            // request.
            if (rank <= 2 && bestRival != null) {
                final double rangeMin = config.getJSONArray("rivalRange").getDouble(0);
                final double rangeMax = config.getJSONArray("rivalRange").getDouble(1);
                final Random random = new Random(seed(runKey + ":" + eventId + ":rival"));
                final double margin = rangeMin + random.nextDouble() * (rangeMax - rangeMin);
                final double request = player.getDouble("finalScore")
                        + margin * config.getDouble("parFactor") * base;
                adjust(bestRival, request);
                adjustment.put("rivalId", bestRival.getLong("guildId"))
                        .put("requestedScore", request)
                        .put("actualScore", bestRival.getDouble("finalScore"))
                        .put("capped", Math.abs(bestRival.getDouble("finalScore") - request) > 0.01);
            }
        } else {
            // Without a player guild, and only when both guilds named below exist, the second is
            // set to finish close to the first.
            JSONObject reforge = null;
            JSONObject bloodOath = null;
            for (int i = 0; i < guilds.length(); i++) {
                if (guilds.getJSONObject(i).getString("name").equals("REFORGE Collective")) {
                    reforge = guilds.getJSONObject(i);
                }
                if (guilds.getJSONObject(i).getString("name").equals("Knights of the Blood Oath")) {
                    bloodOath = guilds.getJSONObject(i);
                }
            }
            if (reforge != null && bloodOath != null) {
                final Random random = new Random(seed(runKey + ":" + eventId + ":reforge-kob"));
                // nextInt(3) != 0 holds for two of its three values, so the first guild is
                // requested as winner for about two runs in three. The margin lies in 0.02..0.06:
                // a first guild at 10000 with margin 0.04 gives a target of 9600 or 10400, still
                // subject to the clamp in adjust.
                final boolean reforgeRequested = random.nextInt(3) != 0;
                final double margin = 0.02D + random.nextDouble() * 0.04D;
                final double target = reforge.getDouble("finalScore")
                        * (reforgeRequested ? 1D - margin : 1D + margin);
                adjust(bloodOath, target);
                adjustment.put("reforgeRequestedWinner", reforgeRequested);
            }
        }
        return new JSONObject().put("guilds", guilds).put("adjustment", adjustment)
                .put("playerGuildId", playerGuild).put("eventId", eventId).put("runKey", runKey);
    }

    /**
     * Computes one bot's score as base × guild factor × role factor × a seeded draw around 1 with
     * spread 0.07, clamped to 0.85..1.15. For example, base 1000, factor 1.1, roleFactor 0.9 and a
     * draw of 1.2 (clamped to 1.15) give 1138.5.
     */
    public static double member(String runKey, long eventId, String botKey, double base,
            double factor, double roleFactor) {
        final Random random = new Random(seed(runKey + ":" + eventId + ":" + botKey));
        final double gaussian = (0.07D * random.nextGaussian()) + 1D;
        return base * factor * roleFactor * Math.max(0.85, Math.min(1.15, gaussian));
    }

    /**
     * The top two places move up a league and the bottom two move down, staying within leagues
     * 1..6. With count 5, places 1–2 rise, 4–5 fall and 3 stays. Out-of-range input throws
     * IOException.
     */
    public static int promotedLeague(int league, int place, int count) throws IOException {
        if (league < 1 || league > 6 || count < 3 || place < 1 || place > count) {
            throw new IOException("Invalid guild standing");
        }
        if (place <= 2) {
            league = Math.min(6, league + 1);
        } else if (place > count - 2) {
            league = Math.max(1, league - 1);
        }
        return league;
    }

    // 64-bit FNV-1a hash of the text
    static long seed(String text) {
        long seed = -3750763034362895579L;
        for (int i = 0; i < text.length(); i++) {
            // Mixes in each UTF-16 char rather than each byte, and the multiply is left to wrap on
            // overflow.
            seed = (seed ^ text.charAt(i)) * 1099511628211L;
        }
        return seed;
    }

    /**
     * Projects guild standings at a given progress. Each guild is rebuilt from its JSON text, so
     * the ranks and scores put on it do not touch the stored competition. Member final scores are
     * scaled and floored one by one, and the player's guild gets playerBonus added unscaled. For
     * example, member finalScore 1000.7 at progress 0.5 adds 500.
     */
    public static JSONArray standings(JSONObject competition, double progress, long playerBonus)
            throws IOException, JSONException {
        if (!Double.isFinite(progress) || progress < 0 || progress > 1 || playerBonus < 0) {
            throw new IOException("Invalid WoU progress");
        }
        final List guilds = new ArrayList();
        final JSONArray source = competition.getJSONArray("guilds");
        for (int i = 0; i < source.length(); i++) {
            final JSONObject guild = new JSONObject(source.getJSONObject(i).toString());
            final JSONArray members = guild.getJSONArray("members");
            long score = 0;
            for (int j = 0; j < members.length(); j++) {
                final double memberScore = members.getJSONObject(j).getDouble("finalScore");
                score = Math.addExact(score, (long) Math.floor(memberScore * progress));
            }
            if (guild.getLong("guildId") == competition.getLong("playerGuildId")) {
                score = Math.addExact(score, playerBonus);
            }
            guild.put("score", score);
            guilds.add(guild);
        }
        // Sorts the highest score first; ties go to the lower guildId.
        Collections.sort(guilds, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject left, JSONObject right) {
                final int order = Long.compare(right.optLong("score"), left.optLong("score"));
                return order == 0 ? Long.compare(left.optLong("guildId"), right.optLong("guildId"))
                        : order;
            }
        });
        final JSONArray output = new JSONArray();
        int rank = 0;
        while (rank < guilds.size()) {
            final JSONObject guild = (JSONObject) guilds.get(rank);
            rank += 1;
            // promotion marks ranks 1 and 2, and relegation marks the last two ranks.
            output.put(guild.put("rank", rank).put("promotion", rank <= 2)
                    .put("relegation", rank > guilds.size() - 2));
        }
        return output;
    }

}
