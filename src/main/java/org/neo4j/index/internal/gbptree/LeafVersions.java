/*
 * A read-only view of a leaf's per-position versions and history locations.
 * FullVersionFormat.write consumes it, writing present positions and a sentinel for absent ones.
 */
package org.neo4j.index.internal.gbptree;

/**
 * Version and history location of each entry position of a leaf. A version of 0 means the position is absent.
 */
interface LeafVersions {
    long version(int pos);

    long location(int pos);

    boolean isPresent(int pos);

    /** Number of present positions. */
    int liveCount();

    /** True when every position is present at {@code version} with no history location. */
    boolean allLiveAt(long version);
}
