package org.neo4j.index.internal.gbptree;

import java.io.IOException;

import org.eclipse.collections.api.set.primitive.IntSet;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.VersionContext;
import org.neo4j.io.pagecache.impl.muninn.VersionStorageAccessor;

/**
 * Multi-version {@link VersionedValueLayout} implementation.
 * Keeps the latest value inline in the leaf, tracks per-entry versions in a {@link VersionMap} and stores
 * older values in a {@link TreeValueHistory} backed by the {@link VersionStorageAccessor}.
 */
final class MultiVersionValueLayout<VALUE> implements VersionedValueLayout<VALUE> {
    private final Layout<?,VALUE> layout;
    private final VersionStorageAccessor versionStorageAccessor;
    private final TreeValueHistory<VALUE> history;
    private final VersionMap versionMap;

    public MultiVersionValueLayout(Layout<?,VALUE> layout, VersionStorageAccessor versionStorageAccessor) {
        this.layout = layout;
        this.versionStorageAccessor = versionStorageAccessor;
        // The history implementation follows whether the layout reports a fixed value size.
        this.history = layout.fixedValueSize()
                ? new FixedSizeTreeValueHistory<>(layout, versionStorageAccessor)
                : new DynamicSizeTreeValueHistory<>(layout, versionStorageAccessor);
        this.versionMap = new DetailedVersionMap(layout.fixedSize() ? 82 : 86, versionStorageAccessor);
    }

    /**
     * Steps run in a fixed order: old version data is read, history is extended, then the version
     * map entry is rewritten with the new reference, and finally the inline value is written.
     * Swapping the last two steps would leave the version map pointing at a chain without the old
     * value.
     */
    @Override
    public void setValue(
            PageCursor cursor,
            ValueHolder<VALUE> oldValue,
            ValueHolder<VALUE> value,
            VersionContext versionContext,
            int pos,
            int keyCount)
            throws IOException {
        // Both the horizon and the version data read at it decide whether the current value must
        // be archived.
        long lowestActiveVersion = versionContext.oldestVisibilityHorizon();
        VersionData oldVersionData = versionMap.readVersionData(cursor, pos, lowestActiveVersion);
        long existingOldValuesPosition = oldVersionData.reference();
        long oldKeyVersion = oldVersionData.version();
        long targetVersion = versionContext.committingTransactionId();

        // An entry at or below the visibility horizon needs no history; a newer one keeps its history reference.
        if (oldKeyVersion <= lowestActiveVersion) {
            // We can drop old values if we don't have any active version that require it
            existingOldValuesPosition = TreeValueHistory.UNDEFINED_REFERENCE;
        } else if (targetVersion < oldKeyVersion) {
            // While an entry is above the horizon its versions may only grow, so history stays
            // ordered by version.
            throw new IllegalArgumentException(String.format(
                    "Overwriting value with older version is not allowed. Existing version = %s, committing version = %s.",
                    oldKeyVersion, targetVersion));
        }

        // If key versions are the same, we are overwriting it without saving the previous value
        boolean shouldStoreHistory =
                targetVersion != oldKeyVersion // if we are overwriting key of same transaction, dont store value
                        && targetVersion > lowestActiveVersion; // nothing at or below the horizon needs history
        // With horizon 10 and old version 12, a commit at 15 archives the old value tagged 12. A
        // second write by transaction 12 overwrites in place.
        if (shouldStoreHistory) {
            existingOldValuesPosition = history.insert(
                    existingOldValuesPosition, oldValue, oldKeyVersion, lowestActiveVersion, targetVersion);
        }

        // Write new to version map
        versionMap.updateVersionData(
                cursor, existingOldValuesPosition, targetVersion, pos, keyCount, lowestActiveVersion);

        // Set inlined value
        layout.writeValue(cursor, value.value);
    }

