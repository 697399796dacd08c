/*
 * Traces a page pin with how many snapshots it loaded; NULL ignores it.
 */
package org.neo4j.io.pagecache.tracing;

public interface PinEvent {
    PinEvent NULL = snapshotsLoaded -> {};

    void snapshotsLoaded(int snapshotsLoaded);
}
