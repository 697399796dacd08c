/*
 * Reads and writes one page at a time through a pinned frame of the page cache. next pins a page
 * and takes either the write lock or a read stamp. unpin releases both, together with any snapshot
 * cursor, and both close and moving on go through it. The typed get and put calls address the
 * payload after the page header and raise a bounds flag instead of throwing.
 */
package org.neo4j.io.pagecache.impl.muninn;

import static org.neo4j.io.pagecache.impl.muninn.MuninnPageCache.UNSAFE;

import java.io.IOException;
import java.nio.ByteOrder;

import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.PagedFile;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.VersionContext;
import org.neo4j.io.pagecache.tracing.PinEvent;
import org.neo4j.io.pagecache.tracing.cursor.PageCursorTracer;

/**
 * Cursor of a {@link MuninnPagedFile}. A write cursor holds the write lock of the page it is on; a read cursor is
 * optimistic and checks its reads with {@link #shouldRetry()}. On a multi-versioned file with a version storage, a
 * write cursor keeps a snapshot of the page before the first write of its transaction, and a read cursor that cannot
 * see the page's version reads the newest snapshot it can see instead, while reporting its own page id.
 */
public final class MuninnPageCursor extends PageCursor {
    private static final boolean NATIVE_LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

    /**
     * Page data is always little-endian, so getLongAt, putLongAt and the short and int accessors
     * swap bytes only on a big-endian platform.
     */
    final boolean littleEndian = true;
    final PageCursorTracer tracer = PageCursorTracer.NULL;
    /** Start of the page, header included; the zeroed scratch page when the cursor is on no page. */
    long pointer;
    long pinnedPageRef;
    /** Version in the header of the pinned page. */
    long version;

    private final MuninnPagedFile pagedFile;
    private final MuninnPageCache pageCache;
    private final CursorContext context;
    private final boolean write;
    private final boolean versioned;
    /**
     * The page that next() with no argument moves to: the start page at first, then one past the
     * last page visited.
     */
    private long nextPageId;
    private long currentPageId = -1;
    private int frame = -1;
    /**
     * Number of payload bytes the cursor may touch, which is the page size minus the header. It is
     * 0 when the cursor is on no page, so every access is then out of bounds.
     */
    private int limit;
    private long readStamp;
    /**
     * Set by retrySnapshot while loadReadSnapshot runs. It makes startRead take a new stamp and
     * read the header again.
     */
    private boolean snapshotRetry;
    /**
     * Cursor on the snapshot page that is read instead of this page. This cursor owns it and unpin
     * closes it.
     */
    private MuninnPageCursor snapshotCursor;
    private int offset;
    private int mark;
    private boolean outOfBounds;
    private String cursorException;

    MuninnPageCursor(MuninnPagedFile pagedFile, long pageId, int pfFlags, CursorContext context) {
        this.pagedFile = pagedFile;
        this.pageCache = pagedFile.pageCache;
        this.context = context;
        this.write = (pfFlags & PagedFile.PF_SHARED_WRITE_LOCK) != 0;
        // Snapshots need both a page header and a real version storage. A multi-versioned file
        // over EMPTY_STORAGE reads and writes head pages only.
        this.versioned = pagedFile.headerSize != 0 && pagedFile.versionStorage != VersionStorage.EMPTY_STORAGE;
        this.nextPageId = pageId;
        this.pointer = pageCache.scratchPointer();
        this.pinnedPageRef = pageCache.scratchPageRef();
    }

    static long getLongAt(long address, boolean littleEndian) {
        long value = UNSAFE.getLong(address);
        return littleEndian == NATIVE_LITTLE_ENDIAN ? value : Long.reverseBytes(value);
    }

    static void putLongAt(long address, long value, boolean littleEndian) {
        UNSAFE.putLong(address, littleEndian == NATIVE_LITTLE_ENDIAN ? value : Long.reverseBytes(value));
    }

    PagedFile getPagedFile() {
        return pagedFile;
    }

    @Override
    public boolean next() throws IOException {
        return next(nextPageId);
    }

    @Override
    public boolean next(long pageId) throws IOException {
        // Leaving the current page first releases its pin and lock, so a cursor never holds two
        // pages at once.
        unpin();
        nextPageId = pageId + 1;
        // Past the last page, a read cursor ends while a write cursor grows the file to cover the
        // page. With last page 9, next(12) on a write cursor makes 12 the last page.
        if (pageId > pagedFile.getLastPageId()) {
            if (!write) {
                return false;
            }
            pagedFile.increaseLastPageIdTo(pageId);
        }
        frame = pageCache.pin(pagedFile, pageId);
        currentPageId = pageId;
        pointer = pageCache.frameAddress(frame);
        pinnedPageRef = pageCache.pageRef(frame);
        limit = pagedFile.payloadSize();
        offset = 0;
        if (write) {
            pageCache.writeLock(frame);
            version = pagedFile.headerSize != 0 ? getLongAt(pointer, littleEndian) : 0;
            stampVersion(context.getVersionContext());
        } else {
            startRead();
        }
        return true;
    }

