/*
 * Hands out pages of a version-storage file grouped into fixed-size regions, and encodes each page
 * as a 64-bit reference that holds a sequence number, a region id and a page id. allocatePage
 * advances one lock-free state word. When a region fills, the thread that sets the switch bit
 * picks the lowest free region or a brand-new one, grows the file, and writes region markers on
 * page 0 of the closing region and of the new region. markRegionAsFree returns regions to a queue,
 * RegionCursor scans the markers, and attemptTruncate shrinks the file while holding the same
 * switch bit, so no allocation runs meanwhile. Outside debug mode, an eviction bouncer holds back
 * page flushes until a transaction cleanup horizon has passed.
 */
package org.neo4j.io.pagecache.impl.muninn;

import static org.neo4j.io.pagecache.PagedFile.PF_SHARED_READ_LOCK;
import static org.neo4j.io.pagecache.PagedFile.PF_SHARED_WRITE_LOCK;
import static org.neo4j.io.pagecache.impl.muninn.MuninnPageCursor.getLongAt;
import static org.neo4j.io.pagecache.impl.muninn.MuninnPageCursor.putLongAt;
import static org.neo4j.io.pagecache.impl.muninn.PageMetadata.getAndResetPageHorizon;

import com.neo4j.configuration.EnterpriseEditionInternalSettings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAccumulator;

import org.eclipse.collections.api.factory.Sets;
import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.collection.Dependencies;
import org.neo4j.configuration.Config;
import org.neo4j.cursor.IOCursor;
import org.neo4j.internal.helpers.VarHandleUtils;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.pagecache.IOController;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PageCacheOpenOptions;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.PagedFile;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.impl.DelegatingPageCursor;
import org.neo4j.io.pagecache.segment.FileSegmentTracker;
import org.neo4j.io.pagecache.tracing.version.RegionCollectionEvent;
import org.neo4j.io.pagecache.tracing.version.VersionStorageTracer;
import org.neo4j.kernel.impl.api.TransactionVisibilityProvider;
import org.neo4j.kernel.lifecycle.LifecycleAdapter;
import org.neo4j.logging.Log;
import org.neo4j.logging.LogProvider;
import org.neo4j.util.VisibleForTesting;

public class RegionalPageFile extends LifecycleAdapter implements AutoCloseable {
    public static final String VERSION_STORAGE = "versionStorage";

    private static final ImmutableSet<OpenOption> OPEN_OPTIONS = Sets.immutable.of(
            StandardOpenOption.CREATE, PageCacheOpenOptions.MULTI_VERSIONED, PageCacheOpenOptions.NOPREALLOCATION);
    private static final VarHandle STATE =
            VarHandleUtils.getVarHandle(MethodHandles.lookup(), RegionalPageFile.class, "state", long.class);

    /**
     * State word layout: bit 63 is the switch flag, bits 48-62 the sequence, bits 32-47 the region
     * and bits 16-31 the page within the region. Bits 0-15 stay zero here and carry a byte offset
     * in references, as the diagram in referenceToPageId shows.
     */
    private static final long PAGE_ID_MASK =     0x00000000FFFF0000L;
    private static final long REGION_ID_MASK =   0x0000FFFF00000000L;
    static final long SEQUENCE_MASK =            0x7FFF000000000000L;
    /**
     * Drops the switch flag but keeps sequence, region and page, so a CAS that expects a masked
     * value fails whenever the flag is set, and other threads spin until it is released.
     */
    private static final long STATE_MASK =       0x7FFFFFFFFFFF0000L;
    private static final long SWITCH_MASK =      0x8000000000000000L;

    static final long PAGE_ID_SHIFT = 16;
    static final long REGION_SHIFT = 32;
    static final long SEQUENCE_SHIFT = 48;
    /**
     * Markers sit at REGION_MARKER_OFFSET of each region's first page: 0 for a free region,
     * Long.MAX_VALUE for the region being filled, and any other value is the visibility boundary
     * recorded when the region was closed.
     */
    static final int EMPTY_REGION_MARKER = 0;
    static final int REGION_MARKER_OFFSET = Long.BYTES; // offset in the region to store marker
    static final long CURRENT_REGION_MARKER = Long.MAX_VALUE;

