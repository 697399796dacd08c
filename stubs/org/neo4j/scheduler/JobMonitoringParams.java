// Stand-in (stubs/) for the description a scheduled job is monitored under.
package org.neo4j.scheduler;

public record JobMonitoringParams(String description) {
    public static JobMonitoringParams systemJob(String description) {
        return new JobMonitoringParams(description);
    }
}
