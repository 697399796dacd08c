/*
 * Writes leaf values in place and records only the committing transaction id in a latest-only
 * version map, without keeping any value history. Each write first stores the version data, always
 * with the undefined history reference, and then writes the value. Reads never look at versions:
 * they return the inlined value and derive its deleted flag with the supplied function.
 */
package org.neo4j.index.internal.gbptree;

import java.io.IOException;

import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.VersionContext;

/**
 * Single-version {@link VersionedValueLayout}: values are overwritten in place, only the latest version is recorded
 * and no history is kept.
 */
final class OneVersionValueLayout<VALUE> implements VersionedValueLayout<VALUE> {
    private final Layout<?,VALUE> layout;
    private final VersionMap versionMap;

    public OneVersionValueLayout(Layout<?,VALUE> layout) {
        this.layout = layout;
        // The constructor argument depends only on whether the layout is fixed-size.
        this.versionMap = new LatestOnlyVersionMap(layout.fixedSize()
                ? 82
                : 86);
    }

    @Override
    public void setValue(
            PageCursor cursor,
            ValueHolder<VALUE> oldValue,
            ValueHolder<VALUE> value,
            VersionContext versionContext,
            int pos,
            int keyCount)
            throws IOException {
        long targetVersion = versionContext.committingTransactionId();
        // The undefined reference is passed because nothing of the old value is archived. The
        // oldest visibility horizon is forwarded as the map's lowest active version.
        versionMap.updateVersionData(
                cursor,
                TreeValueHistory.UNDEFINED_REFERENCE,
                targetVersion,
                pos,
                keyCount,
                versionContext.oldestVisibilityHorizon());

        layout.writeValue(cursor, value.value);
    }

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
        // Same steps as setValue: the existing inlined value is neither read nor kept, it is
        // simply overwritten.
        long targetVersion = versionContext.committingTransactionId();
        versionMap.updateVersionData(
                cursor,
                TreeValueHistory.UNDEFINED_REFERENCE,
                targetVersion,
                pos,
                keyCount,
                versionContext.oldestVisibilityHorizon());

        layout.writeValue(cursor, value.value);
    }

    @Override
    public void setInitialValue(
            PageCursor cursor,
            ValueHolder<VALUE> value,
            VersionContext versionContext,
            int pos,
            int keyCount)
            throws IOException {
        long targetVersion = versionContext.committingTransactionId();
        // insertVersionData is used instead of updateVersionData because the entry at pos is new
        // among the leaf's keyCount keys.
        versionMap.insertVersionData(
                cursor,
                TreeValueHistory.UNDEFINED_REFERENCE,
                targetVersion,
                pos,
                keyCount,
                versionContext.oldestVisibilityHorizon());
        layout.writeValue(cursor, value.value);
    }

    @Override
    public void readValue(
            PageCursor cursor,
            ValueHolder<VALUE> intoValue,
            int valueSize,
            CursorContext cursorContext,
            ValueDeletedFunction<VALUE> inlinedValueDeleted,
            int pos) {
        // The cursor context and pos are not consulted, so every reader sees the latest inlined
        // value, whatever its view.
        layout.readValue(cursor, intoValue.value, valueSize);
        intoValue.deleted = inlinedValueDeleted.apply(intoValue.value);
    }

    @Override
    public VersionData versionAt(PageCursor cursor, int pos, long readVersion) {
        // No per-entry versions are exposed, so every position reports the empty version data:
        // undefined reference and version 0.
        return VersionData.EMPTY_VERSION_DATA;
    }

    @Override
    public void visit(PageCursor cursor, GBPTreeVisitor<?, ?, VALUE> visitor, int pos) {}

    @Override
    public void copyVersionMetadata(
            PageCursor fromCursor,
            int fromPos,
            PageCursor targetCursor,
            int targetPos,
            int copyCount,
            int targetExistingKeyCount,
            CursorContext cursorContext) {
        // no versions here
    }
}
