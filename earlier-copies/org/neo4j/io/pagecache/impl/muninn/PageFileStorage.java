/*
 * Keeps older versions of pages so that readers can see past states: before a page changes, a copy
 * goes into a regional page file, and readers walk a chain of copies back to one their version
 * context can see. Each copy starts with an 8-byte version followed by an 8-byte reference to the
 * next older copy. loadReadSnapshot reads the head reference from the live page, opens a cursor on
 * the regional file and lets findSnapshot follow references until it finds a visible version or
 * the chain ends. The constructor builds the regional file, the region collector and the accessor
 * around the one shared regional file; init must run before use, and close shuts the collector
 * before the file.
 */
package org.neo4j.io.pagecache.impl.muninn;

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

/**
 * File-based version storage. Page snapshots are copied into a regional page file and linked into chains
 * that are followed when a reader needs an older version of a page.
 */
public class PageFileStorage extends LifecycleAdapter implements VersionStorage {
    /**
     * Counter shared by all instances, so that each new storage draws a different seed; its start
     * value is random in [1, 32768).
     */
    private static final AtomicLong SEED_SOURCE = new AtomicLong(ThreadLocalRandom.current().nextLong(1L, 32768L));

    final RegionalPageFile regionalPageFile;
    private final RegionCollector collector;
    private final RegionalPageFileAccessor regionalPageFileAccessor;
    /**
     * Written by close and read by isClosed; volatile so that a close on one thread is visible to
     * readers on other threads.
     */
    private volatile boolean closed;

    public PageFileStorage(PageCache pageCache, IOController ioController, JobScheduler jobScheduler, LogProvider logProvider,
            Dependencies dependencies, VersionStorageTracer versionStorageTracer, Config config, Path directory) {
        // Fails before any regional file or collector is created.
        Objects.requireNonNull(directory, "File based versioned store requires location to be configured.");
        this.regionalPageFile = new RegionalPageFile(pageCache, ioController, getSequenceSeed(), config, directory,
                logProvider, versionStorageTracer, dependencies);
        this.collector = new RegionCollector(jobScheduler, regionalPageFile, logProvider, dependencies, config, versionStorageTracer);
        this.regionalPageFileAccessor = new RegionalPageFileAccessor(regionalPageFile);
    }

    /**
     * Wraps the counter into [1, 32767]: a counter value of 32766 becomes 32767 % 32767 + 1 = 1,
     * and 100 becomes 102.
     */
    private static long getSequenceSeed() {
        // seed in range [1, 32767]
        return (SEED_SOURCE.incrementAndGet() % 32767L) + 1L;
    }

    @Override
    public void init() throws Exception {
        regionalPageFile.init();
    }

    public void loadReadSnapshot(MuninnPageCursor pageCursor, VersionContext versionContext,
            PinEvent pinEvent) {
        // The caller must supply a version context with a real highest closed id, not the
        // Long.MAX_VALUE value.
        assert versionContext.highestClosed() != Long.MAX_VALUE;
        // the reference to the next page in the chain is stored right after the page version
        long chainHeadNextReference = MuninnPageCursor.getLongAt(pageCursor.pointer + 8L, pageCursor.littleEndian);
        // If retrySnapshot reports that the live page must be read again, the head reference may
        // be inconsistent, so no chain is opened.
        if (pageCursor.retrySnapshot()) {
            return;
        }
        MuninnPageCursor readCursor = null;
        try {
            // Positions a cursor on the regional page that holds the newest copy; this cursor
            // becomes the chain walker.
            readCursor = (MuninnPageCursor) regionalPageFile.ioReference(chainHeadNextReference, 1);

            if (!readCursor.next()) {
                // The error is recorded and the chain is not walked.
                pageCursor.setCursorException(
                        buildCursorExceptionMessage(pageCursor.getCurrentPageId(), versionContext, pageCursor.version,
                                oldestRegionTransactionMarker(regionalPageFile)));
                // Closed here because it will not be handed to the page cursor.
                readCursor.close();
                return;
            }
            long snapshotPageId = findSnapshot(pageCursor, readCursor, versionContext, pinEvent);
            // remap only when both the read cursor and the found snapshot are bound to a page, else close it
            if (readCursor.getCurrentPageId() != -1L && snapshotPageId != -1L) {
                // The page cursor takes over the read cursor to serve the snapshot, so the read
                // cursor is not closed on this path.
                pageCursor.remapSnapshot(readCursor);
            } else {
                readCursor.close();
            }
        } catch (IllegalStateException ise) {
            pageCursor.setCursorException(
                    "IllegalStateException when following chain with head reference "
                            + Long.toHexString(chainHeadNextReference) + ". " + ise.getMessage());
            IOUtils.closeAllSilently(readCursor);
        } catch (IOException io) {
            // IO failures close the read cursor and then propagate unchecked.
            IOUtils.closeAllSilently(readCursor);
            throw new UncheckedIOException(io);
        }
    }

