/*
 * Declares how callers reach byte areas in a version storage, plus an accessor that refuses every
 * allocation and cursor. A caller allocates an area, then opens writer or reader cursors by the
 * returned reference. Storing a reference keeps only its location, which fullReference turns back
 * into a reference.
 */
package org.neo4j.io.pagecache.impl.muninn;

import java.io.IOException;

import org.neo4j.io.pagecache.PageCursor;

/**
 * Allocates, reads and writes byte areas in a version storage. A reference names an area; its location is the part
 * of the reference that is stored, and {@link #fullReference(long)} restores the rest.
 */
public interface VersionStorageAccessor {
    /** Accessor of a storage that has no room: every allocation and cursor is refused. */
    VersionStorageAccessor EMPTY_ACCESSOR = new VersionStorageAccessor() {
        @Override
        public long allocate(long visibilityBoundary, int size) {
            throw new UnsupportedOperationException("No version storage.");
        }

        @Override
        public PageCursor reader(long reference) {
            throw new UnsupportedOperationException("No version storage.");
        }

        @Override
        public PageCursor writer(long reference, long horizon) {
            throw new UnsupportedOperationException("No version storage.");
        }

        @Override
        public int maxAreaSize() {
            return 0;
        }

        // With no storage nothing is split off, so location and reference are the same value and
        // the round trip through fullReference is an identity.
        @Override
        public long referenceLocation(long reference) {
            return reference;
        }

        @Override
        public long fullReference(long location) {
            return location;
        }
    };

    /** Allocates an area of {@code size} bytes for data that readers up to {@code visibilityBoundary} may need. */
    long allocate(long visibilityBoundary, int size) throws IOException;

    /** A read cursor at the area's start. */
    PageCursor reader(long reference) throws IOException;

    /** A write cursor at the area's start; the page may not be flushed until cleanup passes {@code horizon}. */
    PageCursor writer(long reference, long horizon) throws IOException;

    /**
     * The empty accessor reports 0, matching that it can allocate nothing.
     */
    int maxAreaSize();

    long referenceLocation(long reference);

    long fullReference(long location);
}
