/*
 * Demonstrates a page file storage in two ways, using a temporary directory and a MuninnPageCache.
 * First it writes page 0 of a multi-versioned store file twice, each write under its own
 * transaction context, and reads the page back under two reader contexts. Then it records a
 * version for each key through a DetailedVersionMap backed by the storage's accessor, and prints
 * them. The storage must be initialised before any file is mapped with it, and shut down only
 * after the mapped files are closed. The nested try blocks enforce that order.
 */
package org.neo4j.example;

import static org.neo4j.io.pagecache.PagedFile.PF_SHARED_READ_LOCK;
import static org.neo4j.io.pagecache.PagedFile.PF_SHARED_WRITE_LOCK;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.eclipse.collections.api.factory.Sets;
import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.collection.Dependencies;
import org.neo4j.configuration.Config;
import org.neo4j.index.internal.gbptree.DetailedVersionMap;
import org.neo4j.index.internal.gbptree.VersionData;
import org.neo4j.io.pagecache.IOController;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PageCacheOpenOptions;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.PagedFile;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.VersionContext;
import org.neo4j.io.pagecache.impl.muninn.EvictionBouncer;
import org.neo4j.io.pagecache.impl.muninn.MuninnPageCache;
import org.neo4j.io.pagecache.impl.muninn.PageFileStorage;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.impl.muninn.VersionStorage;
import org.neo4j.io.pagecache.segment.FileSegmentTracker;
import org.neo4j.io.pagecache.tracing.version.VersionStorageTracer;
import org.neo4j.kernel.impl.api.TransactionVisibilityProvider;
import org.neo4j.logging.LogProvider;
import org.neo4j.scheduler.JobScheduler;

/**
 * Keeps two versions of a store page and per-key versions of a tree leaf in a version storage, and reads them back.
 */
public final class VersionStorageExample {
    private VersionStorageExample() {}

    public static void main(String[] args) throws Exception {
        // Everything the example creates lives under this directory, which is removed at the end.
        Path directory = Files.createTempDirectory("version-storage");
        Dependencies dependencies = new Dependencies();
        // No reader is older than transaction 1.
        dependencies.satisfyDependency((TransactionVisibilityProvider) () -> 1L);
        // Both resources close in reverse order when this block ends, which is after the inner
        // finally has shut the storage down.
        try (PageCache pageCache = new MuninnPageCache(64);
                JobScheduler jobScheduler = new JobScheduler()) {
            PageFileStorage storage = new PageFileStorage(
                    pageCache,
                    IOController.DISABLED,
                    jobScheduler,
                    LogProvider.systemLogProvider(),
                    dependencies,
                    VersionStorageTracer.NULL,
                    Config.defaults(),
                    directory);
            // init must run before any file is mapped with the storage. The shutdown in the
            // finally below pairs with it even when a write or read throws.
            storage.init();
            // Only the store file is mapped MULTI_VERSIONED and given the storage. The leaf file
            // gets the empty storage, and the version map reaches the storage through
            // storage.accessor() instead.
            try (PagedFile store = map(pageCache, directory.resolve("store"), storage, PageCacheOpenOptions.MULTI_VERSIONED);
                    PagedFile leaf = map(pageCache, directory.resolve("leaf"), VersionStorage.EMPTY_STORAGE)) {
                // Both writes go to the same slot of page 0, so the second write replaces the
                // value a reader as of transaction 5 should still get.
                write(store, 5, 100);
                write(store, 7, 250);
                // A reader as of transaction 5 has highestClosed 5, so version 7 is hidden from it
                // (7 > 5 in CursorContext.isNotVisibleVersion). A reader as of transaction 7 sees
                // both writes.
                System.out.println("store page 0 as of transaction 5: " + read(store, 5));
                System.out.println("store page 0 as of transaction 7: " + read(store, 7));

                DetailedVersionMap versionMap = new DetailedVersionMap(0, storage.accessor());
                // These versions are not ascending. A LatestOnlyVersionMap would report 7, the
                // maximum, for every key, while the loop below prints each key's own entry.
                long[] keyVersions = {5, 7, 6};
                try (PageCursor cursor = leaf.io(0, PF_SHARED_WRITE_LOCK, CursorContext.NULL_CONTEXT)) {
                    cursor.next();
                    for (int key = 0; key < keyVersions.length; key++) {
                        // The arguments follow the VersionMap insert signature: reference 0, the
                        // key's version, position key, keyCount key (the keys inserted so far) and
                        // lowest active version 1.
                        versionMap.insertVersionData(cursor, 0, keyVersions[key], key, key, 1);
                    }
                    for (int key = 0; key < keyVersions.length; key++) {
                        VersionData data = versionMap.readVersionData(cursor, key, 1);
                        System.out.println("leaf key " + key + " version: " + data.version());
                    }
                }
                System.out.println("version storage size: " + storage.size() + " bytes");
            } finally {
                storage.shutdown();
            }
        }
        // Files.delete throws if the directory is not empty. The mapped files were opened with
        // DELETE_ON_CLOSE and are closed by this point.
        Files.delete(directory);
    }

