// Stand-in (stubs/) for the handle of a scheduled job.
package org.neo4j.scheduler;

import java.util.concurrent.ExecutionException;

public interface JobHandle<T> {
    /** Stops further runs of the job; a run in progress finishes. */
    void cancel();

    /** Waits until no run of the job is in progress. */
    void waitTermination() throws InterruptedException, ExecutionException;
}
