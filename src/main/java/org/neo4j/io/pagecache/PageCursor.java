/*
 * Declares a cursor that works on one page at a time; methods without an offset use the cursor's
 * current offset, and out-of-payload accesses raise a flag instead of failing. Readers follow a
 * fixed order: next, then a read loop repeated while shouldRetry returns true, then
 * checkAndClearBoundsFlag and checkAndClearCursorException.
 */
package org.neo4j.io.pagecache;

import java.io.IOException;

/**
 * Cursor over the pages of a {@link PagedFile}. Offsets count from the start of the page's payload. A read or write
 * outside the payload touches no memory and raises the bounds flag instead.
 */
public abstract class PageCursor implements AutoCloseable {
    public abstract byte getByte();

    public abstract byte getByte(int offset);

    public abstract void putByte(byte value);

    public abstract void putByte(int offset, byte value);

    public abstract short getShort();

    public abstract short getShort(int offset);

    public abstract void putShort(short value);

    public abstract void putShort(int offset, short value);

    public abstract int getInt();

    public abstract int getInt(int offset);

    public abstract void putInt(int value);

    public abstract void putInt(int offset, int value);

    public abstract long getLong();

    public abstract long getLong(int offset);

    public abstract void putLong(long value);

    public abstract void putLong(int offset, long value);

    /**
     * getOffset and setOffset let a reader capture a base once and address fields from it, as the
     * value histories do.
     */
    public abstract int getOffset();

    public abstract void setOffset(int offset);

    /** Remembers the current offset for {@link #setOffsetToMark()}. */
    public abstract void mark();

    public abstract void setOffsetToMark();

    /** Id of the page the cursor is on, -1 when it is on none. */
    public abstract long getCurrentPageId();

    /** Moves to the next page: the one given to {@link PagedFile#io} on the first call. */
    public abstract boolean next() throws IOException;

    /**
     * Moves to the given page instead of the next one in sequence.
     */
    public abstract boolean next(long pageId) throws IOException;

    /** Copies the whole page, header included, into the target cursor's page and returns the bytes copied. */
    public abstract int copyPage(PageCursor targetCursor);

    /** True when the page changed since the read began; the offset is then reset for the read to be repeated. */
    public abstract boolean shouldRetry() throws IOException;

    /** True if an access fell outside the payload since the last call. */
    public abstract boolean checkAndClearBoundsFlag();

    /**
     * Records an error for checkAndClearCursorException to throw later, so a read can finish its
     * retry loop before failing.
     */
    public abstract void setCursorException(String message);

    /** Sets the transaction id up to which readers may still need the page the cursor is on. */
    public abstract void setPageHorizon(long horizon);

    /** Throws, and clears, the exception set since the last call. */
    public abstract void checkAndClearCursorException() throws IOException;

    @Override
    public abstract void close();
}
