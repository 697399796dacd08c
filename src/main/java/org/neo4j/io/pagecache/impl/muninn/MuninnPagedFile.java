/*
 * Backs one mapped file with a positional file channel and keeps its table of cached pages, which
 * the page cache changes under its own monitor. The cache calls read and write to move whole pages
 * between the channel and frames. truncate, flushAndForce and close turn back to the cache to drop
 * or flush the file's frames. The last page id is tracked apart from the channel size, so a write
 * cursor can extend the file before any byte is written.
 */
package org.neo4j.io.pagecache.impl.muninn;

import static org.neo4j.io.pagecache.impl.muninn.MuninnPageCache.UNSAFE;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.pagecache.PageCacheOpenOptions;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.PagedFile;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;
import org.neo4j.io.pagecache.tracing.version.FileTruncateEvent;
import sun.misc.Unsafe;

/**
 * A file mapped into a {@link MuninnPageCache}. A multi-versioned file keeps a header of {@link #HEADER_SIZE} bytes
 * at the start of every page: the page's version, then the reference of its next older snapshot.
 */
final class MuninnPagedFile implements PagedFile {
    static final int HEADER_SIZE = 2 * Long.BYTES;

    final MuninnPageCache pageCache;
    final int pageSize;
    final int headerSize;
    final EvictionBouncer evictionBouncer;
    final VersionStorage versionStorage;
    /** Cached pages by page id, to frame; guarded by the page cache's monitor. */
    final Map<Long, Integer> frames = new HashMap<>();
    private final Path path;
    private final FileChannel channel;
    private final boolean deleteOnClose;
    private final AtomicLong lastPageId;
    private boolean closed;

    MuninnPagedFile(MuninnPageCache pageCache, Path path, int pageSize, ImmutableSet<OpenOption> openOptions,
            EvictionBouncer evictionBouncer, VersionStorage versionStorage) throws IOException {
        this.pageCache = pageCache;
        this.path = path;
        this.pageSize = pageSize;
        // Only a multi-versioned file gets the 16-byte header; any other file uses the whole page
        // as payload.
        this.headerSize = openOptions.contains(PageCacheOpenOptions.MULTI_VERSIONED) ? HEADER_SIZE : 0;
        this.evictionBouncer = evictionBouncer;
        this.versionStorage = versionStorage;
        this.deleteOnClose = openOptions.contains(StandardOpenOption.DELETE_ON_CLOSE);
        // Only CREATE and TRUNCATE_EXISTING reach the channel; close handles DELETE_ON_CLOSE
        // itself.
        var channelOptions = EnumSet.of(StandardOpenOption.READ, StandardOpenOption.WRITE);
        for (var option : EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            if (openOptions.contains(option)) {
                channelOptions.add(option);
            }
        }
        this.channel = FileChannel.open(path, channelOptions);
        // Rounds the size up to whole pages: 0 bytes gives -1, meaning no pages, and 8193 bytes
        // gives (8193 + 8191) / 8192 - 1 = 1.
        this.lastPageId = new AtomicLong((channel.size() + pageSize - 1) / pageSize - 1);
    }

    @Override
    public PageCursor io(long pageId, int pfFlags, CursorContext context) {
        return new MuninnPageCursor(this, pageId, pfFlags, context);
    }

    @Override
    public int payloadSize() {
        return pageSize - headerSize;
    }

    @Override
    public long fileSize() {
        return (getLastPageId() + 1) * pageSize;
    }

    @Override
    public long getLastPageId() {
        return lastPageId.get();
    }

    @Override
    public void increaseLastPageIdTo(long newLastPageId) {
        // Taking the max means this call only ever raises the last page id, even with concurrent
        // writers.
        lastPageId.accumulateAndGet(newLastPageId, Math::max);
    }

    @Override
    public void truncate(long pagesToKeep, FileTruncateEvent truncateEvent) throws IOException {
        // Cached pages are dropped first and unwritten, so no later flush or eviction writes them
        // back. Keeping 3 pages leaves 24576 bytes and a last page id of 2.
        pageCache.dropPages(this, pagesToKeep);
        channel.truncate(pagesToKeep * pageSize);
        lastPageId.set(pagesToKeep - 1);
    }

    @Override
    public void flushAndForce(FileFlushEvent flushEvent, AsyncBlockAccessor blockAccessor) throws IOException {
        Long[] pageIds;
        synchronized (pageCache) {
            // The ids are copied under the cache's monitor, then each page is pinned on its own. A
            // page evicted in the meantime is skipped, and a page being flushed cannot be evicted.
            pageIds = frames.keySet().toArray(new Long[0]);
        }
        for (long pageId : pageIds) {
            int frame = pageCache.pinIfCached(this, pageId);
            if (frame >= 0) {
                try {
                    pageCache.flush(this, frame);
                } finally {
                    pageCache.unpin(frame);
                }
            }
        }
        channel.force(false);
    }

    @Override
    public Path path() {
        return path;
    }

    @Override
    public void close() {
        synchronized (pageCache) {
            if (closed) {
                return;
            }
            closed = true;
        }
        // Pages are dropped without being written back, so dirty data not flushed before close
        // does not reach the file.
        pageCache.dropPages(this, 0);
        pageCache.unmapped(this);
        try {
            channel.close();
            if (deleteOnClose) {
                Files.deleteIfExists(path);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads the page into the frame; the part past the end of the file reads as zeros. */
    void read(long pageId, long address) throws IOException {
        byte[] page = new byte[pageSize];
        var buffer = ByteBuffer.wrap(page);
        long position = pageId * pageSize;
        // The loop stops when the buffer is full or when read returns -1 at end of file. Whatever
        // is left unread keeps the new array's zeros.
        while (buffer.hasRemaining() && channel.read(buffer, position + buffer.position()) >= 0) {
            // read until the page is full or the file ends
        }
        UNSAFE.copyMemory(page, Unsafe.ARRAY_BYTE_BASE_OFFSET, null, address, pageSize);
    }

    void write(long pageId, long address) throws IOException {
        byte[] page = new byte[pageSize];
        // Copies the frame to a heap array first, then loops until every byte is written, because
        // one positional write may write fewer bytes.
        UNSAFE.copyMemory(null, address, page, Unsafe.ARRAY_BYTE_BASE_OFFSET, pageSize);
        var buffer = ByteBuffer.wrap(page);
        long position = pageId * pageSize;
        while (buffer.hasRemaining()) {
            channel.write(buffer, position + buffer.position());
        }
    }
}