    /**
     * Reads the current inline value so setValue can archive it. The new value is the same kind of
     * write as in setValue.
     */
    @Override
    public void overwriteValue(
            PageCursor cursor,
            ValueHolder<VALUE> value,
            VersionContext versionContext,
            int existingValueSize,
            ValueDeletedFunction<VALUE> inlineValueDeleted,
            int pos,
            int keyCount)
            throws IOException {
        int valueOffset = cursor.getOffset();
        ValueHolder<VALUE> oldInlinedValue = new ValueHolder<>(layout.newValue());
        layout.readValue(cursor, oldInlinedValue.value, existingValueSize);
        oldInlinedValue.deleted = inlineValueDeleted.apply(oldInlinedValue.value);
        // Rewinds to the value's start so that setValue writes the new value over the old one
        // rather than after it.
        cursor.setOffset(valueOffset);

        // delegate to ordinary "setValue" flow
        setValue(cursor, oldInlinedValue, value, versionContext, pos, keyCount);
    }

    /**
     * A new entry has no previous value, so it starts without a history reference. Insert is used
     * rather than update because the entry is new at pos.
     */
    @Override
    public void setInitialValue(
            PageCursor cursor,
            ValueHolder<VALUE> value,
            VersionContext versionContext,
            int pos,
            int keyCount)
            throws IOException {
        long targetVersion = versionContext.committingTransactionId();
        versionMap.insertVersionData(
                cursor,
                TreeValueHistory.UNDEFINED_REFERENCE,
                targetVersion,
                pos,
                keyCount,
                versionContext.oldestVisibilityHorizon());
        // Set inlined value
        layout.writeValue(cursor, value.value);
    }

    @Override
    public void readValue(
            PageCursor cursor,
            ValueHolder<VALUE> intoValue,
            int valueSize,
            CursorContext cursorContext,
            ValueDeletedFunction<VALUE> inlinedValueDeleted,
            int pos)
            throws IOException {
        VersionContext versionContext = cursorContext.getVersionContext();
        // Version data is looked up at the reader's highest gap-free version.
        VersionData versionData = versionMap.readVersionData(cursor, pos, versionContext.highestGapFree());
        // If the head is not visible to this reader, the value comes from history and the inline
        // value is left unread.
        if (cursorContext.isNotVisibleVersion(versionData.version())) {
            // Latest entry is not visible.
            versionContext.markHeadInvisible();
            history.loadValue(versionData.reference(), intoValue, versionContext);
        } else {
            // latest entry is visible, read the inlined value
            layout.readValue(cursor, intoValue.value, valueSize);
            intoValue.deleted = inlinedValueDeleted.apply(intoValue.value);
        }
    }

    @Override
    public VersionData versionAt(PageCursor cursor, int pos, long readVersion) throws IOException {
        return versionMap.readVersionData(cursor, pos, readVersion);
    }

    @Override
    public void visit(PageCursor cursor, GBPTreeVisitor<?, ?, VALUE> visitor, int pos) throws IOException {
        // The mark lets every retry restart from the same offset. Horizon 0 consults the leaf's
        // record, so the entry's own version and history reference are read, whatever the reader's view.
        cursor.mark();
        VersionData versionData;
        do {
            cursor.setOffsetToMark();
            versionData = versionMap.readVersionData(cursor, pos, 0);
        } while (cursor.shouldRetry());
        visitor.valueVersion(versionData.version());
        // History is walked only when the visitor asks for it, starting from the head's reference.
        if (visitor.visitHistory()) {
            history.visitHistoricalValues(versionData.reference(), visitor);
        }
    }

    /**
     * Forwards to the version map with the copying transaction's visibility horizon.
     */
    @Override 
    public void copyVersionMetadata(PageCursor fromCursor, int fromPos, PageCursor targetCursor,
                                    int targetPosition, int copyCount, int targetExistingKeyCount, CursorContext cursorContext)
            throws IOException {
        versionMap.copyVersionMetadata(fromCursor, fromPos, copyCount, targetCursor, targetPosition, 
                targetExistingKeyCount, cursorContext.getVersionContext().oldestVisibilityHorizon());
    }
    
    @Override
    public VersionStorageAccessor accessor() {
        return versionStorageAccessor;
    }

    @Override
    public int maxSupportedKeyCount() {
        return versionMap.maxSupportedEntries();
    }

    @Override
    public void defragmentVersions(PageCursor cursor, int keyCount, IntSet removedIndexes,
                                   long lowestActiveVersion) throws IOException {
        versionMap.defragmentVersions(cursor, keyCount, removedIndexes, lowestActiveVersion);
    }
}
