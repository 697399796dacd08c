/*
 * Tells the value histories how to create, size, write and read a tree's values. readValue is
 * given the size because the dynamic-size history keeps sizes apart from the value bytes.
 */
package org.neo4j.index.internal.gbptree;

import org.neo4j.io.pagecache.PageCursor;

/**
 * How a tree's keys and values are laid out in its pages; the tree's user implements it.
 */
public interface Layout<KEY, VALUE> {
    VALUE newValue();

    /** Bytes the value takes when written. */
    int valueSize(VALUE value);

    void writeValue(PageCursor cursor, VALUE value);

    void readValue(PageCursor cursor, VALUE into, int valueSize);

    /** True when every value takes the same number of bytes. */
    boolean fixedValueSize();

    /** True when both keys and values take a fixed number of bytes. */
    boolean fixedSize();
}
