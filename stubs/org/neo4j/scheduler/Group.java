// Stand-in (stubs/) for the scheduler's job groups; a group names the threads of its jobs.
package org.neo4j.scheduler;

public enum Group {
    STORAGE_MAINTENANCE
}