    private final PagedFile pageFile;
    private final Path storagePath;
    private final VersionStorageTracer versionStorageTracer;
    private final long regionSizeInPages;
    /**
     * poll returns the smallest id, so the lowest freed region is reused first.
     */
    private final PriorityBlockingQueue<Long> freeRegions = new PriorityBlockingQueue<>();
    private final long currentSequenceNumber;
    /**
     * Starts at -1 so the first incrementAndGet yields region 0; only attemptTruncate lowers it.
     */
    private final AtomicLong maximumRegionNumber = new AtomicLong(-1);
    private final Log log;
    private final long initialState;
    private final EvictionBouncer evictionBouncer;
    /**
     * Read and written through the STATE VarHandle for CAS and release writes.
     */
    private long state;
    /**
     * Running maximum of every expire boundary passed to allocatePage, starting at 1. It is never
     * reset, so the marker written for a closing region is the largest boundary seen up to that
     * switch.
     */
    private final LongAccumulator currentPageVisibilityBoundary = new LongAccumulator(Long::max, 1);
    private final boolean debugMode;

    public RegionalPageFile(PageCache pageCache, IOController ioController, long sequenceSeed, Config config,
            Path versionStorageDirectory, LogProvider logProvider, VersionStorageTracer versionStorageTracer,
            Dependencies dependencies) {
        this.storagePath = versionStorageDirectory.resolve(VERSION_STORAGE);
        this.versionStorageTracer = versionStorageTracer;
        this.debugMode = config.get(EnterpriseEditionInternalSettings.version_storage_debug_mode);
        // configured region size is in bytes
        this.regionSizeInPages = config.get(EnterpriseEditionInternalSettings.version_storage_region_size)
                / MuninnPageCache.PAGE_SIZE;

        // Debug mode allows every flush; otherwise flushes are checked against transaction
        // visibility, which needs init to have run.
        this.evictionBouncer =
                debugMode ? EvictionBouncer.ALWAYS_ALLOW : new VersionStorageEvictionBouncer(versionStorageTracer, dependencies);

        // The default options truncate any existing file and delete it on close, so its contents
        // do not outlive this instance; debug mode keeps the file.
        this.pageFile = mapFile(pageCache, ioController, evictionBouncer, debugMode ? debugOpenOptions() : defaultOpenOptions());
        this.log = logProvider.getLog(getClass());
        // The seed moves into bits 48-62 and is masked, so only its low 15 bits survive and bit 63
        // stays clear; seed 3 gives 0x0003000000000000.
        this.currentSequenceNumber = (sequenceSeed << SEQUENCE_SHIFT) & SEQUENCE_MASK;
        // Starting at page regionSizeInPages-1 of region 0 makes the first allocatePage overflow
        // and run selectNewRegion before any page is returned.
        this.initialState = currentSequenceNumber | ((regionSizeInPages - 1) << PAGE_ID_SHIFT & PAGE_ID_MASK);
        this.state = initialState;
    }

    public Path getPath() {
        return storagePath;
    }

