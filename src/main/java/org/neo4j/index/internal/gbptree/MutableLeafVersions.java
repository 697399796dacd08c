/*
 * Keeps the version and location of each position of a leaf in two parallel arrays, filled through
 * set and clear. A version of 0 marks an empty position, so presence, the live count and the
 * horizon collapse all test for a non-zero version.
 */
package org.neo4j.index.internal.gbptree;

final class MutableLeafVersions implements LeafVersions {
    private final long[] versions;
    private final long[] locations;

    MutableLeafVersions(int size) {
        this.versions = new long[size];
        this.locations = new long[size];
    }

    @Override
    public long version(int pos) {
        return versions[pos];
    }

    @Override
    public long location(int pos) {
        return locations[pos];
    }

    @Override
    public boolean isPresent(int pos) {
        // Zero is reserved for absent, so a position set with version 0 counts as not present.
        return versions[pos] != 0L;
    }

    void set(int pos, long version, long location) {
        versions[pos] = version;
        locations[pos] = location;
    }

    void clear(int pos) {
        versions[pos] = 0L;
        locations[pos] = 0L;
    }

    /** Clears the present entries whose version is at or below the given horizon. */
    void collapseBelow(long horizon) {
        for (int i = 0; i < versions.length; i++) {
            // Example: versions [5, 9, 0] with horizon 7 clear only position 0; the zero slot is
            // skipped and 9 stays.
            if (versions[i] != 0L && versions[i] <= horizon) {
                clear(i);
            }
        }
    }

    @Override
    public int liveCount() {
        int count = 0;
        for (long version : versions) {
            if (version != 0L) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean allLiveAt(long version) {
        for (int i = 0; i < versions.length; i++) {
            // The first mismatch ends the scan. Every position, empty ones included, must carry
            // exactly this version and location 0, so an array with any empty slot matches only at
            // version 0.
            if (versions[i] != version || locations[i] != 0L) {
                return false;
            }
        }
        return true;
    }
}
