/*
 * Tests the version storage behind a multi-versioned page cache. Each test builds a
 * VersionStorageFixture over a temporary directory and sometimes maps a store file on it. Writes
 * and reads go through CursorContexts that stand for committing transactions and readers. The
 * tests move the fixture's shared cleanupHorizon to decide which old versions and regions the
 * collector may free. The static helpers put or get one long at offset 0 of a page, onDisk reads
 * the raw storage file, and await polls a condition until a deadline.
 */
package org.neo4j.io.pagecache.impl.muninn;

import static com.neo4j.configuration.EnterpriseEditionInternalSettings.version_storage_collector_interval;
import static com.neo4j.configuration.EnterpriseEditionInternalSettings.version_storage_debug_mode;
import static com.neo4j.configuration.EnterpriseEditionInternalSettings.version_storage_region_size;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.neo4j.io.pagecache.PagedFile.PF_SHARED_READ_LOCK;
import static org.neo4j.io.pagecache.PagedFile.PF_SHARED_WRITE_LOCK;
import static org.neo4j.io.pagecache.context.CursorContext.NULL_CONTEXT;
import static org.neo4j.io.pagecache.impl.muninn.VersionStorageFixture.reader;
import static org.neo4j.io.pagecache.impl.muninn.VersionStorageFixture.writer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.configuration.Config;
import org.neo4j.io.pagecache.IOController;
import org.neo4j.io.pagecache.PagedFile;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;
import org.neo4j.io.pagecache.tracing.version.RegionCollectionEvent;
import org.neo4j.io.pagecache.tracing.version.RegionSwitchEvent;
import org.neo4j.io.pagecache.tracing.version.VersionStorageTracer;
import org.neo4j.logging.LogProvider;

class PageFileStorageTest {
    /**
     * Page size the tests assume for the page cache; regionsOf, onDisk and the size checks are all
     * counted in it.
     */
    private static final int PAGE = 8192;

    @TempDir
    Path directory;

    @Test
    void readersSeeThePageAsTheirTransactionLeftIt() throws Exception {
        // The default fixture has 64 cache pages and the default region size, and the store is
        // mapped with the version storage.
        try (var fixture = new VersionStorageFixture(directory); var store = fixture.map("store", true)) {
            // Transaction 5 writes 55 and transaction 7 then overwrites it with 77 while readers
            // down to 5 are still active, so the state tx 5 left must stay readable.
            write(store, 0, writer(5, 5), 55);
            write(store, 0, writer(7, 5), 77);
            write(store, 1, writer(7, 5), 71);

            // A reader sees the page as its last visible transaction left it: reader(7, 7) has 7
            // marked invisible and so gets 55, not 77; page 1 was first written by 7, so reader(5)
            // gets the zeroed page.
            assertEquals(55, read(store, 0, reader(5)));
            assertEquals(77, read(store, 0, reader(7)));
            assertEquals(55, read(store, 0, reader(7, 7)));
            assertEquals(0, read(store, 1, reader(5)));
            // A write by tx 6 after tx 7 has written the page is rejected, and the check at the
            // end shows the failed write left 77 in place.
            var outOfOrder = assertThrows(IllegalStateException.class, () -> write(store, 0, writer(6, 5), 66));
            assertTrue(outOfOrder.getMessage().startsWith("Out of order page mutations"));
            assertEquals(77, read(store, 0, reader(7)));
        }
    }