    /**
     * Allocate next page in the current region and return full reference to that page.
     * When the current region is full, a new region is selected first.
     * @param expireBoundary - last visible transaction id in the currently observed transaction snapshot.
     */
    public long allocatePage(long expireBoundary) {
        currentPageVisibilityBoundary.accumulate(expireBoundary);

        long currentState;
        long newState;
        // With 4 pages per region: from the initial state (page 3) the increment reaches 4, region
        // 0 is selected at page 0, the retry returns page 1, later calls return pages 2 and 3, and
        // the next call switches regions. Page 0 of a region is never returned because it holds
        // the marker.
        do {
            // Because the switch flag is masked out, the final CAS cannot succeed while a switch
            // or a truncation holds the flag, so the loop spins until the flag is released.
            currentState = state & STATE_MASK;
            long pageId = (currentState & PAGE_ID_MASK) >> PAGE_ID_SHIFT;
            long region = (currentState & REGION_ID_MASK) >> REGION_SHIFT;

            pageId = pageId + 1;
            if (pageId == regionSizeInPages ) {
                // Only the thread that wins this CAS switches regions; every thread then retries
                // and allocates from the new region.
                if (STATE.compareAndSet(this, currentState, currentState | SWITCH_MASK)) {
                    selectNewRegion(region);
                }
                // force a retry against the updated state
                currentState = -1;
            }
            newState = currentSequenceNumber | (region << REGION_SHIFT) | (pageId << PAGE_ID_SHIFT);
        } while (!STATE.compareAndSet(this, currentState, newState));

        return newState;
    }

    private void selectNewRegion(long currentRegion) {
        try (var regionEvent = versionStorageTracer.regionSwitch()) {
            long closingWord = 0;
            // A free region is taken first; only when none is queued is a fresh number used, which
            // also means the file must grow.
            var lowestEmptyRegion = freeRegions.poll();
            long newRegion = lowestEmptyRegion != null ? lowestEmptyRegion : maximumRegionNumber.incrementAndGet();
            // the switch flag is always released, even if persisting the region state fails
            long newState = currentSequenceNumber | (newRegion << REGION_SHIFT);
            try {
                // If this throws, the state still moves to the new region, the switch event is not
                // reported, and the exception leaves allocatePage.
                closingWord = updateRegionState(currentRegion, newRegion);
            } finally {
                STATE.setRelease(this, newState);
            }
            regionEvent.switchRegions(currentRegion, closingWord, newRegion);
        }
    }

    public long regionPageReference() {
        var localState = state & STATE_MASK;
        // State still equal to initialState means no page has been allocated, so no region has
        // been picked yet.
        if (localState == initialState) {
            allocatePage(0); // if state is lagging because this is a first page in the region lets update it...
            localState = state & STATE_MASK;
        }
        // Clearing the page id yields the reference of the current region's first page, where its
        // marker lives.
        return localState & ~PAGE_ID_MASK;
    }

    /**
     * Grows the file to cover newRegion. It then writes the visibility boundary as the closing
     * region's marker and CURRENT_REGION_MARKER as the new region's marker, and returns the
     * boundary. While maximumRegionNumber is 0, region 0 is the only region, so no markers are
     * written and 0 is returned.
     */
    private long updateRegionState(long currentRegion, long newRegion) {
        tryResizeFile(newRegion);
        if (maximumRegionNumber.get() != 0) {
            long regionStatePage = currentRegion * regionSizeInPages;
            long newRegionStatePage = newRegion * regionSizeInPages;
            // One write cursor writes both markers: next() pins the closing region's first page,
            // and next(newRegionStatePage) then moves to the new region's first page.
            try (MuninnPageCursor regionState = ioPageId(regionStatePage, PF_SHARED_WRITE_LOCK)) {
                if (regionState.next()) {
                    // The assert holds because the accumulator starts at 1 and only grows.
                    var marker = currentPageVisibilityBoundary.get();
                    assert marker > 0;
                    putLongAt(regionState.pointer + REGION_MARKER_OFFSET, marker, regionState.littleEndian);
                    // we updated page around so page horizon should be reset
                    getAndResetPageHorizon(regionState.pinnedPageRef);
                    // A horizon reset to 0 lets the eviction bouncer flush these marker pages
                    // without waiting for a cleanup horizon.
                    if (regionState.next(newRegionStatePage)) {
                        putLongAt(regionState.pointer + REGION_MARKER_OFFSET, CURRENT_REGION_MARKER, regionState.littleEndian);
                        // we updated page around so page horizon should be reset
                        getAndResetPageHorizon(regionState.pinnedPageRef);
                    } else {
                        // file should have been extended when we was updating region so this looks suspicious.
                        throw new IOException("Fail to open cursor to mark region as current. Region " + newRegion
                                + " with state page id: " + newRegionStatePage + ".");
                    }
                    return marker;
                } else {
                    throw new IOException("Fail to open cursor to persist region state. Region " + currentRegion
                            + " with state page id: " + regionStatePage + ".");
                }
            } catch (IOException e) {
                // we can't mark previous region as finished, so lets fail region switch
                this.log.error("Fail to update region state page to reflect its state. Region: " + currentRegion, e);
                // Rethrown unchecked, so it escapes selectNewRegion and allocatePage.
                throw new UncheckedIOException(e);
            }
        }
        return 0;
    }

