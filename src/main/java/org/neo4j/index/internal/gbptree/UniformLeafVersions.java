package org.neo4j.index.internal.gbptree;

/**
 * Presents every position of a leaf as holding one shared version and location 0, storing only the
 * size and that version instead of arrays.
 */
final class UniformLeafVersions implements LeafVersions {
    private final int size;
    private final long version;

    UniformLeafVersions(int size, long version) {
        this.size = size;
        this.version = version;
    }

    @Override
    public long version(int pos) {
        return version;
    }

    @Override
    public long location(int pos) {
        return 0L;
    }

    @Override
    public boolean isPresent(int pos) {
        return version != 0L;
    }

    @Override
    public int liveCount() {
        return version != 0L ? size : 0;
    }

    @Override
    public boolean allLiveAt(long version) {
        // Location is always 0 here, so only the version needs comparing, matching the check in
        // MutableLeafVersions.
        return this.version == version;
    }
}
