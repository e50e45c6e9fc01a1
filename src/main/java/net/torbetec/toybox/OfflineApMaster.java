package net.torbetec.toybox;

/**
 * Compiled-in AP master read by OfflineAp: the AP cost of each quest level and the player-rank
 * table. The game's own quest and rank masters are not part of this source tree, so these are
 * small stand-in rows: one cost per quest level of the shipped quest data (quest-definitions.json)
 * and a short rank table. A quest level missing here ends in "Unknown quest AP cost" while AP costs
 * are on.
 */
final class OfflineApMaster {
    private OfflineApMaster() {}

    /** questLevelIds, sorted ascending: OfflineAp.cost looks them up with Arrays.binarySearch. */
    static final long[] QUESTS = {1001001001L, 2001001001L, 3001001001L};
    /** AP cost of QUESTS[i]; same length as QUESTS. */
    static final int[] COSTS = {5, 5, 5};
    /** Player-rank EXP thresholds, ascending and starting at 0: rank i begins at EXP[i]. */
    static final int[] EXP = {0, 100, 300, 700, 1500};
    /** AP maximum of rank i; at least as long as EXP. */
    static final int[] CAPACITY = {20, 22, 24, 26, 30};
}
