/*
 * Hands out pages in a version-storage page file as packed long references holding a sequence
 * number, a region id and an offset inside the region, with all allocation state kept in one long
 * field changed by compare-and-set. allocatePage moves the offset forward in the current region.
 * When that region fills, one thread sets the switch bit and picks the lowest freed region or a
 * new one. It then writes the closing visibility boundary into the old region's header page and
 * the current marker into the new one, and publishes the new state. markRegionAsFree and
 * RegionCursor write and read those header markers, and attemptTruncate takes the same switch bit
 * while it cuts free tail regions off the file. The nested eviction bouncer lets a page be flushed
 * only when its recorded horizon is zero or not older than the oldest observable transaction
 * horizon.
 */
package org.neo4j.io.pagecache.impl.muninn;

import static org.neo4j.io.pagecache.PagedFile.PF_SHARED_READ_LOCK;
import static org.neo4j.io.pagecache.PagedFile.PF_SHARED_WRITE_LOCK;
import static org.neo4j.io.pagecache.impl.muninn.MuninnPageCursor.getLongAt;
import static org.neo4j.io.pagecache.impl.muninn.MuninnPageCursor.putLongAt;
import static org.neo4j.io.pagecache.impl.muninn.PageList.getAndResetPageHorizon;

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
import org.neo4j.io.pagecache.IOController;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PageCacheOpenOptions;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.PagedFile;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;
import org.neo4j.io.pagecache.tracing.version.FileTruncateEvent;
import org.neo4j.io.pagecache.tracing.version.RegionCollectionEvent;
import org.neo4j.io.pagecache.tracing.version.RegionSwitchEvent;
import org.neo4j.io.pagecache.tracing.version.VersionStorageTracer;
import org.neo4j.kernel.impl.api.TransactionVisibilityProvider;
import org.neo4j.kernel.lifecycle.LifecycleAdapter;
import org.neo4j.logging.Log;
import org.neo4j.logging.LogProvider;
import org.neo4j.util.VisibleForTesting;

/**
 * Responsible for managing the page file used for version storage. This page file consists from multiple regions where
 * each region is comprised from limited amount of pages.
 *
 * Region always starts with region header page that holds the state of the region as a long:
 * current region marker (Long.MAX_VALUE), empty region marker (0) or the visibility boundary that was seen
 * when the region was closed. Freed regions are reused as new regions, lowest region first.
 *
 * After page allocation a new reference is formed that contains current sequence, current region and page id.
 * <code>
 * bit 62-48 - sequence number
 * bit 47-32 - region id
 * bit 31-16 - page id in region
 * </code>
 *
 * During truncation regions at the tail of the file that are all free are cut off from the file.
 *
 * During allocation the lowest visible transaction that is seen by current version allocation is accumulated.
 * This value is stored as the region marker when the region is closed.
 */
public class RegionalPageFile extends LifecycleAdapter implements AutoCloseable {
    public static final String VERSION_STORAGE = "versionStorage";

    /**
     * Base mapping options. Outside debug mode TRUNCATE_EXISTING and DELETE_ON_CLOSE are added, so
     * the contents don't outlive the mapping. Debug mode maps with these alone, so the file stays
     * on disk.
     */
    private static final ImmutableSet<OpenOption> OPEN_OPTIONS = Sets.immutable.of(
            StandardOpenOption.CREATE, PageCacheOpenOptions.MULTI_VERSIONED, PageCacheOpenOptions.NOPREALLOCATION);

    /**
     * Lets compare-and-set and release stores act directly on the plain long field state.
     */
    private static final VarHandle STATE =
            VarHandleUtils.getVarHandle(MethodHandles.lookup(), RegionalPageFile.class, "state", long.class);

    /**
     * Sixteen bits each for the page offset (bits 16-31) and the region id (bits 32-47). Bits 0-15
     * are never used, because STATE_MASK clears them.
     */
    private static final long PAGE_ID_MASK = 0x0000_0000_FFFF_0000L;
    private static final long REGION_ID_MASK = 0x0000_FFFF_0000_0000L;

    static final long SEQUENCE_MASK = 0x7FFF_0000_0000_0000L;
    private static final long STATE_MASK = 0x7FFF_FFFF_FFFF_0000L;
    /**
     * Bit 63 marks a region switch or a truncation in progress. While it is set, the state can't
     * equal the masked value that allocatePage and takeRegionSwitchLock compare against, so those
     * loops spin until it is cleared.
     */
    private static final long SWITCH_MASK = 0x8000_0000_0000_0000L;

