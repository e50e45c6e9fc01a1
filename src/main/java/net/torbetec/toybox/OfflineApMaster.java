package net.torbetec.toybox;

/**
 * Compiled-in AP master read by OfflineAp: the AP cost of each quest level and the player-rank
 * table. The rows come from the game's quest and rank masters, which are not part of this source
 * tree, so the tables hold no rows yet: with AP costs on, every quest start ends in "Unknown quest
 * AP cost" until they are filled, and every rank has capacity 0.
 */
final class OfflineApMaster {
    private OfflineApMaster() {}

    /** questLevelIds, sorted ascending: OfflineAp.cost looks them up with Arrays.binarySearch. */
    static final long[] QUESTS = {};
    /** AP cost of QUESTS[i]; same length as QUESTS. */
    static final int[] COSTS = {};
    /** Player-rank EXP thresholds, ascending and starting at 0: rank i begins at EXP[i]. */
    static final int[] EXP = {0};
    /** AP maximum of rank i; at least as long as EXP. */
    static final int[] CAPACITY = {0};
}