    @Test
    void readerWhoseSnapshotWasCollectedGetsCursorException() throws Exception {
        // Regions of 3 pages keep the region handling small enough for the collector to free whole
        // regions after a few writes.
        try (var fixture = new VersionStorageFixture(directory, 64, regionsOf(3));
                var store = fixture.map("store", true)) {
            // The loop writes tx 5, 7 and 9 with values 5, 7 and 9, each with its horizon two
            // below, so each write keeps the page as the previous transaction left it.
            for (long tx = 5; tx <= 9; tx += 2) {
                write(store, 0, writer(tx, tx - 2), tx);
            }
            // With the horizon at 10, every version kept so far is past all readers, so
            // markAndTruncate may drop it.
            fixture.cleanupHorizon.set(10);
            fixture.storage.getCollector().markAndTruncate();
            // Tx 11 and 13 run with horizon 9, so the page as tx 9 left it (value 9) is saved
            // again and reader(9) can still read it.
            write(store, 0, writer(11, 9), 11);
            write(store, 0, writer(13, 9), 13);
            assertEquals(9, read(store, 0, reader(9)));

            // Moving the horizon to 14 puts even those snapshots past all readers; after
            // collection, reader(9) gets its failure from the IOException that read raises.
            fixture.cleanupHorizon.set(14);
            fixture.storage.getCollector().markAndTruncate();
            var lost = assertThrows(IOException.class, () -> read(store, 0, reader(9)));
            assertTrue(lost.getMessage().startsWith("Requested snapshot for page with id 5 not found"));
        }
    }

    @Test
    void storageFileIsDeletedOnCloseUnlessInDebugMode() throws Exception {
        // Each mode uses its own subdirectory, because createDirectory fails on a directory that
        // exists and each storage needs its own file.
        for (boolean debug : new boolean[] {false, true}) {
            var fixture = new VersionStorageFixture(
                    Files.createDirectory(directory.resolve("debug" + debug)),
                    64,
                    Config.defaults().with(version_storage_debug_mode, debug));
            var storage = fixture.storage;
            // The storage file has no size until the first area is allocated.
            assertEquals(0, storage.size());
            long reference = storage.accessor().allocate(1, Long.BYTES);
            try (var writer = storage.accessor().writer(reference, 1)) {
                writer.putLong(42);
            }
            // A single 8-byte area grows the file by a whole region: the default region is 1024
            // pages, 1024 * 8192 = 8,388,608 bytes.
            assertEquals(1024L * PAGE, storage.size());
            Path file = storage.getStoragePath();
            long pageId = storage.getRegionalPageFile().referenceToPageId(reference);

            // Shutdown and then fixture.close, which closes the storage again, must both go
            // through, and afterwards the file is kept only in debug mode.
            storage.shutdown();
            fixture.close();
            assertTrue(storage.isClosed());
            assertEquals(debug, Files.exists(file));
            if (debug) {
                // In debug mode the kept file still holds the 42 at the page the reference points
                // to.
                assertEquals(42, onDisk(file, pageId));
            }
        }
    }

    @Test
    void pagesAreHandedOutRegionByRegion() throws Exception {
        // No store file is mapped; pages are taken straight from the regional page file.
        try (var fixture = new VersionStorageFixture(directory, 64, regionsOf(3))) {
            var file = fixture.storage.getRegionalPageFile();
            long[] pageIds = new long[4];
            long reference = 0;
            for (int i = 0; i < pageIds.length; i++) {
                // Allocations 5 to 8 fill two 3-page regions and each reference maps to a page id
                // and back.
                reference = file.allocatePage(5 + i);
                pageIds[i] = file.referenceToPageId(reference);
                assertEquals(reference, file.pageIdToReference(pageIds[i]));
            }
            // Pages 0 and 3, the first page of each 3-page region, are not handed out, so the ids
            // run 1, 2, 4, 5.
            assertArrayEquals(new long[] {1, 2, 4, 5}, pageIds);
            try (var regions = file.regionCursor()) {
                assertTrue(regions.next());
                // The closed first region reports 7, the argument of the allocation that moved on
                // to the next region; the current region reports Long.MAX_VALUE.
                assertEquals(7, regions.get());
                assertTrue(regions.next());
                assertEquals(Long.MAX_VALUE, regions.get());
                assertFalse(regions.next());
            }
            // Flipping one bit of the sequence part of a reference makes it name a different
            // sequence for the same page, and referenceToPageId must reject it.
            long otherSequence = reference ^ (1L << RegionalPageFile.SEQUENCE_SHIFT);
            assertThrows(IllegalStateException.class, () -> file.referenceToPageId(otherSequence));
        }
    }

