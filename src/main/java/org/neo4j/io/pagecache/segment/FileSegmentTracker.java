/*
 * Marks the type that tracks a mapped file's segments, and gives a no-op instance.
 */
package org.neo4j.io.pagecache.segment;

/**
 * Tracks the segments of a mapped file; the page cache passes it through.
 */
public interface FileSegmentTracker {
    FileSegmentTracker EMPTY_FILE_TRACKER = new FileSegmentTracker() {};
}
