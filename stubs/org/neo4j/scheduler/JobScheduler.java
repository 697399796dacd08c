// Stand-in (stubs/) for the database's job scheduler: recurring jobs run on a
// java.util.concurrent scheduled executor with daemon threads named after the job's group.
package org.neo4j.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class JobScheduler implements AutoCloseable {
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1, runnable -> {
        Thread thread = new Thread(runnable, "job-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    public JobHandle<?> scheduleRecurring(
            Group group, JobMonitoringParams monitoringParams, Runnable job, long initialDelay, long period, TimeUnit unit) {
        Object runLock = new Object();
        ScheduledFuture<?> future = executor.scheduleAtFixedRate(
                () -> {
                    synchronized (runLock) {
                        Thread.currentThread().setName(group + ": " + monitoringParams.description());
                        job.run();
                    }
                },
                initialDelay,
                period,
                unit);
        return new JobHandle<>() {
            @Override
            public void cancel() {
                future.cancel(false);
            }

            @Override
            public void waitTermination() {
                // A run in progress holds the lock, so taking it waits for that run to end.
                synchronized (runLock) {
                    return;
                }
            }
        };
    }

    @Override
    public void close() {
        executor.shutdownNow();
    }
}
