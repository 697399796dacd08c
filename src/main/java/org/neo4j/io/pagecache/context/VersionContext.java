/*
 * Describes, for one cursor, which transaction ids it may see and which id its writes stamp into a
 * page. The page cursor asks initializedForWrite and committingTransactionId when it decides
 * whether a write needs a snapshot. EMPTY reports every transaction closed and none invisible, and
 * never asks for a snapshot.
 */
package org.neo4j.io.pagecache.context;

/**
 * The transaction view of a cursor: what it may see, and the version its writes carry.
 */
public interface VersionContext {
    /** Sees everything and writes no versions. */
    VersionContext EMPTY = new VersionContext() {
        @Override
        public long committingTransactionId() {
            return 0;
        }

        @Override
        public long oldestVisibilityHorizon() {
            return 0;
        }

        @Override
        public long highestGapFree() {
            // Long.MAX_VALUE as both the gap-free and the closed bound, together with an empty
            // not-visible list, leaves no transaction id outside the view.
            return Long.MAX_VALUE;
        }

        @Override
        public long highestClosed() {
            return Long.MAX_VALUE;
        }

        @Override
        public long[] notVisibleTransactionIds() {
            return new long[0];
        }

        @Override
        public boolean initializedForWrite() {
            return false;
        }

        @Override
        public void markHeadInvisible() {}
    };

    long committingTransactionId();

    /** Lowest version that an active reader may still need. */
    long oldestVisibilityHorizon();

    /** Highest transaction id at and below which every transaction is closed. */
    long highestGapFree();

    long highestClosed();

    /** Transactions at or below {@link #highestClosed()} that are not visible. */
    long[] notVisibleTransactionIds();

    boolean initializedForWrite();

    void markHeadInvisible();
}
