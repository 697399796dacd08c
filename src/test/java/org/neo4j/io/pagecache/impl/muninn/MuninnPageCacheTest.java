/*
 * Tests page cache behavior through a version storage fixture. It covers optimistic read cursors
 * that retry after a concurrent write, bounds checks outside a page's payload, and how read and
 * write cursors treat the file's end. It also covers truncation and reopening, and page faults
 * while every page is pinned. Each test maps a store file through the fixture and reads or writes
 * longs with helper methods and cursors opened under reader or writer contexts of given versions.
 */
package org.neo4j.io.pagecache.impl.muninn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.neo4j.io.async.AsyncBlockAccessor.EMPTY_ASYNC_BLOCK_ACCESSOR;
import static org.neo4j.io.pagecache.PagedFile.PF_SHARED_READ_LOCK;
import static org.neo4j.io.pagecache.PagedFile.PF_SHARED_WRITE_LOCK;
import static org.neo4j.io.pagecache.context.CursorContext.NULL_CONTEXT;
import static org.neo4j.io.pagecache.impl.muninn.PageFileStorageTest.read;
import static org.neo4j.io.pagecache.impl.muninn.PageFileStorageTest.write;
import static org.neo4j.io.pagecache.impl.muninn.VersionStorageFixture.reader;
import static org.neo4j.io.pagecache.impl.muninn.VersionStorageFixture.writer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CompletableFuture;

import org.eclipse.collections.api.factory.Sets;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.configuration.Config;
import org.neo4j.io.pagecache.IOController;
import org.neo4j.io.pagecache.segment.FileSegmentTracker;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;
import org.neo4j.io.pagecache.tracing.version.FileTruncateEvent;

class MuninnPageCacheTest {
    @TempDir
    Path directory;

    @Test
    void optimisticReadRetriesAfterAWriteAndThenReadsItsSnapshot() throws Exception {
        try (var fixture = new VersionStorageFixture(directory); var store = fixture.map("store", true)) {
            // Version 7 writes 77 to page 0.
            write(store, 0, writer(7, 7), 77);
            try (var cursor = store.io(0, PF_SHARED_READ_LOCK, reader(7))) {
                assertTrue(cursor.next());
                assertEquals(77, cursor.getLong());
                assertFalse(cursor.shouldRetry());

                // A write at version 9 with horizon 7 overlaps the open read.
                write(store, 0, writer(9, 7), 99);
                assertTrue(cursor.shouldRetry());
                // After the retry the cursor is back at offset 0 and, as a reader at version 7,
                // sees its snapshot 77 rather than 99.
                assertEquals(0, cursor.getOffset());
                assertEquals(77, cursor.getLong());
                assertFalse(cursor.shouldRetry());
                assertEquals(0, cursor.getCurrentPageId());
            }
        }
    }

