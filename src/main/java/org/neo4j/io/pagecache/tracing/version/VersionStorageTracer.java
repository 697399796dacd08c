/*
 * Opens the tracing events of a version storage: region switches, region collection passes and
 * file flushes, each a closeable event, plus a report of whether a page may be flushed. NULL
 * returns each event type's own NULL instance, so tracing can be turned off without null checks.
 */
package org.neo4j.io.pagecache.tracing.version;

import org.neo4j.io.pagecache.tracing.FileFlushEvent;

public interface VersionStorageTracer {
    VersionStorageTracer NULL = new VersionStorageTracer() {
        @Override
        public RegionSwitchEvent regionSwitch() {
            return RegionSwitchEvent.NULL;
        }

        @Override
        public RegionCollectionEvent beginRegionCollection() {
            return RegionCollectionEvent.NULL;
        }

        @Override
        public FileFlushEvent beginFileFlush() {
            return FileFlushEvent.NULL;
        }

        @Override
        public void allowPageFlush(long pageRef, boolean allowed) {}
    };

    RegionSwitchEvent regionSwitch();

    RegionCollectionEvent beginRegionCollection();

    FileFlushEvent beginFileFlush();

    void allowPageFlush(long pageRef, boolean allowed);
}
