/*
 * Turns a raised bounds flag into an IllegalStateException naming the current page, clearing the
 * flag in the same call. The value histories call it after their retry loops end.
 */
package org.neo4j.index.internal.gbptree;

import org.neo4j.io.pagecache.PageCursor;

/**
 * Turns a cursor's raised bounds flag into an error, so a read outside the page is not taken for data.
 */
final class PointerChecking {
    private PointerChecking() {}

    static void checkOutOfBounds(PageCursor cursor) {
        if (cursor.checkAndClearBoundsFlag()) {
            throw new IllegalStateException(
                    "Read or write outside the page bounds on page " + cursor.getCurrentPageId());
        }
    }
}