    static final long PAGE_ID_SHIFT = 16;
    static final long REGION_SHIFT = 32;
    static final long SEQUENCE_SHIFT = 48;

    static final int EMPTY_REGION_MARKER = 0;
    /**
     * Byte offset within a region's first page where its long marker is stored. The same offset is
     * used by the writes here and by RegionCursor.get.
     */
    static final int REGION_MARKER_OFFSET = 8;
    static final long CURRENT_REGION_MARKER = Long.MAX_VALUE;

    private final PagedFile pageFile;
    private final Path storagePath;
    private final VersionStorageTracer versionStorageTracer;
    private final long regionSizeInPages;
    /**
     * Freed regions waiting for reuse. Being a priority queue, poll yields the lowest id first.
     * Truncation drops entries above the highest used region.
     */
    private final PriorityBlockingQueue<Long> freeRegions = new PriorityBlockingQueue<>();
    private final long currentSequenceNumber;
    /**
     * Highest region id handed out so far. It starts at -1, so the first incrementAndGet yields
     * region 0.
     */
    private final AtomicLong maximumRegionNumber = new AtomicLong(-1);
    private final Log log;
    /**
     * Region 0 with the offset on its last page, so the very first allocation overflows at once
     * and switches into region 0 through the normal path.
     */
    private final long initialState;
    private final EvictionBouncer evictionBouncer;

    /**
     * Encoded state of the file:
     * <code>
     * bit 63 - region switch flag (region is in the middle of the switch)
     * bit 62-48 - sequence number
     * bit 47-32 - current region id
     * bit 31-16 - current page offset in region
     * </code>
     * Where state of the file is represented by a region id and offset. Where regions are merely groups of pages
     * that members of one particular allocation block;
     */
    private long state;

    /**
     * Running maximum of the boundaries passed to allocatePage, written into a region's header
     * when it closes. The identity is 1, so the value is always at least 1, which the assert in
     * updateRegionState relies on.
     */
    private final LongAccumulator currentPageVisibilityBoundary = new LongAccumulator(Long::max, 1);

    private final boolean debugMode;

    public RegionalPageFile(
            PageCache pageCache,
            IOController ioController,
            long sequenceSeed,
            Config config,
            Path storageDirectory,
            LogProvider logProvider,
            VersionStorageTracer versionStorageTracer,
            Dependencies dependencies) {
        this.storagePath = storageDirectory.resolve(VERSION_STORAGE);
        this.versionStorageTracer = versionStorageTracer;
        this.debugMode = config.get(EnterpriseEditionInternalSettings.version_storage_debug_mode);
        // Configured region size in bytes divided by 8192. For example, 1,048,576 bytes gives 128
        // pages per region.
        this.regionSizeInPages = config.get(EnterpriseEditionInternalSettings.version_storage_region_size) / 8192L;
        // In debug mode every page may be flushed. Otherwise flushing depends on the oldest
        // observable transaction horizon.
        this.evictionBouncer = debugMode
                ? EvictionBouncer.ALWAYS_ALLOW
                : new VersionStorageEvictionBouncer(versionStorageTracer, dependencies);
        this.pageFile =
                mapFile(pageCache, ioController, evictionBouncer, debugMode ? debugOpenOptions() : defaultOpenOptions());
        this.log = logProvider.getLog(getClass());

        // The seed lands in bits 48-62 and is cut to 15 bits, so seed 32769 gives the same value
        // as seed 1. referenceToPageId rejects references carrying any other value.
        this.currentSequenceNumber = (sequenceSeed << SEQUENCE_SHIFT) & SEQUENCE_MASK;
        // For example, with 128 pages per region this is region 0 at offset 127.
        this.initialState = currentSequenceNumber | (((regionSizeInPages - 1) << PAGE_ID_SHIFT) & PAGE_ID_MASK);
        this.state = initialState;
    }

    public Path getPath() {
        return storagePath;
    }

