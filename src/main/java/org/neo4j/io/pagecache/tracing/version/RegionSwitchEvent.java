/*
 * Traces switching the active version storage region: the closed region, its closing marker and
 * the new region; NULL ignores it.
 */
package org.neo4j.io.pagecache.tracing.version;

public interface RegionSwitchEvent extends AutoCloseable {
    RegionSwitchEvent NULL = new RegionSwitchEvent() {
        @Override
        public void switchRegions(long closedRegion, long closingMarker, long newRegion) {}

        @Override
        public void close() {}
    };

    void switchRegions(long closedRegion, long closingMarker, long newRegion);

    @Override
    void close();
}
