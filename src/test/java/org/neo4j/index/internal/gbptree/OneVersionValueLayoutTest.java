/*
 * Tests a value layout that keeps one version per value: a write overwrites the value in place and
 * moves the leaf's single version forward. Values of a fixed-size long layout are written at
 * offsets on one leaf page under writer contexts of several transaction versions. One value is
 * then read back with an older reader, and the leaf's version is checked with a latest-only
 * version map.
 */
package org.neo4j.index.internal.gbptree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.neo4j.io.pagecache.PagedFile.PF_SHARED_WRITE_LOCK;
import static org.neo4j.io.pagecache.context.CursorContext.NULL_CONTEXT;
import static org.neo4j.io.pagecache.impl.muninn.VersionStorageFixture.reader;
import static org.neo4j.io.pagecache.impl.muninn.VersionStorageFixture.writer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.PagedFile;
import org.neo4j.io.pagecache.impl.muninn.VersionStorageFixture;

class OneVersionValueLayoutTest {
    /**
     * Values sit at 200 and 208, clear of the version data at offset 82.
     */
    private static final int VALUE_OFFSET = 200;

    @TempDir
    Path directory;

    @Test
    void overwritesTheValueInPlaceAndAdvancesTheLeafVersion() throws Exception {
        var layout = new OneVersionValueLayout<>(new TestLayouts.FixedLayout());
        try (var fixture = new VersionStorageFixture(directory);
                PagedFile file = fixture.map("leaf", false);
                PageCursor leaf = file.io(0, PF_SHARED_WRITE_LOCK, NULL_CONTEXT)) {
            assertTrue(leaf.next());
            leaf.setOffset(VALUE_OFFSET);
            layout.setInitialValue(leaf, new ValueHolder<>(new long[] {11}), writer(5, 0).getVersionContext(), 0, 0);
            leaf.setOffset(VALUE_OFFSET);
            // The old size, a never-deleted test, the key position and the key count go with the
            // write; version 8 replaces 11 with 12.
            layout.overwriteValue(leaf, new ValueHolder<>(new long[] {12}), writer(8, 0).getVersionContext(), Long.BYTES, v -> false, 0, 1);
            // an older transaction's write leaves the latest version where it is
            leaf.setOffset(VALUE_OFFSET + Long.BYTES);
            layout.setInitialValue(leaf, new ValueHolder<>(new long[] {13}), writer(6, 0).getVersionContext(), 1, 1);

            ValueHolder<long[]> read = new ValueHolder<>(new long[1]);
            leaf.setOffset(VALUE_OFFSET);
            // A reader at version 5 still gets 12, since this layout keeps no older value to
            // return 11 from.
            layout.readValue(leaf, read, Long.BYTES, reader(5), v -> v[0] == 0, 0);
            assertEquals(12, read.value[0]);
            // The deleted test matches only 0, so 12 is not reported deleted.
            assertFalse(read.deleted);
            // the fixed-size layouts keep the leaf's version data at offset 82
            assertEquals(8, new LatestOnlyVersionMap(82).readVersionData(leaf, 0, Long.MAX_VALUE).version());
        }
    }
}