    /**
     * Returns the new state itself as the page reference, rebuilt from its parts so it never
     * carries the switch bit. For example, with 128 pages the state region 3, offset 127 becomes
     * offset 128, which equals the region size and forces a switch. After a switch the offset is
     * 0, and the next successful pass turns it into 1, so a region's header page (offset 0) is
     * never returned.
     */
    public long allocatePage(long expireBoundary) {
        // The boundary is folded in before allocating. It becomes part of the marker stored when
        // the current region is closed.
        currentPageVisibilityBoundary.accumulate(expireBoundary);
        long currentState;
        long newState;
        do {
            currentState = this.state & STATE_MASK;
            long pageIdOffset = (currentState & PAGE_ID_MASK) >> PAGE_ID_SHIFT;
            long currentRegion = (currentState & REGION_ID_MASK) >> REGION_SHIFT;
            pageIdOffset++;
            // current region is full, switch to a new one
            if (pageIdOffset == regionSizeInPages) {
                long switchingState = currentState | SWITCH_MASK;
                // Only the thread that sets the flag performs the switch. Competing threads fail
                // this CAS, and the -1 below forces their final CAS to fail too, so they loop.
                if (STATE.compareAndSet(this, currentState, switchingState)) {
                    selectNewRegion(currentRegion);
                }
                // in case a thread competes with switch and failed to set switch mask we need to retry allocation
                // operation, so we will wait for a new switch to happen and can re-try to obtain new region.
                currentState = -1L;
            }
            // The region comes from the state read in this pass, so a concurrent switch makes this
            // CAS fail and the offset is recomputed against the new region.
            newState = currentSequenceNumber | (currentRegion << REGION_SHIFT) | (pageIdOffset << PAGE_ID_SHIFT);
        } while (!STATE.compareAndSet(this, currentState, newState));
        return newState;
    }

    /**
     * Runs only in the thread that set the switch bit. The setRelease in finally publishes the new
     * region at offset 0 and clears the bit, even if writing the headers throws, so spinning
     * allocators are released.
     */
    private void selectNewRegion(long currentRegion) {
        try (RegionSwitchEvent regionEvent = versionStorageTracer.regionSwitch()) {
            Long lowestEmptyRegion = freeRegions.poll();
            long newRegion = lowestEmptyRegion != null ? lowestEmptyRegion : maximumRegionNumber.incrementAndGet();
            long newState = currentSequenceNumber | (newRegion << REGION_SHIFT);
            long closingWord;
            try {
                closingWord = updateRegionState(currentRegion, newRegion);
            } finally {
                STATE.setRelease(this, newState);
            }
            // closingWord is 0 when the switch opens the first region, because no header was
            // written then.
            regionEvent.switchRegions(currentRegion, closingWord, newRegion);
        }
    }

    /**
     * Zeroes the offset, so the result points at the current region's header page. If nothing was
     * allocated yet, it first allocates with boundary 0 to open region 0. Because the accumulator
     * takes the maximum and starts at 1, that 0 leaves the boundary unchanged.
     */
    public long regionPageReference() {
        long localState = state;
        if (localState == initialState) {
            allocatePage(0);
            localState = state;
        }
        return localState & ~PAGE_ID_MASK;
    }

    /**
     * Grows the file to cover the new region, then moves one write-locked cursor from the old
     * header page to the new one. It writes the closing boundary into the old header and the
     * current marker into the new one, and returns the boundary. When maximumRegionNumber is 0,
     * this switch opens the first region and there is no old header to write. IO failures are
     * logged and rethrown unchecked.
     */
    private long updateRegionState(long currentRegion, long newRegion) {
        tryResizeFile(newRegion);
        if (maximumRegionNumber.get() != 0) {
            // A header page id is the region times the region size. For example, region 3 with 128
            // pages is page 384.
            long regionStatePage = currentRegion * regionSizeInPages;
            long newRegionStatePage = newRegion * regionSizeInPages;
            try (MuninnPageCursor regionState = ioPageId(regionStatePage, PF_SHARED_WRITE_LOCK)) {
                if (!regionState.next()) {
                    throw new IOException("Fail to open cursor to persist region state. Region " + currentRegion
                            + " with state page id: " + regionStatePage + ".");
                }
                long marker = currentPageVisibilityBoundary.get(); // at this moment region can't be used by any other
                // thread so we can safely read its value
                assert marker > 0;
                putLongAt(regionState.pointer + REGION_MARKER_OFFSET, marker, regionState.littleEndian);

                // reset horizon on the corresponding page in the cache
                getAndResetPageHorizon(regionState.pinnedPageRef);

                if (!regionState.next(newRegionStatePage)) {
                    throw new IOException("Fail to open cursor to mark region as current. Region " + newRegion
                            + " with state page id: " + newRegionStatePage + ".");
                }
                putLongAt(regionState.pointer + REGION_MARKER_OFFSET, CURRENT_REGION_MARKER, regionState.littleEndian);

                // reset horizon on the corresponding page in the cache
                getAndResetPageHorizon(regionState.pinnedPageRef);

                return marker;
            } catch (IOException e) {
                log.error("Fail to update region state page to reflect its state. Region: " + currentRegion, e);
                throw new UncheckedIOException(e);
            }
        }
        // switch into the very first region, there is no previous region state to persist
        return 0;
    }