    @Test
    void readsRacingAWriterRetryUntilTheyAreWhole() throws Exception {
        try (var fixture = new VersionStorageFixture(directory); var store = fixture.map("store", false)) {
            write(store, 0, NULL_CONTEXT, 0);
            // The writer puts the same number at both ends of page 0, 20,000 times, each under its
            // own write lock.
            var writer = CompletableFuture.runAsync(() -> {
                for (long value = 1; value <= 20_000; value++) {
                    try (var cursor = store.io(0, PF_SHARED_WRITE_LOCK, NULL_CONTEXT)) {
                        cursor.next();
                        cursor.putLong(0, value);
                        cursor.putLong(4000, value);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            });
            int torn = 0;
            try (var cursor = store.io(0, PF_SHARED_READ_LOCK, NULL_CONTEXT)) {
                while (!writer.isDone()) {
                    assertTrue(cursor.next(0));
                    long first;
                    long last;
                    // shouldRetry rereads both longs after any overlapping write, so a pair taken
                    // mid-write is never kept.
                    do {
                        first = cursor.getLong(0);
                        last = cursor.getLong(4000);
                    } while (cursor.shouldRetry());
                    // A torn pair has differing halves.
                    torn += first == last ? 0 : 1;
                }
            }
            writer.join();
            assertEquals(0, torn);
        }
    }

    @Test
    void accessOutsideThePayloadTouchesNothingAndRaisesTheBoundsFlag() throws Exception {
        try (var fixture = new VersionStorageFixture(directory);
                var store = fixture.map("store", true);
                var cursor = store.io(0, PF_SHARED_WRITE_LOCK, NULL_CONTEXT)) {
            int payload = store.payloadSize();
            // The payload is the 8192-byte page less 16 bytes.
            assertEquals(8192 - 16, payload);
            assertTrue(cursor.next());
            // An int starting two bytes before the payload's end would overrun it, so nothing is
            // written and the bounds flag is raised; checking clears it.
            cursor.putInt(payload - 2, -1);
            assertTrue(cursor.checkAndClearBoundsFlag());
            assertFalse(cursor.checkAndClearBoundsFlag());
            // The two bytes inside the payload still read 0, so the partial write did not happen.
            assertEquals(0, cursor.getShort(payload - 2));
            assertFalse(cursor.checkAndClearBoundsFlag());
            // A negative offset raises the flag too.
            cursor.getByte(-1);
            assertTrue(cursor.checkAndClearBoundsFlag());
        }
    }

    @Test
    void readCursorsStopAtTheLastPageWhileWriteCursorsGrowTheFile() throws Exception {
        try (var fixture = new VersionStorageFixture(directory)) {
            var store = fixture.map("store", false);
            try (var cursor = store.io(0, PF_SHARED_READ_LOCK, NULL_CONTEXT)) {
                // A read cursor on an empty file has no page to move to.
                assertFalse(cursor.next());
                assertEquals(-1, cursor.getCurrentPageId());
            }
            write(store, 2, NULL_CONTEXT, 2);
            // Starting at page 1, the write cursor passes pages 1 and 2 and then grows the file to
            // page 3, giving 4 × 8192 bytes.
            try (var cursor = store.io(1, PF_SHARED_WRITE_LOCK, NULL_CONTEXT)) {
                assertTrue(cursor.next());
                assertTrue(cursor.next());
                assertTrue(cursor.next());
                assertEquals(3, cursor.getCurrentPageId());
                cursor.putLong(0, 3);
            }
            assertEquals(4 * 8192, store.fileSize());

            // the cut page is dropped unwritten, so the flushed file ends at page 2
            store.truncate(3, FileTruncateEvent.NULL);
            store.flushAndForce(FileFlushEvent.NULL, EMPTY_ASYNC_BLOCK_ACCESSOR);
            store.close();
            store = fixture.map("store", false);
            assertEquals(2, store.getLastPageId());
            assertEquals(2, read(store, 2, NULL_CONTEXT));
            store.close();
            // Mapping another file with 4096-byte pages is refused.
            assertThrows(IllegalArgumentException.class, () -> fixture.pageCache.map(
                    new StoreFile(directory.resolve("other")), 4096, "",
                    Sets.immutable.<OpenOption>of(StandardOpenOption.CREATE), IOController.DISABLED,
                    EvictionBouncer.ALWAYS_ALLOW, VersionStorage.EMPTY_STORAGE, FileSegmentTracker.EMPTY_FILE_TRACKER));
        }
    }

    @Test
    void pageFaultFailsWhileEveryPageIsPinned() throws Exception {
        try (var fixture = new VersionStorageFixture(directory, 2, Config.defaults());
                var store = fixture.map("store", false);
                var first = store.io(0, PF_SHARED_WRITE_LOCK, NULL_CONTEXT);
                var second = store.io(1, PF_SHARED_WRITE_LOCK, NULL_CONTEXT);
                var third = store.io(2, PF_SHARED_WRITE_LOCK, NULL_CONTEXT)) {
            assertTrue(first.next());
            assertTrue(second.next());
            // With pages 0 and 1 pinned by open cursors, faulting page 2 fails.
            var allPinned = assertThrows(IOException.class, third::next);
            assertTrue(allPinned.getMessage().contains("pinned"));
            // Closing one cursor frees a page for the third to fault into.
            first.close();
            assertTrue(third.next());
        }
    }
}
