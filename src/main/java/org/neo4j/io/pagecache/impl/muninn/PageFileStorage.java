/*
 * Keeps older versions of store pages in a separate regional page file so that readers can see a
 * page as it was at their transaction snapshot. On write, createPageSnapshot copies the current
 * store page into a newly allocated region page stamped with the committing transaction id and
 * returns its reference. On read, loadReadSnapshot takes the chain reference stored at byte offset
 * 8 of the pinned page and walks older copies until one is visible, then remaps the caller's
 * cursor onto it. A RegionCollector over the same regional page file runs in the background, and
 * close stops it before the file is closed.
 */
package org.neo4j.io.pagecache.impl.muninn;

import static org.neo4j.io.pagecache.PagedFile.PF_SHARED_READ_LOCK;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import org.neo4j.collection.Dependencies;
import org.neo4j.configuration.Config;
import org.neo4j.io.IOUtils;
import org.neo4j.io.pagecache.IOController;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.context.TransactionIdSnapshot;
import org.neo4j.io.pagecache.context.VersionContext;
import org.neo4j.io.pagecache.tracing.PinEvent;
import org.neo4j.io.pagecache.tracing.version.VersionStorageTracer;
import org.neo4j.kernel.lifecycle.LifecycleAdapter;
import org.neo4j.logging.LogProvider;
import org.neo4j.scheduler.JobScheduler;
import org.neo4j.util.VisibleForTesting;

public class PageFileStorage extends LifecycleAdapter implements VersionStorage {
    /**
     * Shared by all instances so that each storage gets a different sequence seed; it starts at a
     * random value in 1..32767 inclusive.
     */
    private static final AtomicLong SEED_SOURCE =
            new AtomicLong(ThreadLocalRandom.current().nextLong(1, Short.MAX_VALUE + 1L));
    /**
     * Package-private so code in the same package can reach the file directly; the collector and
     * the accessor are both built over this same instance.
     */
    final RegionalPageFile regionalPageFile;
    private final RegionCollector collector;
    private final RegionalPageFileAccessor regionalPageFileAccessor;
    /**
     * Volatile so isClosed and a repeated close on another thread see the final state; it is set
     * only after both the collector and the file are closed.
     */
    private volatile boolean closed;

    public PageFileStorage(
            PageCache pageCache,
            IOController ioController,
            JobScheduler jobScheduler,
            LogProvider logProvider,
            Dependencies dependencies,
            VersionStorageTracer versionStorageTracer,
            Config config,
            Path directory) {
        Objects.requireNonNull(
                directory, "File based versioned store requires location to be configured.");
        this.regionalPageFile = new RegionalPageFile(
                pageCache,
                ioController,
                getSequenceSeed(),
                config,
                directory,
                logProvider,
                versionStorageTracer,
                dependencies);
        this.collector = new RegionCollector(
                jobScheduler, regionalPageFile, logProvider, dependencies, config, versionStorageTracer);
        this.regionalPageFileAccessor = new RegionalPageFileAccessor(regionalPageFile);
    }

    /**
     * The modulo plus one keeps every result in 1..32767, so it fits 15 bits and is never zero;
     * for example a counter of 32767 gives 0 + 1 = 1, and 32768 gives 2.
     */
    private static long getSequenceSeed() {
        // seed can not be negative and can not be more than max 15 bits value
        return SEED_SOURCE.incrementAndGet() % Short.MAX_VALUE + 1;
    }

    public void init() throws Exception {
        regionalPageFile.init();
    }

    /**
     * The assertion requires a snapshot with a real highest closed id, because Long.MAX_VALUE
     * would make every version look visible.
     */
    public void loadReadSnapshot(MuninnPageCursor pageCursor, VersionContext versionContext, PinEvent pinEvent) {
        assert versionContext.highestClosed() != Long.MAX_VALUE;

        long chainHeadNextReference =
                MuninnPageCursor.getLongAt(pageCursor.pointer + 8L, pageCursor.littleEndian);
        // The header value was read without a lock, so when retrySnapshot() returns true this
        // method returns before any version-storage cursor is opened.
        if (pageCursor.retrySnapshot()) {
            return;
        }

        MuninnPageCursor readCursor = null;
        try {
            readCursor = regionalPageFile.ioReference(chainHeadNextReference, PF_SHARED_READ_LOCK);
            if (!readCursor.next()) {
                // The chain head reference points outside readable storage, so the failure is
                // recorded on the caller's cursor with diagnostics instead of thrown, and the read
                // cursor is closed before returning.
                pageCursor.setCursorException(buildCursorExceptionMessage(
                        pageCursor.getCurrentPageId(),
                        versionContext,
                        pageCursor.version,
                        oldestRegionTransactionMarker(regionalPageFile),
                        regionalPageFile.allocatedRegions(),
                        regionalPageFile.getPageFile().getLastPageId(),
                        chainHeadNextReference));
                readCursor.close();
                return;
            }
            // Only a real page id from both cursors leads to a remap; otherwise the read cursor is
            // closed here.
            long snapshotPageId = findSnapshot(pageCursor, readCursor, versionContext, pinEvent);
            if (readCursor.getCurrentPageId() != -1L && snapshotPageId != -1L) {
                pageCursor.remapSnapshot(readCursor);
            } else {
                readCursor.close();
            }
        } catch (IllegalStateException ise) {
            pageCursor.setCursorException(
                    "IllegalStateException when following chain with head reference "
                            + Long.toHexString(chainHeadNextReference)
                            + ". "
                            + ise.getMessage());
            IOUtils.closeAllSilently(readCursor);
        } catch (IOException io) {
            IOUtils.closeAllSilently(readCursor);
            throw new UncheckedIOException(io);
        }
    }

