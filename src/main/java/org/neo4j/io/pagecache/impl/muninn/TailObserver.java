/*
 * Holds the result of the latest walk. updateTailInfo records the highest used region and raises
 * the unused-tail flag, and reset returns both to their start values.
 */
package org.neo4j.io.pagecache.impl.muninn;

/**
 * What the last walk of the regions saw: the highest region still in use (-1 when none), and whether a walk has
 * reported since the last reset, so that the tail above that region may be cut.
 */
final class TailObserver {
    private long highestUsedRegion = -1;
    private boolean unusedTail;

    void updateTailInfo(long highestUsedRegion) {
        this.highestUsedRegion = highestUsedRegion;
        this.unusedTail = true;
    }

    boolean unusedTail() {
        return unusedTail;
    }

    long getHighestUsedRegion() {
        return highestUsedRegion;
    }

    void reset() {
        highestUsedRegion = -1;
        unusedTail = false;
    }
}