    /**
     * Before the first write of a transaction to the page, the storage keeps the page as it is, and the header gets
     * the committing transaction and the reference of that snapshot.
     */
    private void stampVersion(VersionContext versionContext) {
        // A snapshot is taken only once per transaction and page. After stamping, the header holds
        // the committing id, so later writes of the same transaction return here.
        if (!versioned || !versionContext.initializedForWrite()
                || version == versionContext.committingTransactionId()) {
            return;
        }
        long reference;
        try {
            reference = pagedFile.versionStorage.createPageSnapshot(this, versionContext, version, PinEvent.NULL);
        } catch (Throwable t) {
            unpin();
            throw t;
        }
        version = versionContext.committingTransactionId();
        // Header layout: the version at offset 0 and the snapshot reference at offset 8. Both are
        // written after the snapshot was taken from the unchanged page.
        putLongAt(pointer, version, littleEndian);
        putLongAt(pointer + Long.BYTES, reference, littleEndian);
    }

    /** Takes the read stamp and, when the page's version is not visible, moves onto the visible snapshot. */
    private void startRead() {
        do {
            readStamp = pageCache.readStamp(frame);
            snapshotRetry = false;
            if (pagedFile.headerSize != 0) {
                version = getLongAt(pointer, littleEndian);
                // The stamp is taken before the header is read, so validateReadStamp catches a
                // writer that changes the header in between.
                if (versioned && context.isNotVisibleVersion(version)) {
                    pagedFile.versionStorage.loadReadSnapshot(this, context.getVersionContext(), PinEvent.NULL);
                }
            }
            // Only retrySnapshot sets this flag, when the page changed while the storage looked
            // for a snapshot.
            if (snapshotRetry) {
                Thread.onSpinWait();
            }
        } while (snapshotRetry);
    }

    /** True when the page changed since the read began; the header is then read again. */
    boolean retrySnapshot() {
        snapshotRetry = !pageCache.validateReadStamp(frame, readStamp);
        return snapshotRetry;
    }

    /** Reads from the snapshot cursor's page from now on; the snapshot cursor is closed when this one moves on. */
    void remapSnapshot(MuninnPageCursor snapshotCursor) {
        this.snapshotCursor = snapshotCursor;
        // Only the pointer moves. currentPageId, frame and limit stay those of this page, so the
        // caller keeps seeing its own page id.
        this.pointer = snapshotCursor.pointer;
    }

    @Override
    public void setPageHorizon(long horizon) {
        // The horizon goes to the pinned frame's metadata, never to a snapshot's; off a page the
        // call does nothing.
        if (frame >= 0) {
            PageMetadata.setPageHorizon(pinnedPageRef, horizon);
        }
    }

    private void unpin() {
        // The snapshot cursor is closed first. The write lock is then released before the pin, so
        // the clock cannot evict a frame whose lock word still counts this writer.
        if (snapshotCursor != null) {
            snapshotCursor.close();
            snapshotCursor = null;
        }
        if (frame >= 0) {
            if (write) {
                pageCache.writeUnlock(frame);
            }
            pageCache.unpin(frame);
            frame = -1;
        }
        currentPageId = -1;
        pointer = pageCache.scratchPointer();
        pinnedPageRef = pageCache.scratchPageRef();
        limit = 0;
        version = 0;
    }

    @Override
    public boolean shouldRetry() throws IOException {
        // A write cursor holds the lock, so its reads cannot be stale, and an unpinned cursor has
        // nothing to check.
        if (write || frame < 0) {
            return false;
        }
        // On a snapshot, the snapshot cursor's own stamp decides. Otherwise this cursor takes a
        // new stamp and reloads the header, and may move onto a snapshot.
        boolean retry = snapshotCursor != null
                ? snapshotCursor.shouldRetry()
                : !pageCache.validateReadStamp(frame, readStamp);
        if (retry) {
            // The offset goes back to 0 so the caller rereads from the start of the payload.
            offset = 0;
            if (snapshotCursor == null) {
                startRead();
            }
        }
        return retry;
    }

    @Override
    public long getCurrentPageId() {
        return currentPageId;
    }