    /**
     * Returns the reference that should become the page's new chain head; out-of-order mutation is
     * checked at runtime, visibility of the head only under assertions.
     */
    public long createPageSnapshot(
            MuninnPageCursor pageCursor, VersionContext versionContext, long chainHeadVersion, PinEvent pinEvent) {
        assert versionContext.initializedForWrite();
        long committingTransactionId = versionContext.committingTransactionId();

        // A head written by a later transaction than the current writer means mutations arrived
        // out of order, so the copy is refused rather than linking a newer version behind an older
        // one.
        if (chainHeadVersion > committingTransactionId) {
            throw new IllegalStateException("Out of order page mutations. Head:" + chainHeadVersion
                    + ", mutator version: " + committingTransactionId + ", file page id: "
                    + PageMetadata.getFilePageId(pageCursor.pinnedPageRef) + ", file: " + pageCursor.getPagedFile()
                            .path());
        }
        assert headIsVisible(versionContext, chainHeadVersion)
                : "attempt to copy invisible head " + chainHeadVersion + " version context " + versionContext;
        return copyPageFromStoreFile(pageCursor, committingTransactionId, chainHeadVersion);
    }

    /**
     * A version is visible when it is at or below the highest closed id and not in the snapshot's
     * not-visible set; for example, with highest closed 10 and not-visible [8], version 9 is
     * visible but 8 and 12 are not.
     */
    private boolean headIsVisible(VersionContext versionContext, long headVersion) {
        return headVersion <= versionContext.highestClosed()
                && !TransactionIdSnapshot.isNotVisible(versionContext.notVisibleTransactionIds(), headVersion);
    }

    @Override
    public VersionStorageAccessor accessor() {
        return regionalPageFileAccessor;
    }

    public long size() throws IOException {
        return regionalPageFile.fileSize();
    }

    public void shutdown() throws Exception {
        close();
    }

    /**
     * Repeated calls do nothing. The collector is closed first so its recurring job cannot touch
     * the regional page file after that file is closed.
     */
    public void close() {
        if (closed) {
            return;
        }
        collector.close();
        regionalPageFile.close();
        closed = true;
    }

    /**
     * Walks the chain from the cursor's current page. Each page holds its version at offset 0 and
     * the next reference at offset 8; with highest closed 10 and not-visible [8], versions 12, 8,
     * 7 load three pages and return the page holding 7.
     */
    private long findSnapshot(
            MuninnPageCursor pageCursor, MuninnPageCursor snapshotCursor, VersionContext versionContext, PinEvent pinEvent)
            throws IOException {
        int oldSnapshotsLoaded = 1;
        long[] notVisibleIds = versionContext.notVisibleTransactionIds();
        long highestClosed = versionContext.highestClosed();
        while (true) {
            long snapshotVersion = MuninnPageCursor.getLongAt(snapshotCursor.pointer, snapshotCursor.littleEndian);
            long nextReference =
                    MuninnPageCursor.getLongAt(snapshotCursor.pointer + 8L, snapshotCursor.littleEndian);
            // An inconsistent read leaves the cursor on the same page, so the loop rereads both
            // longs without advancing or counting.
            if (!snapshotCursor.shouldRetry()) {
                long snapshotPageId = snapshotCursor.getCurrentPageId();
                if (snapshotVersion <= highestClosed
                        && !TransactionIdSnapshot.isNotVisible(notVisibleIds, snapshotVersion)) {
                    pinEvent.snapshotsLoaded(oldSnapshotsLoaded);
                    return snapshotPageId;
                }
                var nextPageId = regionalPageFile.referenceToPageId(nextReference);
                // When the chain cannot be followed further, the failure is recorded on the
                // reader's cursor and the last page id reached is returned, so the caller's own
                // page-id check decides whether to remap.
                if (!snapshotCursor.next(nextPageId)) {
                    pinEvent.snapshotsLoaded(oldSnapshotsLoaded);
                    pageCursor.setCursorException(buildCursorExceptionMessage(
                            nextPageId,
                            versionContext,
                            snapshotVersion,
                            oldestRegionTransactionMarker(regionalPageFile),
                            regionalPageFile.allocatedRegions(),
                            regionalPageFile.getPageFile().getLastPageId(),
                            nextReference));
                    return snapshotPageId;
                }
                oldSnapshotsLoaded++;
            }
        }
    }