    private void tryResizeFile(long newRegion) {
        try {
            // Last page id of the new region. For example, region 2 with 128 pages gives 3 * 128 -
            // 1 = 383. The file only ever grows here.
            long newSize = (newRegion + 1) * regionSizeInPages - 1;
            if (newSize > pageFile.getLastPageId()) {
                pageFile.increaseLastPageIdTo(newSize);
            }
        } catch (IOException e) {
            log.error("Fail to pre-size version storage file.", e);
            // failure to pre-size is only logged
        }
    }

    private MuninnPageCursor ioPageId(long pageId, int pfFlags) throws IOException {
        return (MuninnPageCursor) pageFile.io(pageId, pfFlags, CursorContext.NULL_CONTEXT);
    }

    /**
     * Rejects references from another sequence (see referenceToPageId) before mapping them to a
     * page.
     */
    public PageCursor ioReference(long reference, int pfFlags) throws IOException {
        return pageFile.io(referenceToPageId(reference), pfFlags, CursorContext.NULL_CONTEXT);
    }

    /**
     * The zero marker is written before the region is queued. If the cursor can't be opened, the
     * exception escapes and the region is never offered for reuse.
     */
    public void markRegionAsFree(long region) throws IOException {
        try (MuninnPageCursor writeCursor = ioPageId(region * regionSizeInPages, PF_SHARED_WRITE_LOCK)) {
            if (!writeCursor.next()) {
                throw new RuntimeException("Fail to open cursor to mark region " + region + " as free.");
            }
            putLongAt(writeCursor.pointer + REGION_MARKER_OFFSET, EMPTY_REGION_MARKER, writeCursor.littleEndian);
            freeRegions.add(region);
        }
    }

