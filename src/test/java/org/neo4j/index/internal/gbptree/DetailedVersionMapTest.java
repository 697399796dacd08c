/*
 * Tests a per-leaf version map that keeps a version for each key at a fixed offset of a leaf page,
 * with a record in version storage once keys differ. Each test maps a leaf file through a version
 * storage fixture and opens write cursors on leaf pages. It drives the map through inserts,
 * updates, copies to another page and defragmentation, checking what readVersionData returns at a
 * given horizon. Other tests check which record format gets written, and that a corrupted record
 * or a too large version gap fails.
 */
package org.neo4j.index.internal.gbptree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.neo4j.index.internal.gbptree.DetailedVersionMap.FormatSelection.FULL;
import static org.neo4j.io.pagecache.PagedFile.PF_SHARED_WRITE_LOCK;
import static org.neo4j.io.pagecache.context.CursorContext.NULL_CONTEXT;

import java.io.IOException;
import java.nio.file.Path;

import org.eclipse.collections.api.factory.primitive.IntSets;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.neo4j.index.internal.gbptree.DetailedVersionMap.FormatSelection;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.PagedFile;
import org.neo4j.io.pagecache.impl.muninn.VersionStorageAccessor;
import org.neo4j.io.pagecache.impl.muninn.VersionStorageFixture;

class DetailedVersionMapTest {
    /**
     * Where the map keeps its data in the leaf; the long at OFFSET + 8 holds the reference of the
     * map's record, 0 while none is written.
     */
    private static final int OFFSET = 82;

    @TempDir
    Path directory;

    private VersionStorageFixture fixture;
    private PagedFile file;
    private VersionStorageAccessor accessor;

    /**
     * Each test gets a fresh storage and leaf file, so records allocated by one test never reach
     * another.
     */
    @BeforeEach
    void setUp() throws Exception {
        fixture = new VersionStorageFixture(directory);
        file = fixture.map("leaf", false);
        accessor = fixture.storage.accessor();
    }

    @AfterEach
    void tearDown() {
        file.close();
        fixture.close();
    }

    @Test
    void keepsEntryVersionsThroughInsertUpdateCopyAndDefragment() throws IOException {
        var map = new DetailedVersionMap(OFFSET, accessor);
        try (PageCursor leaf = leaf(0); PageCursor right = leaf(1)) {
            // Three keys go in at version 5 with no history; the fifth argument is the key count
            // before the insert, so each lands at the end.
            for (int pos = 0; pos < 3; pos++) {
                map.insertVersionData(leaf, 0, 5, pos, pos, 0);
            }
            long history = accessor.allocate(9, 16);
            // Only key 1 moves to version 9 and takes the history reference; keys 0 and 2 stay at
            // 5 with none.
            map.updateVersionData(leaf, history, 9, 1, 3, 0);
            assertEquals(new VersionData(0, 5), map.readVersionData(leaf, 0, 0));
            assertEquals(new VersionData(history, 9), map.readVersionData(leaf, 1, 0));
            // at a horizon the leaf's latest version has reached, the leaf reads as uniform
            assertEquals(new VersionData(0, 9), map.readVersionData(leaf, 0, 9));

            // Copies two entries starting at key 1 to the right page from its position 0, so the
            // right page holds old keys 1 and 2 in order.
            map.copyVersionMetadata(leaf, 1, 2, right, 0, 0, 0);
            assertEquals(new VersionData(history, 9), map.readVersionData(right, 0, 0));
            assertEquals(new VersionData(0, 5), map.readVersionData(right, 1, 0));

            // Drops key 0's entry out of three and closes the gap, so the remaining keys shift
            // down one position.
            map.defragmentVersions(leaf, 3, IntSets.immutable.of(0), 0);
            assertEquals(new VersionData(history, 9), map.readVersionData(leaf, 0, 0));
            assertEquals(new VersionData(0, 5), map.readVersionData(leaf, 1, 0));
        }
    }

    @Test
    void autoWritesNoRecordWhileUniformThenTheSmallerRecord() throws IOException {
        var map = new DetailedVersionMap(OFFSET, accessor);
        try (PageCursor leaf = leaf(0)) {
            for (int pos = 0; pos < 10; pos++) {
                map.insertVersionData(leaf, 0, 5, pos, pos, 0);
            }
            // While every key shares one version no record is written, so the reference slot stays
            // 0.
            assertEquals(0, leaf.getLong(OFFSET + Long.BYTES));
            // ten live keys: full (5 + 10 x 10 B) is smaller than compact (7 + 10 x 12 B)
            map.updateVersionData(leaf, 0, 8, 3, 10, 0);
            assertEquals(VersionMapFormat.MODE_FULL, recordMode(leaf));
            // the keys at horizon 5 collapse, and two live keys are smaller compact
            map.updateVersionData(leaf, 0, 9, 4, 10, 5);
            assertEquals(VersionMapFormat.MODE_COMPACT, recordMode(leaf));
            assertEquals(new VersionData(0, 8), map.readVersionData(leaf, 3, 0));
            assertEquals(new VersionData(0, 9), map.readVersionData(leaf, 4, 0));
            // Key 0's version 5, at or below the horizon of the last update, now reads as 0.
            assertEquals(new VersionData(0, 0), map.readVersionData(leaf, 0, 0));
        }
    }