    @Test
    void scheduledCollectorFreesOldRegionsAndCutsTheFreeTail() throws Exception {
        var collections = new AtomicInteger();
        // The tracer only counts beginRegionCollection calls, so the test can see when scheduled
        // collection runs.
        var tracer = new VersionStorageTracer() {
            @Override
            public RegionSwitchEvent regionSwitch() {
                return RegionSwitchEvent.NULL;
            }

            @Override
            public RegionCollectionEvent beginRegionCollection() {
                collections.incrementAndGet();
                return RegionCollectionEvent.NULL;
            }

            @Override
            public FileFlushEvent beginFileFlush() {
                return FileFlushEvent.NULL;
            }

            @Override
            public void allowPageFlush(long pageRef, boolean allowed) {}
        };
        try (var fixture = new VersionStorageFixture(directory)) {
            // A second storage with a collector interval of 1 and 3-page regions is built in its
            // own directory, apart from the fixture's storage and its 60-second default interval.
            var storage = new PageFileStorage(fixture.pageCache, IOController.DISABLED, fixture.scheduler,
                    LogProvider.systemLogProvider(), fixture.dependencies, tracer,
                    regionsOf(3).with(version_storage_collector_interval, 1L),
                    Files.createDirectory(directory.resolve("collected")));
            storage.init();
            var file = storage.getRegionalPageFile();
            for (long boundary = 5; boundary <= 10; boundary++) {
                // Boundaries 5 to 10 fill pages 1, 2, 4, 5, 7 and 8.
                file.allocatePage(boundary); // regions 0 and 1 close at 7 and 9, region 2 is current
            }
            // Regions 0 and 1 closed at 7 and 9, both at or below horizon 10, so the collector
            // frees them, and the next allocation reuses region 0 at page id 1.
            fixture.cleanupHorizon.set(10);
            await(() -> file.freeRegions().size() == 2);
            assertEquals(1, file.referenceToPageId(file.allocatePage(11)));

            // Allocation 11 closed region 2 at 11, so horizon 12 frees it; regions 1 and 2 then
            // form the free tail, which is cut off, leaving one 3-page region of 3 * 8192 bytes.
            fixture.cleanupHorizon.set(12);
            await(() -> file.freeRegions().isEmpty());
            assertEquals(3 * PAGE, storage.size());
            assertEquals(1, file.allocatedRegions());

            file.allocatePage(13);
            file.allocatePage(13);
            int seen = collections.get();
            // The test waits for one more collection run after this point, so the job is still
            // running before close.
            await(() -> collections.get() > seen);
            storage.close();
            int afterClose = collections.get();
            // The wait of 1.5 s is longer than the 1-second interval, so an unchanged count shows
            // close stopped the recurring job.
            Thread.sleep(1500);
            assertEquals(afterClose, collections.get());
        }
    }

    @Test
    void versionPagesReadersStillNeedAreHeldBackFromEvictionOnceUnlessInDebugMode() throws Exception {
        for (boolean debug : new boolean[] {false, true}) {
            // A cache of only 4 pages has to evict pages once the store has more than 4 pages
            // written.
            try (var fixture = new VersionStorageFixture(
                            Files.createDirectory(directory.resolve("debug" + debug)),
                            4,
                            Config.defaults().with(version_storage_debug_mode, debug));
                    var store = fixture.map("store", false)) {
                var accessor = fixture.storage.accessor();
                // The area for 3 is at or below the horizon of 5 set below, so no reader still
                // needs it; the area for 8 is above it and readers may still need it.
                long old = accessor.allocate(3, Long.BYTES);
                long recent = accessor.allocate(8, Long.BYTES);
                try (var writer = accessor.writer(old, 3)) {
                    writer.putLong(33);
                }
                try (var writer = accessor.writer(recent, 8)) {
                    writer.putLong(88);
                }
                fixture.cleanupHorizon.set(5);
                var file = fixture.storage.getRegionalPageFile();
                Path path = fixture.storage.getStoragePath();
                // Writing 8 store pages through the 4-page cache forces the version pages out.
                for (int page = 0; page < 8; page++) {
                    write(store, page, NULL_CONTEXT, page);
                    // By the fourth write, the old area has been flushed to disk; the recent one
                    // has been held back, unless debug mode lets it be flushed.
                    if (page == 3) {
                        assertEquals(33, onDisk(path, file.referenceToPageId(old)));
                        assertEquals(debug ? 88 : 0, onDisk(path, file.referenceToPageId(recent)));
                    }
                }

                // The hold-back lasts once only: by the end the recent area is on disk too, and it
                // still reads back as 88.
                assertEquals(88, onDisk(path, file.referenceToPageId(recent)));
                try (var reader = accessor.reader(recent)) {
                    assertEquals(88, reader.getLong());
                }
            }
        }
    }

