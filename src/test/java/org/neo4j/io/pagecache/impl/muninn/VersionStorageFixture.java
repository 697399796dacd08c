/*
 * Builds a Muninn page cache and a started PageFileStorage in a directory, with the storage's
 * cleanup horizon read from the shared AtomicLong. Tests move that horizon by setting
 * cleanupHorizon. map opens store files on the same cache and attaches the storage only to
 * versioned ones. writer and reader build CursorContexts from TransactionView records. close shuts
 * down the storage, then the page cache, then the scheduler.
 */
package org.neo4j.io.pagecache.impl.muninn;

import static org.neo4j.io.pagecache.PageCacheOpenOptions.MULTI_VERSIONED;

import java.io.IOException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.collections.api.factory.Sets;
import org.neo4j.collection.Dependencies;
import org.neo4j.configuration.Config;
import org.neo4j.io.pagecache.IOController;
import org.neo4j.io.pagecache.PagedFile;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.VersionContext;
import org.neo4j.io.pagecache.segment.FileSegmentTracker;
import org.neo4j.io.pagecache.tracing.version.VersionStorageTracer;
import org.neo4j.kernel.impl.api.TransactionVisibilityProvider;
import org.neo4j.logging.LogProvider;
import org.neo4j.scheduler.JobScheduler;

/**
 * A page cache with an initialised version storage in a directory, as a database sets them up; the cleanup
 * horizon the storage sees is {@link #cleanupHorizon}.
 */
public final class VersionStorageFixture implements AutoCloseable {
    /**
     * The horizon starts at 0 until a test sets it.
     */
    public final AtomicLong cleanupHorizon = new AtomicLong();
    public final MuninnPageCache pageCache;
    public final JobScheduler scheduler = new JobScheduler();
    public final Dependencies dependencies = new Dependencies();
    public final PageFileStorage storage;
    private final Path directory;

    public VersionStorageFixture(Path directory, int maxPages, Config config) throws Exception {
        this.directory = directory;
        this.pageCache = new MuninnPageCache(maxPages);
        // The provider is registered before the storage is built and started, so the storage can
        // find it when it resolves TransactionVisibilityProvider from dependencies. The cast makes
        // the method reference an instance of that interface.
        dependencies.satisfyDependency((TransactionVisibilityProvider) cleanupHorizon::get);
        this.storage = new PageFileStorage(
                pageCache,
                IOController.DISABLED,
                scheduler,
                LogProvider.systemLogProvider(),
                dependencies,
                VersionStorageTracer.NULL,
                config,
                directory);
        // The storage is started here, because tests use it straight after construction.
        storage.init();
    }

    public VersionStorageFixture(Path directory) throws Exception {
        this(directory, 64, Config.defaults());
    }

    /** Maps a store file of the directory, multi-versioned with the storage when {@code versioned}. */
    public PagedFile map(String name, boolean versioned) throws IOException {
        // Only versioned files get MULTI_VERSIONED and the shared storage; others get
        // EMPTY_STORAGE.
        var options = versioned
                ? Sets.immutable.<OpenOption>of(StandardOpenOption.CREATE, MULTI_VERSIONED)
                : Sets.immutable.<OpenOption>of(StandardOpenOption.CREATE);
        return pageCache.map(
                new StoreFile(directory.resolve(name)),
                pageCache.pageSize(),
                "",
                options,
                IOController.DISABLED,
                EvictionBouncer.ALWAYS_ALLOW,
                versioned ? storage : VersionStorage.EMPTY_STORAGE,
                FileSegmentTracker.EMPTY_FILE_TRACKER);
    }

    /** Context of a transaction committing {@code committing} while readers down to {@code horizon} are active. */
    public static CursorContext writer(long committing, long horizon) {
        // Both highs sit one below the committing id and nothing is invisible; writer(7, 5) gives
        // TransactionView(7, 5, 6, 6, [], true).
        return new CursorContext(new TransactionView(committing, horizon, committing - 1, committing - 1, new long[0], true));
    }

    /** Context of a reader that sees every transaction up to {@code highestClosed}, except {@code notVisible}. */
    public static CursorContext reader(long highestClosed, long... notVisible) {
        // A reader commits nothing and has horizon 0; reader(7, 7) sees transactions up to 7
        // except 7 itself.
        return new CursorContext(new TransactionView(0, 0, highestClosed, highestClosed, notVisible, false));
    }

    @Override
    public void close() {
        // The storage is closed while the page cache it uses is still open, and the scheduler
        // last.
        storage.close();
        pageCache.close();
        scheduler.close();
    }

    public record TransactionView(
            long committingTransactionId,
            long oldestVisibilityHorizon,
            long highestGapFree,
            long highestClosed,
            long[] notVisibleTransactionIds,
            boolean initializedForWrite)
            implements VersionContext {
        /**
         * Marking the head invisible has no effect in this view.
         */
        @Override
        public void markHeadInvisible() {}
    }
}