    private static PagedFile map(PageCache pageCache, Path file, VersionStorage storage, OpenOption... options)
            throws IOException {
        // CREATE and DELETE_ON_CLOSE are always included, so every mapped file is created on
        // demand and removed when unmapped. The caller's extra options, such as MULTI_VERSIONED,
        // are added to the set.
        ImmutableSet<OpenOption> openOptions = Sets.immutable.<OpenOption>of(StandardOpenOption.CREATE, StandardOpenOption.DELETE_ON_CLOSE)
                .newWithAll(Sets.immutable.of(options));
        // Every file uses the cache's own page size, and EvictionBouncer.ALWAYS_ALLOW is passed
        // for every file.
        return pageCache.map(
                new StoreFile(file),
                pageCache.pageSize(),
                "example",
                openOptions,
                IOController.DISABLED,
                EvictionBouncer.ALWAYS_ALLOW,
                storage,
                FileSegmentTracker.EMPTY_FILE_TRACKER);
    }

    private static void write(PagedFile store, long transactionId, long value) throws IOException {
        // PF_SHARED_WRITE_LOCK grows the file when the cursor moves past its last page, so next()
        // on the empty file brings page 0 into being.
        try (PageCursor cursor = store.io(0, PF_SHARED_WRITE_LOCK, new CursorContext(Transaction.writing(transactionId)))) {
            cursor.next();
            cursor.putLong(0, value);
        }
    }

    private static long read(PagedFile store, long transactionId) throws IOException {
        // This is an optimistic read. The loop repeats while the page changed during the read, and
        // only after a stable pass is any cursor exception thrown.
        try (PageCursor cursor = store.io(0, PF_SHARED_READ_LOCK, new CursorContext(Transaction.reading(transactionId)))) {
            cursor.next();
            long value;
            do {
                value = cursor.getLong(0);
            } while (cursor.shouldRetry());
            cursor.checkAndClearCursorException();
            return value;
        }
    }

    /** The view of a transaction that sees every transaction up to {@code highestClosed}. */
    private record Transaction(long committingTransactionId, long highestClosed, boolean initializedForWrite)
            implements VersionContext {
        /**
         * A writer of transaction N sees every transaction before it, so highestClosed is N - 1.
         * For example, writing(7) sees up to 6.
         */
        static Transaction writing(long transactionId) {
            return new Transaction(transactionId, transactionId - 1, true);
        }

        /**
         * A reader commits nothing, so its committing id is 0 and it is not set up for writing.
         * reading(5) sees versions up to 5.
         */
        static Transaction reading(long transactionId) {
            return new Transaction(0, transactionId, false);
        }

        /**
         * This matches the 1 returned by the TransactionVisibilityProvider registered in main.
         */
        @Override
        public long oldestVisibilityHorizon() {
            return 1;
        }

        @Override
        public long highestGapFree() {
            return highestClosed;
        }

        /**
         * No closed transaction is hidden, so visibility reduces to comparing a version with
         * highestClosed.
         */
        @Override
        public long[] notVisibleTransactionIds() {
            return new long[0];
        }

        /**
         * Nothing is tracked when the head is marked invisible.
         */
        @Override
        public void markHeadInvisible() {}
    }
}
