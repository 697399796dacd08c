/*
 * Frees version-storage regions that no open reader can still need, and truncates the file tail
 * when it becomes unused. A recurring job calls markAndTruncate, which compares each region's
 * marker with the oldest cleanup horizon from TransactionVisibilityProvider, marks older regions
 * free, and passes the last still-used region to a TailObserver that decides on truncation. A
 * small lock state machine ensures only one collection runs at a time and that close waits for a
 * running pass and blocks later ones.
 */
package org.neo4j.io.pagecache.impl.muninn;

import com.neo4j.configuration.EnterpriseEditionInternalSettings;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.neo4j.common.DependencyResolver;
import org.neo4j.configuration.Config;
import org.neo4j.internal.helpers.VarHandleUtils;
import org.neo4j.io.pagecache.tracing.version.RegionCollectionEvent;
import org.neo4j.io.pagecache.tracing.version.VersionStorageTracer;
import org.neo4j.kernel.impl.api.TransactionVisibilityProvider;
import org.neo4j.logging.Log;
import org.neo4j.logging.LogProvider;
import org.neo4j.scheduler.Group;
import org.neo4j.scheduler.JobHandle;
import org.neo4j.scheduler.JobMonitoringParams;
import org.neo4j.scheduler.JobScheduler;
import org.neo4j.util.VisibleForTesting;

public class RegionCollector implements AutoCloseable {
    private static final String JOB_DESCRIPTION = "Version storage old data collector.";
    private final JobHandle<?> handle;
    private final Log log;
    private final VersionStorageTracer versionStorageTracer;
    private final DependencyResolver dependencyResolver;
    private final RegionalPageFile regionalPageFile;
    /**
     * Updated after every full region walk with the last still-used region, then handed to
     * attemptTruncate when it reports an unused tail.
     */
    private final TailObserver tailUsageInfo;
    private final RegionCollectorLock collectorLock = new RegionCollectorLock();

    public RegionCollector(
            JobScheduler jobScheduler,
            RegionalPageFile regionalPageFile,
            LogProvider logProvider,
            DependencyResolver dependencyResolver,
            Config config,
            VersionStorageTracer versionStorageTracer) {
        this.regionalPageFile = regionalPageFile;
        this.dependencyResolver = dependencyResolver;
        this.log = logProvider.getLog(getClass());
        this.versionStorageTracer = versionStorageTracer;
        this.tailUsageInfo = new TailObserver();
        this.handle = scheduleCollector(jobScheduler, config);
    }

    @VisibleForTesting
    public void markAndTruncate() {
        // Fails only once shutdown has begun, so runs that start after close do nothing.
        if (!collectorLock.takeTruncateLock()) {
            return;
        }

        try {
            long allocatedRegions = regionalPageFile.allocatedRegions();
            if (allocatedRegions < 2) {
                // nothing to collect until at least two regions are allocated
                return;
            }

            try (RegionalPageFile.RegionCursor regionCursor = regionalPageFile.regionCursor();
                    RegionCollectionEvent regionsCollection = versionStorageTracer.beginRegionCollection()) {
                // The provider is looked up on every pass, so the cleanup horizon reflects the
                // transactions open at that moment.
                var visibilityProvider = dependencyResolver.resolveDependency(TransactionVisibilityProvider.class);
                long cleanupHorizon = visibilityProvider.oldestCleanupHorizon();
                long latestUsedRegion = -1;
                long regionsVisited = 0;
                long markedFree = 0;
                while (regionCursor.next()) {
                    Long regionVisibilityBoundary = regionCursor.get();
                    long currentRegion = regionCursor.currentRegion();
                    // A zero marker is skipped but still counted as visited; with horizon 100 and
                    // markers 0, 50, 120, 80, regions 1 and 3 are freed and region 2 becomes the
                    // latest used region.
                    if (0L != regionVisibilityBoundary) {
                        if (regionVisibilityBoundary < cleanupHorizon) {
                            regionalPageFile.markRegionAsFree(currentRegion);
                            regionsCollection.regionMarkedFree(currentRegion);
                            markedFree++;
                        } else {
                            regionsCollection.regionStillUsed(currentRegion, regionVisibilityBoundary, cleanupHorizon);
                            latestUsedRegion = currentRegion;
                        }
                    }
                    regionsVisited++;
                }
                tailUsageInfo.updateTailInfo(latestUsedRegion);
                regionsCollection.regionsWalkCompleted(cleanupHorizon, latestUsedRegion, regionsVisited, markedFree);
                if (tailUsageInfo.unusedTail()) {
                    regionalPageFile.attemptTruncate(tailUsageInfo, regionsCollection);
                }
            } catch (Exception e) {
                log.error("Fail to mark free regions.", e);
            }
        } finally {
            collectorLock.releaseTruncateLock();
        }
    }

    @Override
    public void close() {
        // Taking the shutdown lock waits out any running pass, so cancellation never interrupts a
        // half-done walk.
        collectorLock.takeShutdownLock();
        if (handle != null) {
            handle.cancel();
            try {
                handle.waitTermination();
            } catch (CancellationException | InterruptedException | ExecutionException e) {
                // no-op
            }
        }
    }

    /**
     * The configured interval in seconds is used as both the first delay and the period between
     * runs.
     */
    private JobHandle<?> scheduleCollector(JobScheduler jobScheduler, Config config) {
        long collectorInterval = config.get(EnterpriseEditionInternalSettings.version_storage_collector_interval);
        return jobScheduler.scheduleRecurring(
                Group.STORAGE_MAINTENANCE,
                JobMonitoringParams.systemJob(RegionCollector.JOB_DESCRIPTION),
                this::markAndTruncate,
                collectorInterval,
                collectorInterval,
                TimeUnit.SECONDS);
    }

    /**
     * The state moves FREE to TRUNCATING and back for each pass, or FREE to SHUTDOWN once, stored
     * in a long reached through a VarHandle.
     */
    private static class RegionCollectorLock {
        private static final VarHandle STATE =
                VarHandleUtils.getVarHandle(MethodHandles.lookup(), RegionCollectorLock.class, "state", long.class);
        private static final long FREE = 0;
        private static final long TRUNCATING = 1;
        private static final long SHUTDOWN = 2;

        private long state = FREE;

        /**
         * The weak compare-and-set may fail spuriously, so it is retried in a loop, parking 100 ns
         * while another pass holds the lock.
         */
        private boolean takeTruncateLock() {
            for (; ; ) {
                long currentState = (long) STATE.getAcquire(this);
                if (currentState == SHUTDOWN) {
                    return false;
                }
                if (currentState == TRUNCATING) {
                    LockSupport.parkNanos(100);
                }
                if (STATE.weakCompareAndSetRelease(this, FREE, TRUNCATING)) {
                    return true;
                }
            }
        }

        private void takeShutdownLock() {
            for (; ; ) {
                long currentState = (long) STATE.getAcquire(this);
                if (currentState == SHUTDOWN) {
                    return;
                }
                if (currentState == TRUNCATING) {
                    LockSupport.parkNanos(100);
                }
                if (STATE.weakCompareAndSetRelease(this, FREE, SHUTDOWN)) {
                    return;
                }
            }
        }

        /**
         * A plain compare-and-set from TRUNCATING to FREE; if the state is anything else, it stays
         * unchanged.
         */
        public void releaseTruncateLock() {
            STATE.compareAndSet(this, TRUNCATING, FREE);
        }
    }
}
