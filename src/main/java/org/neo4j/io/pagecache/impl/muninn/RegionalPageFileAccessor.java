/*
 * Splits pages from a RegionalPageFile into byte areas: each reference keeps the page reference in
 * its upper 48 bits and a byte offset in its lower 16. allocate bumps the offset in a lock-free
 * state word, and fetches a new page when a request does not fit or brings a higher visibility
 * boundary. reader and writer open cursors at a reference's offset, and writer stamps the page
 * horizon that the eviction bouncer checks before flushing.
 */
package org.neo4j.io.pagecache.impl.muninn;

import static org.neo4j.io.pagecache.PagedFile.PF_SHARED_READ_LOCK;
import static org.neo4j.io.pagecache.PagedFile.PF_SHARED_WRITE_LOCK;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.neo4j.io.pagecache.PageCursor;

public class RegionalPageFileAccessor implements VersionStorageAccessor {
    private static final long OFFSET_MASK =      0b0000000000000000000000000000000000000000000000001111111111111111L;
    private static final long REFERENCE_MASK =   0b1111111111111111111111111111111111111111111111110000000000000000L;
    private static final long LOCATION_MASK =    0b0000000000000000111111111111111111111111111111111111111111111111L;
    private static final long STATE_MASK =       0b0111111111111111111111111111111111111111111111111111111111111111L;
    private static final long SWITCH_MASK =      0b1000000000000000000000000000000000000000000000000000000000000000L;

    private final RegionalPageFile regionalPageFile;
    private final int maxAreaSize;
    private volatile long currentVisibilityBoundary = 0;
    private final AtomicLong state = new AtomicLong();

    public RegionalPageFileAccessor(RegionalPageFile regionalPageFile) {
        this.regionalPageFile = regionalPageFile;
        // Capped at 65535 so every offset fits in the 16 offset bits.
        this.maxAreaSize = Math.min(regionalPageFile.payloadSize(), (int) OFFSET_MASK);
        // we mark state as full in order to force page allocation on first request
        state.set(maxAreaSize);
    }

    @Override
    public long allocate(long visibilityBoundary, int requestedSize) throws IOException {
        if (requestedSize > maxAreaSize || requestedSize < 1) {
            throw new IllegalArgumentException(
                    "Can't allocate requested " + requestedSize + " bytes. Minimum 1, maximum " + maxAreaSize);
        }

        long currentState;
        long newState;
        do {
            currentState = state.get() & STATE_MASK;
            long offset = currentState & OFFSET_MASK;
            long ref = currentState & REFERENCE_MASK;

            // A boundary above the highest seen so far also starts a fresh page, so such data
            // never shares a page opened at an older boundary. Only the CAS winner fetches the
            // page; other threads spin because their masked CAS fails while the switch bit is set.
            if (offset + requestedSize > maxAreaSize || currentVisibilityBoundary < visibilityBoundary) {
                if (state.compareAndSet(currentState, currentState | SWITCH_MASK)) {
                    currentVisibilityBoundary = Long.max(currentVisibilityBoundary, visibilityBoundary);
                    long newRef = regionalPageFile.allocatePage(visibilityBoundary);
                    // Masking clears the offset bits, so the new page fills from offset 0.
                    state.set(newRef & REFERENCE_MASK);
                }
                // force a retry against the updated state
                currentState = -1;
            }
            newState = ref | (offset + requestedSize);
        } while (!state.compareAndSet(currentState, newState));

        // Returns the state before the bump, which is the start of the granted area: at offset
        // 100, a 50-byte request returns ref|100 and leaves ref|150.
        return currentState;
    }

    @Override
    public PageCursor reader(long reference) throws IOException {
        return openCursor(reference, PF_SHARED_READ_LOCK);
    }

    @Override
    public PageCursor writer(long reference, long horizon) throws IOException {
        var pageCursor = openCursor(reference, PF_SHARED_WRITE_LOCK);
        pageCursor.setPageHorizon(horizon);
        return pageCursor;
    }

    @Override
    public int maxAreaSize() {
        return maxAreaSize;
    }

    @Override
    public long referenceLocation(long reference) {
        // Drops the sequence bits, keeping region, page and offset.
        return reference & LOCATION_MASK;
    }

    @Override
    public long fullReference(long location) {
        // Location 0 would be region 0, page 0, offset 0, which allocatePage never hands out, so 0
        // can stand for no reference and is kept as 0.
        return location == 0 ? 0 : regionalPageFile.currentSequence() | location;
    }

    private PageCursor openCursor(long reference, int flags) throws IOException {
        var offset = (int) (reference & OFFSET_MASK);
        long rpfReference = reference & REFERENCE_MASK;
        MuninnPageCursor pageCursor = regionalPageFile.ioReference(rpfReference, flags);
        if (pageCursor.next()) {
            // align cursor to requested offset
            pageCursor.setOffset(offset);
        } else {
            // Closed before throwing so a failed open does not leave the cursor open.
            pageCursor.close();
            throw new IOException("Failed to open cursor for provided reference " + reference);
        }
        return pageCursor;
    }
}
