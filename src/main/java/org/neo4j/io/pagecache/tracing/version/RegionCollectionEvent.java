/*
 * Traces one collection pass over version storage regions. Each region visited is reported as
 * marked free or still used against the cleanup horizon, and the walk's totals come at its end. A
 * truncate attempt opens its own nested event. The NULL instance ignores every call and hands out
 * FileTruncateEvent.NULL, so callers need no null checks.
 */
package org.neo4j.io.pagecache.tracing.version;

public interface RegionCollectionEvent extends AutoCloseable {
    RegionCollectionEvent NULL = new RegionCollectionEvent() {
        @Override
        public void regionMarkedFree(long region) {}

        @Override
        public void regionStillUsed(long region, long regionMarker, long cleanupHorizon) {}

        @Override
        public void regionsWalkCompleted(long cleanupHorizon, long latestUsedRegion, long regionsVisited, long markedFree) {}

        @Override
        public FileTruncateEvent attemptTruncate() {
            return FileTruncateEvent.NULL;
        }

        @Override
        public void close() {}
    };

    void regionMarkedFree(long region);

    void regionStillUsed(long region, long regionMarker, long cleanupHorizon);

    void regionsWalkCompleted(long cleanupHorizon, long latestUsedRegion, long regionsVisited, long markedFree);

    FileTruncateEvent attemptTruncate();

    @Override
    void close();
}
