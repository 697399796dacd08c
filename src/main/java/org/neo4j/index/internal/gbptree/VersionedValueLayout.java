package org.neo4j.index.internal.gbptree;

import java.io.IOException;

import org.eclipse.collections.api.set.primitive.IntSet;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.VersionContext;
import org.neo4j.io.pagecache.impl.muninn.VersionStorageAccessor;

/**
 * Writes and reads leaf values together with their version data.
 * {@link MultiVersionValueLayout} keeps older values in a value history, {@link OneVersionValueLayout} only keeps
 * the latest value.
 */
sealed interface VersionedValueLayout<VALUE> permits MultiVersionValueLayout, OneVersionValueLayout {

    /**
     * @param cursor {@link PageCursor} pinned at the leaf page and positioned at the location where the value is stored.
     * @param oldValue the currently inlined value of the entry (may become part of the value history).
     * @param value the new value to set for the entry.
     * @param versionContext version context of the transaction performing the update.
     * @param pos position of the key within this leaf.
     * @param keyCount number of keys in the leaf.
     */
    void setValue(
            PageCursor cursor,
            ValueHolder<VALUE> oldValue,
            ValueHolder<VALUE> value,
            VersionContext versionContext,
            int pos,
            int keyCount)
            throws IOException;

    /**
     * @param cursor {@link PageCursor} pinned at the leaf page and positioned at the location where the value is stored.
     * @param value the new value to set for the entry.
     * @param versionContext version context of the transaction performing the update.
     * @param existingValueSize size of the persisted inlined value being overwritten.
     * @param inlineValueDeleted function that tells if the old inlined value is marked as deleted.
     * @param pos position of the key within this leaf.
     * @param keyCount number of keys in the leaf.
     */
    void overwriteValue(
            PageCursor cursor,
            ValueHolder<VALUE> value,
            VersionContext versionContext,
            int existingValueSize,
            ValueDeletedFunction<VALUE> inlineValueDeleted,
            int pos,
            int keyCount)
            throws IOException;

    /**
     * @param cursor {@link PageCursor} pinned at the leaf page and positioned at the location where the value is stored.
     * @param value the new value to set for the entry.
     * @param versionContext version context of the transaction adding the entry.
     * @param pos position of the key within this leaf.
     * @param keyCount number of keys in the leaf.
     */
    void setInitialValue(
            PageCursor cursor,
            ValueHolder<VALUE> value,
            VersionContext versionContext,
            int pos,
            int keyCount)
            throws IOException;

    /**
     * @param cursor {@link PageCursor} pinned at the leaf page and positioned at the location where the value is stored.
     * @param intoValue {@link ValueHolder} to read the value into.
     * @param valueSize size of the persisted inlined value being read.
     * @param cursorContext reader cursor context; its {@link VersionContext} controls what is visible.
     * @param inlinedValueDeleted function that tells if the read inlined value is marked as deleted.
     * @param pos position of the key within this leaf.
     */
    void readValue(
            PageCursor cursor,
            ValueHolder<VALUE> intoValue,
            int valueSize,
            CursorContext cursorContext,
            ValueDeletedFunction<VALUE> inlinedValueDeleted,
            int pos)
            throws IOException;

    /**
     * @param cursor {@link PageCursor} pinned at the leaf page, version data is read from within.
     * @param pos position of the key within this leaf.
     * @param readVersion version to read for.
     * @return {@link VersionData} for the key.
     */
    VersionData versionAt(PageCursor cursor, int pos, long readVersion) throws IOException;

    /**
     * @param cursor {@link PageCursor} pinned at the leaf page, version data is read from within.
     * @param visitor {@link GBPTreeVisitor} that gets the entry's version and optionally its history.
     * @param pos position of the key within this leaf.
     */
    void visit(PageCursor cursor, GBPTreeVisitor<?, ?, VALUE> visitor, int pos) throws IOException;

    /**
     * @param fromCursor {@link PageCursor} source leaf
     * @param fromPos position of the entries within the source leaf
     * @param targetCursor {@link PageCursor} target leaf
     * @param targetPosition position of the entries within the target leaf
     * @param copyCount the number of entries to copy starting at {@code fromPos}
     * @param targetExistingKeyCount the number of existing entries in the target leaf
     */
    void copyVersionMetadata(
            PageCursor fromCursor,
            int fromPos,
            PageCursor targetCursor,
            int targetPosition,
            int copyCount,
            int targetExistingKeyCount,
            CursorContext cursorContext)
            throws IOException;

    /** Accessor to the version storage used by this layout. */
    default VersionStorageAccessor accessor() {
        // MultiVersionValueLayout returns its own accessor. OneVersionValueLayout keeps this empty
        // default.
        return VersionStorageAccessor.EMPTY_ACCESSOR;
    }

    /** Largest key count a leaf supports for this layout, unbounded by default. */
    default int maxSupportedKeyCount() {
        // MultiVersionValueLayout limits this to what its version map supports.
        // OneVersionValueLayout stays unbounded.
        return Integer.MAX_VALUE;
    }

    /** Defragments the version data of a leaf after entries were removed; does nothing by default. */
    default void defragmentVersions(PageCursor cursor, int keyCount, IntSet removedIndexes, long lowestActiveVersion)
            throws IOException {}

    /**
     * Decides from a value read out of the leaf whether it marks a deletion. The result goes into
     * ValueHolder.deleted when an inline value is read or archived.
     */
    @FunctionalInterface
    interface ValueDeletedFunction<T> {
        boolean apply(T value);
    }
}