    @Override
    public int copyPage(PageCursor targetCursor) {
        var target = (MuninnPageCursor) targetCursor;
        // If either cursor is on no page, that is a bounds error and nothing is copied.
        if (frame < 0 || target.frame < 0) {
            outOfBounds = true;
            return 0;
        }
        // Copies the whole page, header included, from wherever this cursor reads, including a
        // snapshot.
        UNSAFE.copyMemory(pointer, target.pointer, pagedFile.pageSize);
        return pagedFile.pageSize;
    }

    @Override
    public boolean checkAndClearBoundsFlag() {
        boolean bounds = outOfBounds;
        outOfBounds = false;
        return bounds;
    }

    @Override
    public void setCursorException(String message) {
        cursorException = message;
    }

    @Override
    public void checkAndClearCursorException() throws IOException {
        String message = cursorException;
        if (message != null) {
            cursorException = null;
            throw new IOException(message);
        }
    }

    @Override
    public void close() {
        unpin();
    }

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public void mark() {
        mark = offset;
    }

    @Override
    public void setOffsetToMark() {
        offset = mark;
    }

    /** Address of {@code size} bytes at the payload offset, or 0 with the bounds flag raised when outside the payload. */
    private long address(int offset, int size) {
        // Rejects any access that does not fit the payload. On a multi-versioned file the payload
        // is 8192 - 16 = 8176 bytes, so getLong at 8168 is in bounds and getLong at 8169 is not.
        if (offset < 0 || offset > limit - size) {
            outOfBounds = true;
            return 0;
        }
        // Offsets count from the end of the header, so payload offset 0 is byte 16 of a
        // multi-versioned page.
        return pointer + pagedFile.headerSize + offset;
    }

    @Override
    public byte getByte(int offset) {
        long address = address(offset, Byte.BYTES);
        // A rejected access returns 0, and the bounds flag tells the caller afterwards.
        return address == 0 ? 0 : UNSAFE.getByte(address);
    }

    @Override
    public void putByte(int offset, byte value) {
        long address = address(offset, Byte.BYTES);
        if (address != 0) {
            UNSAFE.putByte(address, value);
        }
    }

    @Override
    public short getShort(int offset) {
        long address = address(offset, Short.BYTES);
        short value = address == 0 ? 0 : UNSAFE.getShort(address);
        return littleEndian == NATIVE_LITTLE_ENDIAN ? value : Short.reverseBytes(value);
    }

    @Override
    public void putShort(int offset, short value) {
        long address = address(offset, Short.BYTES);
        if (address != 0) {
            UNSAFE.putShort(address, littleEndian == NATIVE_LITTLE_ENDIAN ? value : Short.reverseBytes(value));
        }
    }

    @Override
    public int getInt(int offset) {
        long address = address(offset, Integer.BYTES);
        int value = address == 0 ? 0 : UNSAFE.getInt(address);
        return littleEndian == NATIVE_LITTLE_ENDIAN ? value : Integer.reverseBytes(value);
    }

    @Override
    public void putInt(int offset, int value) {
        long address = address(offset, Integer.BYTES);
        if (address != 0) {
            UNSAFE.putInt(address, littleEndian == NATIVE_LITTLE_ENDIAN ? value : Integer.reverseBytes(value));
        }
    }

    @Override
    public long getLong(int offset) {
        long address = address(offset, Long.BYTES);
        return address == 0 ? 0 : getLongAt(address, littleEndian);
    }

    @Override
    public void putLong(int offset, long value) {
        long address = address(offset, Long.BYTES);
        if (address != 0) {
            putLongAt(address, value, littleEndian);
        }
    }

    @Override
    public byte getByte() {
        // Relative accessors advance the offset even when the access was out of bounds.
        byte value = getByte(offset);
        offset += Byte.BYTES;
        return value;
    }

    @Override
    public void putByte(byte value) {
        putByte(offset, value);
        offset += Byte.BYTES;
    }

    @Override
    public short getShort() {
        short value = getShort(offset);
        offset += Short.BYTES;
        return value;
    }

    @Override
    public void putShort(short value) {
        putShort(offset, value);
        offset += Short.BYTES;
    }

    @Override
    public int getInt() {
        int value = getInt(offset);
        offset += Integer.BYTES;
        return value;
    }

    @Override
    public void putInt(int value) {
        putInt(offset, value);
        offset += Integer.BYTES;
    }

    @Override
    public long getLong() {
        long value = getLong(offset);
        offset += Long.BYTES;
        return value;
    }

    @Override
    public void putLong(long value) {
        putLong(offset, value);
        offset += Long.BYTES;
    }
}