    private void tryResizeFile(long newRegion) {
        try {
            // newSize is the last page id of newRegion: with 4 pages per region, region 2 needs
            // last page id 11. The file only grows here, and an IOException is just logged.
            long newSize = (newRegion + 1) * regionSizeInPages - 1;
            if (newSize > pageFile.getLastPageId()) {
                pageFile.increaseLastPageIdTo(newSize);
            }
        } catch (IOException e) {
            this.log.error("Fail to pre-size version storage file.", e);
        }
    }

    private MuninnPageCursor ioPageId(long pageId, int flags) throws IOException {
        return unwrap(pageFile.io(pageId, flags, CursorContext.NULL_CONTEXT));
    }

    public MuninnPageCursor ioReference(long reference, int flags) throws IOException {
        return unwrap(pageFile.io(referenceToPageId(reference), flags, CursorContext.NULL_CONTEXT));
    }

    /**
     * Strips DelegatingPageCursor wrappers so callers can use the pointer, littleEndian and
     * pinnedPageRef fields; the cast throws ClassCastException if the innermost cursor is of
     * another type.
     */
    private static MuninnPageCursor unwrap(PageCursor cursor) {
        while (cursor instanceof DelegatingPageCursor) {
            cursor = ((DelegatingPageCursor) cursor).unwrap();
        }
        return (MuninnPageCursor) cursor;
    }

    /**
     * The empty marker is written before the region is queued, so a region is only offered for
     * reuse once its marker says free.
     */
    public void markRegionAsFree(long region) throws IOException {
        try (var writeCursor = ioPageId(region * regionSizeInPages, PF_SHARED_WRITE_LOCK)) {
            if (writeCursor.next()) {
                putLongAt(writeCursor.pointer + REGION_MARKER_OFFSET, EMPTY_REGION_MARKER, writeCursor.littleEndian);
                freeRegions.add(region);
            } else {
                // file should have been re-sized when we were allocating a region
                throw new RuntimeException("Fail to open cursor to mark region " + region + " as free.");
            }
        }
    }

    long allocatedRegions() {
        // we have +1 because we use maximum region id for allocations and they are counting from zero
        return maximumRegionNumber.get() + 1;
    }

    @VisibleForTesting
    PriorityBlockingQueue<Long> freeRegions() {
        return freeRegions;
    }

    @VisibleForTesting
    long referenceToRegionId(long reference) {
        return (reference & REGION_ID_MASK) >> REGION_SHIFT;
    }

    /**
     * Rejects references from another sequence unless in debug mode. With 4 pages per region,
     * region 2 page 3 maps to page id 11, whatever the offset bits hold.
     */
    public long referenceToPageId(long reference) {
        long sequence = reference & SEQUENCE_MASK;
        if (currentSequenceNumber != sequence && !debugMode) {
            throw new IllegalStateException("Reference " + Long.toHexString(reference)
                    + " has different sequence number. Current sequence is: " + Long.toHexString(currentSequenceNumber));
        }
        //              ---------------------------------------
        //             | 63 | 62 ... 48 | 47 ... 32 | 31 ... 16 | 15 ... 0 |
        //              ---------------------------------------
        //             | 0  |  seq no   | region id | page id   |  offset  |
        //              ---------------------------------------
        // derived pageId =   regions id * region size + page_id
        return (((reference & REGION_ID_MASK) >>> REGION_SHIFT) * regionSizeInPages) + ((reference & PAGE_ID_MASK) >> PAGE_ID_SHIFT);
    }