    /**
     * Allocation is keyed by the committing transaction id, and the same id is written as the
     * copy's page horizon after the store page content is copied in.
     */
    long copyPage(PageCursor storeCursor, long committingTransactionId) {
        long pageReference = regionalPageFile.allocatePage(committingTransactionId);
        try {
            try (var pageCursor = regionalPageFile.ioReference(pageReference, 290)) {
                if (!pageCursor.next()) {
                    throw new IllegalStateException(
                            "Failed to create page copy cursor for page reference: " + pageReference);
                }
                storeCursor.copyPage(pageCursor);
                pageCursor.setPageHorizon(committingTransactionId);
                return pageReference;
            }
        } catch (IOException io) {
            throw new UncheckedIOException(io);
        }
    }

    private long copyPageFromStoreFile(MuninnPageCursor pageCursor, long committingTransactionId, long chainHeadVersion) {
        long copyPageReference;
        // A head version of zero takes the region page reference without copying the store page or
        // reporting a copy to the tracer; any other head is copied.
        if (chainHeadVersion == 0L) {
            copyPageReference = regionalPageFile.regionPageReference();
        } else {
            copyPageReference = copyPage(pageCursor, committingTransactionId);
            pageCursor.tracer.pageCopied(pageCursor.pinnedPageRef, committingTransactionId);
        }
        return copyPageReference;
    }

    @VisibleForTesting
    PageCursor readCursor(long reference) throws IOException {
        PageCursor pageCursor = regionalPageFile.ioReference(reference, PF_SHARED_READ_LOCK);
        if (!pageCursor.next()) {
            throw new IllegalStateException("Fail to open read cursor at page reference: " + reference);
        }
        return pageCursor;
    }

    @VisibleForTesting
    public Path getStoragePath() {
        return regionalPageFile.getPath();
    }

    @VisibleForTesting
    public boolean isClosed() {
        return closed;
    }

    @VisibleForTesting
    public RegionCollector getCollector() {
        return collector;
    }

    @VisibleForTesting
    RegionalPageFile getRegionalPageFile() {
        return regionalPageFile;
    }

    private static String buildCursorExceptionMessage(
            long requestedPageId,
            VersionContext versionContext,
            long latestVersion,
            long oldestRegionStatus,
            long totalRegions,
            long lastPage,
            long lastFollowedReference) {
        // Everything is passed in by the callers; the two reference values print in hex and the
        // rest in decimal.
        return ("Requested snapshot for page with id %d not found. Last closed transaction id: %d (not yet visible set: %s); "
                        + "highest close %d; available page version: %d. "
                        + "Oldest snapshot region transaction marker: %x. "
                        + "Total regions: %d. "
                        + "File last page: %d. "
                        + "Last followed reference: %x")
                .formatted(
                        requestedPageId,
                        versionContext.highestGapFree(),
                        notVisibleTransactionsIds(versionContext),
                        versionContext.highestClosed(),
                        latestVersion,
                        oldestRegionStatus,
                        totalRegions,
                        lastPage,
                        lastFollowedReference);
    }

    private static String notVisibleTransactionsIds(VersionContext versionContext) {
        var notVisibleIds = versionContext.notVisibleTransactionIds();
        // An empty set prints as the word "empty" rather than as empty brackets.
        if (notVisibleIds.length == 0) {
            return "empty";
        }
        return Arrays.toString(notVisibleIds);
    }

    /**
     * Returns the smallest non-zero region marker, ignoring zero markers; markers 0, 15 and 9 give
     * 9, and with no non-zero marker the result is Long.MAX_VALUE.
     */
    private static long oldestRegionTransactionMarker(RegionalPageFile regionalPageFile) throws IOException {
        try (RegionalPageFile.RegionCursor regionCursor = regionalPageFile.regionCursor()) {
            long oldestVisibleRegions = Long.MAX_VALUE;
            while (regionCursor.next()) {
                Long regionTx = regionCursor.get();
                if (0L != regionTx) {
                    oldestVisibleRegions = Math.min(oldestVisibleRegions, regionTx);
                }
            }
            return oldestVisibleRegions;
        }
    }
}
