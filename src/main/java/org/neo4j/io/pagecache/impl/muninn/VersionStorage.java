/*
 * Defines what the page cursor asks of a version storage on multi-versioned files: a page snapshot
 * before a transaction's first write to a page, and a visible snapshot when the head is not
 * visible.
 */
package org.neo4j.io.pagecache.impl.muninn;

import org.neo4j.io.pagecache.context.VersionContext;
import org.neo4j.io.pagecache.tracing.PinEvent;

/**
 * Keeps the older versions of the pages of a multi-versioned file. The page cursor asks it for a snapshot before a
 * versioned write and for the visible snapshot when a reader cannot see the page's head.
 */
public interface VersionStorage {
    /** Storage of a file that keeps no older versions: writes keep no snapshot and reads see the head. */
    VersionStorage EMPTY_STORAGE = new VersionStorage() {
        @Override
        public VersionStorageAccessor accessor() {
            return VersionStorageAccessor.EMPTY_ACCESSOR;
        }

        @Override
        public long createPageSnapshot(
                MuninnPageCursor pageCursor, VersionContext versionContext, long chainHeadVersion, PinEvent pinEvent) {
            // Returns a reference of 0. The cursor never calls this storage, because it treats a
            // file over EMPTY_STORAGE as unversioned.
            return 0;
        }

        @Override
        public void loadReadSnapshot(MuninnPageCursor pageCursor, VersionContext versionContext, PinEvent pinEvent) {}
    };

    VersionStorageAccessor accessor();

    /** Returns the reference of the kept copy of the cursor's page, for the page's new header. */
    long createPageSnapshot(
            MuninnPageCursor pageCursor, VersionContext versionContext, long chainHeadVersion, PinEvent pinEvent);

    /** Remaps the cursor onto the newest snapshot of its page that the context can see. */
    void loadReadSnapshot(MuninnPageCursor pageCursor, VersionContext versionContext, PinEvent pinEvent);
}