    /**
     * Inverse of referenceToPageId for the current sequence: page id 11 with 4 pages per region
     * gives region 2, page 3 and a zero offset.
     */
    public long pageIdToReference(long pageId) {
        long region = pageId / regionSizeInPages;
        long page = pageId % regionSizeInPages;
        return currentSequenceNumber | (region << REGION_SHIFT) | (page << PAGE_ID_SHIFT);
    }

    long currentSequence() {
        return currentSequenceNumber;
    }

    /**
     * Scans marker pages of regions 0 up to the maximum region number at the time of this call,
     * under a shared read lock.
     */
    public RegionCursor regionCursor() throws IOException {
        return new RegionCursor(ioPageId(0, PF_SHARED_READ_LOCK), maximumRegionNumber.get(), regionSizeInPages);
    }

    public long fileSize() throws IOException {
        return pageFile.fileSize();
    }

    public int payloadSize() {
        return pageFile.payloadSize();
    }

    @Override
    public void close() {
        // Only debug mode flushes, since the default file is deleted on close.
        if (debugMode) {
            flushVersionFile();
        }
        pageFile.close();
    }

    private void flushVersionFile() {
        try (var fileFlushEvent = versionStorageTracer.beginFileFlush()) {
            pageFile.flushAndForce(fileFlushEvent, AsyncBlockAccessor.EMPTY_ASYNC_BLOCK_ACCESSOR);
        } catch (IOException e) {
            // flush errors are ignored
        }
    }

    /**
     * Synchronized so truncations do not overlap; holding the switch flag keeps allocatePage and
     * region switches out until the finally block. The file is cut only when every region above
     * the observer's highest used region is free. With 4 pages per region and highest used region
     * 2, it is cut to 12 pages and free ids above 2 are dropped, so freeRegions names only regions
     * still in the file. The observer is reset either way.
     */
    public synchronized void attemptTruncate(TailObserver tailObserver, RegionCollectionEvent collectionEvent) throws IOException {
        takeRegionSwitchLock();
        try (var truncateEvent = collectionEvent.attemptTruncate()) {
            long highestUsedRegion = tailObserver.getHighestUsedRegion();
            if (canTruncate(highestUsedRegion)) {
                pageFile.truncate((highestUsedRegion + 1) * regionSizeInPages, truncateEvent);
                freeRegions.removeIf(item -> item > highestUsedRegion);
                // New regions are then numbered from highestUsedRegion + 1 again.
                maximumRegionNumber.set(highestUsedRegion);
            }
            tailObserver.reset();
        } finally {
            releaseRegionSwitchLock();
        }
    }

    /**
     * Spins while the flag is already set, since the expected value is the state without the flag;
     * the loop also absorbs spurious failures of the weak CAS.
     */
    private void takeRegionSwitchLock() {
        long currentState;
        long newState;
        do {
            currentState = state & STATE_MASK;
            newState = currentState | SWITCH_MASK;
        } while (!STATE.weakCompareAndSetRelease(this, currentState, newState));
    }

    /**
     * Reads the full state including the flag and writes it back without the flag.
     */
    private void releaseRegionSwitchLock() {
        long currentState;
        long newState;
        do {
            currentState = state;
            newState = currentState & STATE_MASK;
        } while (!STATE.weakCompareAndSetRelease(this, currentState, newState));
    }

    /**
     * With maximum region 5 and highest used region 2, truncation needs regions 3, 4 and 5 all in
     * freeRegions; equal values leave nothing to cut.
     */
    private boolean canTruncate(long highestUsedRegion) {
        long maxRegionNumber = maximumRegionNumber.get();
        if (highestUsedRegion == maxRegionNumber) {
            return false;
        }
        for (long regionNumber = highestUsedRegion + 1; regionNumber <= maxRegionNumber; regionNumber++) {
            if (!freeRegions.contains(regionNumber)) {
                return false;
            }
        }
        return true;
    }