    long allocatedRegions() {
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
     * Region times region size plus offset. For example, region 2, offset 5 with 128 pages gives
     * page 261. Outside debug mode, a reference whose sequence bits differ from this instance's is
     * refused.
     */
    public long referenceToPageId(long reference) {
        long sequence = reference & SEQUENCE_MASK;
        if (currentSequenceNumber != sequence && !debugMode) {
            throw new IllegalStateException("Reference " + Long.toHexString(reference)
                    + " has different sequence number. Current sequence is: " + Long.toHexString(currentSequenceNumber));
        }
        return (((reference & REGION_ID_MASK) >>> REGION_SHIFT) * regionSizeInPages)
                + ((reference & PAGE_ID_MASK) >> PAGE_ID_SHIFT);
    }

    /**
     * Inverse of referenceToPageId. Page 261 with 128 pages gives region 261 / 128 = 2 and offset
     * 261 % 128 = 5.
     */
    public long pageIdToReference(long pageId) {
        long region = pageId / regionSizeInPages;
        return currentSequenceNumber | (region << REGION_SHIFT) | ((pageId % regionSizeInPages) << PAGE_ID_SHIFT);
    }

    /**
     * Covers regions 0 through the maximum known at this call, reading each header under a shared
     * read lock.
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
        // In debug mode the pages are flushed first, so the kept file holds current data.
        // Otherwise the mapping was opened with DELETE_ON_CLOSE.
        if (debugMode) {
            flushVersionFile();
        }
        pageFile.close();
    }

    private void flushVersionFile() {
        // Flush errors are swallowed, so close still proceeds.
        try (FileFlushEvent fileFlushEvent = versionStorageTracer.beginFileFlush()) {
            pageFile.flushAndForce(fileFlushEvent);
        } catch (IOException ignore) {
        }
    }

    /**
     * The monitor serializes truncations, and the switch bit stops all page allocation while the
     * tail is cut. For example, with highest used region 1 and 128 pages, the file is cut to 256
     * pages. Free entries above region 1 are dropped, and the next new region gets id 2. The tail
     * observer is reset whether or not anything was cut.
     */
    public synchronized void attemptTruncate(TailObserver tailObserver, RegionCollectionEvent collectionEvent)
            throws IOException {
        takeRegionSwitchLock();
        try (FileTruncateEvent truncateEvent = collectionEvent.attemptTruncate()) {
            long highestUsedRegion = tailObserver.getHighestUsedRegion();
            if (canTruncate(highestUsedRegion)) {
                pageFile.truncate((highestUsedRegion + 1) * regionSizeInPages, truncateEvent);
                freeRegions.removeIf(item -> item > highestUsedRegion);
                maximumRegionNumber.set(highestUsedRegion);
            }
            tailObserver.reset();
        } finally {
            releaseRegionSwitchLock();
        }
    }

    /**
     * Spins until bit 63 can be set on a state that lacks it, so it waits out any switch already
     * running.
     */
    private void takeRegionSwitchLock() {
        long currentState;
        long newState;
        do {
            currentState = this.state & STATE_MASK;
            newState = currentState | SWITCH_MASK;
        } while (!STATE.weakCompareAndSetRelease(this, currentState, newState));
    }

    /**
     * Clears only bit 63 and keeps region and offset. Retrying is needed because the weak CAS may
     * fail spuriously.
     */
    private void releaseRegionSwitchLock() {
        long currentState;
        long newState;
        do {
            currentState = this.state;
            newState = currentState & STATE_MASK;
        } while (!STATE.weakCompareAndSetRelease(this, currentState, newState));
    }

    /**
     * Allowed only when every region above the highest used one is queued as free. For example,
     * with a maximum of 4 and highest used 1, regions 2, 3 and 4 must all be in freeRegions.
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

    private PagedFile mapFile(
            PageCache pageCache,
            IOController ioController,
            EvictionBouncer evictionBouncer,
            ImmutableSet<OpenOption> openOptions) {
        try {
            // Mapped with the page cache's own page size. IO failure becomes unchecked because
            // this runs from the constructor.
            return pageCache.map(
                    storagePath,
                    pageCache.pageSize(),
                    "",
                    openOptions,
                    ioController,
                    evictionBouncer,
                    VersionStorage.EMPTY_STORAGE);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to create versioned storage.", e);
        }
    }

    @VisibleForTesting
    public PagedFile getPageFile() {
        return pageFile;
    }

    /**
     * Must run before any flush decision, because the bouncer resolves the visibility provider
     * here.
     */
    public void init() {
        evictionBouncer.init();
    }

    /**
     * Simplified cursor for the purpose of accessing region state page.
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
            this.currentRegion = 0L;
        }

        public boolean next() throws IOException {
            // Positions on the header page of currentRegion, then advances the counter even when
            // it returns false. That is why currentRegion() subtracts one.
            boolean hasNext = currentRegion <= maxRegion && cursor.next(currentRegion * regionSize);
            currentRegion++;
            return hasNext;
        }

        public long currentRegion() {
            return currentRegion - 1;
        }

        @Override
        public Long get() {
            long value;
            try {
                do {
                    // Read under an optimistic read lock. The read is repeated while shouldRetry
                    // reports that the page changed meanwhile.
                    value = getLongAt(cursor.pointer + REGION_MARKER_OFFSET, cursor.littleEndian);
                } while (cursor.shouldRetry());
                return value;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void close() throws IOException {
            this.cursor.close();
        }
    }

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
            // The provider is resolved here, not in the constructor, so allowPageFlush needs init
            // to have run first.
            this.visibilityProvider = dependencies.resolveDependency(TransactionVisibilityProvider.class);
        }

        @Override
        public boolean allowPageFlush(long pageRef) {
            // Reads and resets the page's horizon. A horizon of 0 always allows the flush. For
            // example, horizon 10 against oldest observable 12 refuses it, while 12 or higher
            // allows it.
            long version = PageList.getAndResetPageHorizon(pageRef);
            boolean allowFlush = version == 0L || version >= visibilityProvider.oldestObservableHorizon();
            versionStorageTracer.allowPageFlush(pageRef, allowFlush);
            return allowFlush;
        }
    }
}