    public long createPageSnapshot(MuninnPageCursor pageCursor, VersionContext versionContext,
            long chainHeadVersion, PinEvent pinEvent) {
        assert versionContext.initializedForWrite();
        long committingTransactionId = versionContext.committingTransactionId();
        // A chain head newer than the committing transaction means a later write already happened:
        // head 12 with mutator 10 throws, while equal versions pass.
        if (chainHeadVersion > committingTransactionId) {
            throw new IllegalStateException(
                    "Out of order page mutations. Head:" + chainHeadVersion + ", mutator version: " + committingTransactionId
                            + ", file page id: " + PageList.getFilePageId(pageCursor.pinnedPageRef) +
                            ", file: " + pageCursor.pagedFile.path());
        }
        return copyPageFromStoreFile(pageCursor, committingTransactionId, chainHeadVersion);
    }

    @Override
    public VersionStorageAccessor accessor() {
        return regionalPageFileAccessor;
    }

    public long size() throws IOException {
        return regionalPageFile.fileSize();
    }

    @Override
    public void shutdown() throws Exception {
        close();
    }

    public void close() {
        if (!closed) {
            collector.close();
            regionalPageFile.close();
            closed = true;
        }
    }

    // walks the chain of snapshots until a version visible to the given version context is found
    private long findSnapshot(MuninnPageCursor pageCursor, MuninnPageCursor snapshotCursor,
            VersionContext versionContext, PinEvent pinEvent) throws IOException {
        // Starts at 1 because the head copy is already loaded when the walk begins.
        int oldSnapshotsLoaded = 1;
        long[] notVisibleIds = versionContext.notVisibleTransactionIds();
        long highestClosed = versionContext.highestClosed();
        // Ends only through a return; when shouldRetry is true, the same page is read again
        // without advancing.
        while (true) {
            long snapshotVersion = MuninnPageCursor.getLongAt(snapshotCursor.pointer, snapshotCursor.littleEndian);
            long nextReference = MuninnPageCursor.getLongAt(snapshotCursor.pointer + 8L,
                    snapshotCursor.littleEndian);
            if (!snapshotCursor.shouldRetry()) {
                long snapshotPageId = snapshotCursor.getCurrentPageId();
                // A copy is visible if it is no newer than the highest closed id and not in the
                // not-visible set: with highestClosed 20 and notVisible [18], version 18 is
                // skipped and version 15 is returned.
                if (snapshotVersion <= highestClosed && !TransactionIdSnapshot.isNotVisible(notVisibleIds, snapshotVersion)) {
                    pinEvent.snapshotsLoaded(oldSnapshotsLoaded);
                    return snapshotPageId;
                }
                long nextPageId = regionalPageFile.referenceToPageId(nextReference);
                // When the next page cannot be pinned, the walk ends, the error is recorded on the
                // reader's cursor, and the id of the last page read is returned.
                if (!snapshotCursor.next(nextPageId)) {
                    pinEvent.snapshotsLoaded(oldSnapshotsLoaded);
                    pageCursor.setCursorException(
                            buildCursorExceptionMessage(nextPageId, versionContext, snapshotVersion,
                                    oldestRegionTransactionMarker(regionalPageFile)));
                    return snapshotPageId;
                }
                oldSnapshotsLoaded++;
            }
        }
    }

