/*
 * Reads and writes the two longs of a frame's off-heap metadata record with volatile access: the
 * file page id at offset 0 and the horizon at offset 8.
 */
package org.neo4j.io.pagecache.impl.muninn;

import static org.neo4j.io.pagecache.impl.muninn.MuninnPageCache.UNSAFE;

/**
 * Off-heap metadata of a page frame, addressed by the frame's page reference: the id of the file page the frame
 * holds, and the page's horizon, the transaction id up to which readers may still need the page.
 */
final class PageMetadata {
    static final int SIZE = 16;
    private static final long FILE_PAGE_ID_OFFSET = 0;
    private static final long HORIZON_OFFSET = Long.BYTES;

    private PageMetadata() {}

    static long getAndResetPageHorizon(long pageRef) {
        // Returns the horizon and sets it to 0 in one atomic step.
        return UNSAFE.getAndSetLong(null, pageRef + HORIZON_OFFSET, 0);
    }

    static long getFilePageId(long pageRef) {
        return UNSAFE.getLongVolatile(null, pageRef + FILE_PAGE_ID_OFFSET);
    }

    static void setPageHorizon(long pageRef, long horizon) {
        UNSAFE.putLongVolatile(null, pageRef + HORIZON_OFFSET, horizon);
    }

    /** A frame loaded for another page starts with horizon 0. */
    static void assign(long pageRef, long filePageId) {
        UNSAFE.putLongVolatile(null, pageRef + FILE_PAGE_ID_OFFSET, filePageId);
        setPageHorizon(pageRef, 0);
    }
}