    @Test
    void accessorCarvesAreasOutOfPages() throws Exception {
        try (var fixture = new VersionStorageFixture(directory)) {
            var accessor = fixture.storage.accessor();
            var file = fixture.storage.getRegionalPageFile();
            // A page keeps 16 bytes for itself, so an area can take at most 8192 - 16 = 8176
            // bytes.
            int max = accessor.maxAreaSize();
            assertEquals(PAGE - 16, max);
            // Areas with the same first argument share a page: the 50-byte area starts right after
            // the 100-byte one.
            long first = accessor.allocate(1, 100);
            long second = accessor.allocate(1, 50);
            assertEquals(first + 100, second);
            // A new first argument starts a new page, and a full-size area no longer fits after 10
            // bytes, so it goes to page 3.
            long later = accessor.allocate(2, 10);
            long whole = accessor.allocate(2, max);
            assertEquals(1, file.referenceToPageId(second));
            assertEquals(2, file.referenceToPageId(later));
            assertEquals(3, file.referenceToPageId(whole));
            // An area of size 0, or of one byte more than the maximum, is rejected.
            assertThrows(IllegalArgumentException.class, () -> accessor.allocate(2, 0));
            assertThrows(IllegalArgumentException.class, () -> accessor.allocate(2, max + 1));

            try (var writer = accessor.writer(second, 1)) {
                writer.putLong(7);
            }
            try (var reader = accessor.reader(second)) {
                // The reader starts at offset 100, just past the first area, where the long
                // written through the writer is read back.
                assertEquals(100, reader.getOffset());
                assertEquals(7, reader.getLong());
            }
            // referenceLocation and fullReference convert a reference there and back; 0 maps to 0.
            assertEquals(second, accessor.fullReference(accessor.referenceLocation(second)));
            assertEquals(0, accessor.fullReference(0));
        }
    }

    static Config regionsOf(long pages) {
        // The region size is given in bytes, so regionsOf(3) sets 3 * 8192 = 24576.
        return Config.defaults().with(version_storage_region_size, pages * PAGE);
    }

    static void write(PagedFile file, long pageId, CursorContext context, long value) throws IOException {
        // The context decides which transaction's write this is; next must pin the page, and the
        // long goes to offset 0.
        try (var cursor = file.io(pageId, PF_SHARED_WRITE_LOCK, context)) {
            assertTrue(cursor.next());
            cursor.putLong(0, value);
        }
    }

    static long read(PagedFile file, long pageId, CursorContext context) throws IOException {
        // This is an optimistic read: the long is read again for as long as shouldRetry reports a
        // concurrent change.
        try (var cursor = file.io(pageId, PF_SHARED_READ_LOCK, context)) {
            assertTrue(cursor.next());
            long value;
            do {
                value = cursor.getLong(0);
            } while (cursor.shouldRetry());
            // A failure recorded on the cursor during the read, such as a collected snapshot, is
            // thrown here as an IOException.
            cursor.checkAndClearCursorException();
            return value;
        }
    }

    /** The first payload long of a multi-versioned page as the file holds it, 0 past its end. */
    private static long onDisk(Path file, long pageId) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        // The offset skips the 16 bytes at the start of each page; for page 1 it is 8192 + 16 =
        // 8208.
        int position = (int) pageId * PAGE + 16;
        return position + Long.BYTES > bytes.length
                ? 0
                : ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getLong(position);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is polled every 20 ms, and the test fails with "condition not reached"
        // after 20 seconds.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "condition not reached");
            Thread.sleep(20);
        }
    }
}