    @ParameterizedTest
    @EnumSource(value = FormatSelection.class, names = {"FULL", "COMPACT"})
    void forcedFormatsReadBackTheSameVersions(FormatSelection selection) throws IOException {
        // The third constructor argument forces one record format instead of the automatic choice.
        var map = new DetailedVersionMap(OFFSET, accessor, selection);
        try (PageCursor leaf = leaf(0)) {
            // The history area is allocated with visibility boundary 7, the version of the entry
            // that refers to it.
            long history = accessor.allocate(7, 16);
            map.insertVersionData(leaf, 0, 5, 0, 0, 0);
            map.insertVersionData(leaf, history, 7, 0, 1, 0);
            map.insertVersionData(leaf, 0, 6, 1, 2, 0);
            // Three keys with differing versions need a record; its mode byte sits just after the
            // magic.
            assertEquals(selection == FULL ? VersionMapFormat.MODE_FULL : VersionMapFormat.MODE_COMPACT, recordMode(leaf));
            assertEquals(new VersionData(history, 7), map.readVersionData(leaf, 0, 0));
            assertEquals(new VersionData(0, 6), map.readVersionData(leaf, 1, 0));
            assertEquals(new VersionData(0, 5), map.readVersionData(leaf, 2, 0));
        }
    }

    @Test
    void recordWithBadMagicFails() throws IOException {
        var map = new DetailedVersionMap(OFFSET, accessor, FULL);
        try (PageCursor leaf = leaf(0)) {
            map.insertVersionData(leaf, 0, 5, 0, 0, 0);
            // Zeroes the record's leading int, where its magic is read.
            try (PageCursor record = accessor.writer(leaf.getLong(OFFSET + Long.BYTES), 5)) {
                record.putInt(0);
            }
            assertEquals("Bad magic 0", assertThrows(IOException.class, () -> map.readVersionData(leaf, 0, 0)).getMessage());
            // Inserting fails on the corrupted record too, not only reading.
            assertThrows(IOException.class, () -> map.insertVersionData(leaf, 0, 6, 1, 1, 0));
        }
    }

    @Test
    void versionMoreThanTheDeltaRangeBelowLatestFails() throws IOException {
        var map = new DetailedVersionMap(OFFSET, accessor);
        try (PageCursor leaf = leaf(0); PageCursor other = leaf(1)) {
            map.insertVersionData(leaf, 0, 1, 0, 0, 0);
            // A version exactly MAX_DELTA above version 1 is still accepted, and key 0 keeps its
            // version 1.
            map.insertVersionData(leaf, 0, 1 + VersionMapFormat.MAX_DELTA, 1, 1, 0);
            assertEquals(new VersionData(0, 1), map.readVersionData(leaf, 0, 0));

            // A separate page starts again from version 1, so the first page's entries do not
            // affect this delta.
            map.insertVersionData(other, 0, 1, 0, 0, 0);
            // One more than before: the delta from version 1 is MAX_DELTA + 1, which the format
            // cannot hold, so the insert throws.
            long tooFar = 2 + VersionMapFormat.MAX_DELTA;
            var e = assertThrows(IllegalStateException.class, () -> map.insertVersionData(other, 0, tooFar, 1, 1, 0));
            assertTrue(e.getMessage().startsWith("Version delta " + (tooFar - 1) + " exceeds"), e.getMessage());
        }
    }

    /**
     * Opens a write-locked cursor on the given leaf page and moves it onto the page; callers close
     * it.
     */
    private PageCursor leaf(long pageId) throws IOException {
        PageCursor cursor = file.io(pageId, PF_SHARED_WRITE_LOCK, NULL_CONTEXT);
        assertTrue(cursor.next());
        return cursor;
    }

    /**
     * Follows the reference slot to the map's record and reads the mode byte just past the magic.
     */
    private byte recordMode(PageCursor leaf) throws IOException {
        try (PageCursor record = accessor.reader(leaf.getLong(OFFSET + Long.BYTES))) {
            return record.getByte(record.getOffset() + VersionMapFormat.MAGIC_SIZE);
        }
    }
}
