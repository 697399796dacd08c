/*
 * Receives cursor tracing callbacks, here only a page's copy into version storage; NULL discards
 * them.
 */
package org.neo4j.io.pagecache.tracing.cursor;

public interface PageCursorTracer {
    PageCursorTracer NULL = (pageRef, version) -> {};

    /** A store page was copied into the version storage before a write by the given version. */
    void pageCopied(long pageRef, long version);
}