    /**
     * Allocates a regional page tagged with the committing transaction, copies the store page into
     * it, and returns the new page's reference for the chain.
     */
    long copyPage(PageCursor storeCursor, long committingTransactionId) {
        long pageReference = regionalPageFile.allocatePage(committingTransactionId);
        try (PageCursor pageCursor = regionalPageFile.ioReference(pageReference, 290)) {
            if (pageCursor.next()) {
                storeCursor.copyPage(pageCursor);
                // mark the copy with the committing transaction id as its horizon
                pageCursor.setPageHorizon(committingTransactionId);
            } else {
                // An allocated page that cannot be pinned is treated as a broken state rather than
                // returning an unfilled copy.
                throw new IllegalStateException("Failed to create page copy cursor for page reference: " + pageReference);
            }
            return pageReference;
        } catch (IOException io) {
            throw new UncheckedIOException(io);
        }
    }

    private long copyPageFromStoreFile(MuninnPageCursor pageCursor, long committingTransactionId, long chainHeadVersion) {
        final long copyPageReference;
        // A chain head version of 0 makes no copy and returns the region's page reference; the
        // tracer is only told about real copies.
        if (chainHeadVersion == 0) {
            copyPageReference = regionalPageFile.regionPageReference();
        } else {
            copyPageReference = copyPage(pageCursor, committingTransactionId);
            pageCursor.tracer.pageCopied(pageCursor.pinnedPageRef, committingTransactionId);
        }
        return copyPageReference;
    }

    /**
     * Returns an open cursor that the caller must close; if the page cannot be pinned, the cursor
     * is left open and an exception is thrown.
     */
    @VisibleForTesting
    PageCursor readCursor(long reference) throws IOException {
        var pageCursor = regionalPageFile.ioReference(reference, 1);
        if (pageCursor.next()) {
            return pageCursor;
        }
        throw new IllegalStateException("Fail to open read cursor at page reference: " + reference);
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

    private static String buildCursorExceptionMessage(long requestedPageId, VersionContext versionContext,
            long latestVersion, long oldestRegionStatus) {
        return "Requested snapshot for page with id %d not found. Last closed transaction id: %d (not yet visible set: %s); available page version: %d. Oldest snapshot region transaction marker: %s.".formatted(requestedPageId,
                versionContext.committingTransactionId(), notVisibleTransactionsIds(versionContext), latestVersion,
                oldestRegionStatus);
    }

    private static String notVisibleTransactionsIds(VersionContext versionContext) {
        var notVisibleIds = versionContext.notVisibleTransactionIds();
        // Shows "empty" instead of "[]" so the message reads plainly.
        if (notVisibleIds.length == 0) {
            return "empty";
        }
        return Arrays.toString(notVisibleIds);
    }

    /**
     * Returns the smallest non-zero region marker: regions 0, 7 and 4 give 4. If all regions are
     * zero, or there are none, it returns Long.MAX_VALUE.
     */
    private static long oldestRegionTransactionMarker(RegionalPageFile regionalPageFile) throws IOException {
        try (RegionalPageFile.RegionCursor regionCursor = regionalPageFile.regionCursor()) {
            long oldestVisibleRegions = Long.MAX_VALUE;
            while (regionCursor.next()) {
                Long regionTx = regionCursor.get();
                if (0 != regionTx) {
                    oldestVisibleRegions = Math.min(oldestVisibleRegions, regionTx);
                }
            }
            return oldestVisibleRegions;
        }
    }
}
