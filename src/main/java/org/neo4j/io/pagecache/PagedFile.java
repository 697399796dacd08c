/*
 * Declares a file mapped into a page cache. io opens a cursor at a page with read or write flags
 * and a cursor context carrying a version view. The remaining methods report or change the file's
 * size, flush it and unmap it.
 */
package org.neo4j.io.pagecache;

import java.io.IOException;
import java.nio.file.Path;

import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;
import org.neo4j.io.pagecache.tracing.version.FileTruncateEvent;

/**
 * A file mapped into a {@link PageCache}.
 */
public interface PagedFile extends AutoCloseable {
    /** Optimistic read: the cursor's reads are checked with {@link PageCursor#shouldRetry()}. */
    int PF_SHARED_READ_LOCK = 1;

    /** Write: the cursor grows the file when it moves past its last page. */
    int PF_SHARED_WRITE_LOCK = 1 << 1;

    /**
     * pageId is where the first next() lands. pfFlags takes PF_SHARED_READ_LOCK or
     * PF_SHARED_WRITE_LOCK.
     */
    PageCursor io(long pageId, int pfFlags, CursorContext context) throws IOException;

    /** Bytes of a page that cursors address, the page size less any page header. */
    int payloadSize();

    long fileSize() throws IOException;

    long getLastPageId() throws IOException;

    void increaseLastPageIdTo(long newLastPageId);

    /** Keeps the first {@code pagesToKeep} pages and drops the rest, cached or written. */
    void truncate(long pagesToKeep, FileTruncateEvent truncateEvent) throws IOException;

    void flushAndForce(FileFlushEvent flushEvent, AsyncBlockAccessor blockAccessor) throws IOException;

    Path path();

    /** Unmaps the file without flushing it. */
    @Override
    void close();
}