    private static ImmutableSet<OpenOption> defaultOpenOptions() {
        return OPEN_OPTIONS.newWithAll(List.of(StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.DELETE_ON_CLOSE));
    }

    private static ImmutableSet<OpenOption> debugOpenOptions() {
        return OPEN_OPTIONS;
    }

    /**
     * Wraps IOException so a mapping failure aborts construction.
     */
    private PagedFile mapFile(PageCache pageCache, IOController ioController, EvictionBouncer evictionBouncer,
            ImmutableSet<OpenOption> openOptions) {
        try {
            return pageCache.map(new StoreFile(storagePath), pageCache.pageSize(), "", openOptions,
                    ioController, evictionBouncer, VersionStorage.EMPTY_STORAGE, FileSegmentTracker.EMPTY_FILE_TRACKER);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to create versioned storage.", e);
        }
    }

    @VisibleForTesting
    public PagedFile getPageFile() {
        return pageFile;
    }

    /**
     * Must run before the page cache asks the bouncer about any flush, because allowPageFlush uses
     * the visibility provider resolved here.
     */
    @Override
    public void init() {
        evictionBouncer.init();
    }

    /**
     * Walks region marker pages in order with one read cursor: next moves to the following
     * region's first page, and get returns that page's marker.
     */
    public static class RegionCursor implements IOCursor<Long>, AutoCloseable {
        private final MuninnPageCursor cursor;
        private final long maxRegion;
        private final long regionSize;
        private long currentRegion;

        public RegionCursor(MuninnPageCursor cursor, long maxRegion, long regionSize) {
            this.cursor = cursor;
            this.maxRegion = maxRegion;
            this.regionSize = regionSize;
            this.currentRegion = 0;
        }

        public boolean next() throws IOException {
            // currentRegion advances even when next fails, so currentRegion() reports the region
            // just attempted.
            var hasNext = currentRegion <= maxRegion && cursor.next(currentRegion * regionSize);
            currentRegion = currentRegion + 1;
            return hasNext;
        }

        public long currentRegion() {
            return currentRegion - 1;
        }

        @Override
        public Long get() {
            long value;
            try {
                // The read repeats while shouldRetry reports a concurrent change to the page.
                do {
                    value = getLongAt(cursor.pointer + REGION_MARKER_OFFSET, cursor.littleEndian);
                } while (cursor.shouldRetry());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return value;
        }

        @Override
        public void close() throws IOException {
            cursor.close();
        }
    }

    /**
     * Bouncer used outside debug mode; its provider is looked up in init, not in the constructor.
     */
    private static final class VersionStorageEvictionBouncer extends LifecycleAdapter implements EvictionBouncer {
        private TransactionVisibilityProvider visibilityProvider;
        private final VersionStorageTracer versionStorageTracer;
        private final Dependencies dependencies;

        private VersionStorageEvictionBouncer(VersionStorageTracer versionStorageTracer, Dependencies dependencies) {
            this.versionStorageTracer = versionStorageTracer;
            this.dependencies = dependencies;
        }

        @Override
        public void init() {
            visibilityProvider = dependencies.resolveDependency(TransactionVisibilityProvider.class);
        }

        @Override
        public boolean allowPageFlush(long pageRef) {
            // Reading the horizon also resets it. A horizon of 0 always allows the flush;
            // otherwise flushing waits until the oldest cleanup horizon has passed the page's
            // horizon.
            var horizon = PageMetadata.getAndResetPageHorizon(pageRef);
            boolean allowFlush = horizon == 0L || horizon < visibilityProvider.oldestCleanupHorizon();
            versionStorageTracer.allowPageFlush(pageRef, allowFlush);
            return allowFlush;
        }
    }
}
