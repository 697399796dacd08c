/*
 * Tests how a leaf keeps older values of a key for readers of older versions: a multi-version
 * value layout keeps the latest value in the leaf and archives earlier ones in version storage. A
 * small Leaf helper places each key's value at its own offset on one page. It runs insert,
 * overwrite, read and visit against both a fixed-size and a dynamic-size layout. Writer contexts
 * carry a committing version and a cleanup horizon, and reader contexts carry a visible version
 * and possibly versions to skip. One test drives the binary search over version entries directly.
 */
package org.neo4j.index.internal.gbptree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.neo4j.io.pagecache.PagedFile.PF_SHARED_WRITE_LOCK;
import static org.neo4j.io.pagecache.context.CursorContext.NULL_CONTEXT;
import static org.neo4j.io.pagecache.impl.muninn.VersionStorageFixture.reader;
import static org.neo4j.io.pagecache.impl.muninn.VersionStorageFixture.writer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.LongFunction;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.PagedFile;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.impl.muninn.VersionStorageFixture;

class TreeValueHistoryTest {
    @TempDir
    Path directory;

    private VersionStorageFixture fixture;
    private PagedFile leafFile;
    private PageCursor cursor;

    @BeforeEach
    void setUp() throws Exception {
        fixture = new VersionStorageFixture(directory);
        leafFile = fixture.map("leaf", false);
        cursor = leafFile.io(0, PF_SHARED_WRITE_LOCK, NULL_CONTEXT);
        assertTrue(cursor.next());
    }

    @AfterEach
    void tearDown() {
        cursor.close();
        leafFile.close();
        fixture.close();
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void readersSeeTheValueOfTheirVersion(boolean fixedSize) throws IOException {
        Leaf<?> leaf = leaf(fixedSize);
        // Key 0 takes values 5, 7 and 9 at versions 5, 7 and 9; key 1 starts deleted at version 7
        // and becomes 8 at version 9. All writes use horizon 5.
        leaf.insert(0, 5, 0, 5);
        leaf.overwrite(0, 7, 5, 7);
        leaf.insert(1, 7, 5, Leaf.TOMBSTONE);
        leaf.overwrite(0, 9, 5, 9);
        leaf.overwrite(1, 9, 5, 8);

        assertEquals("5", leaf.read(0, reader(5)));
        assertEquals("7", leaf.read(0, reader(7)));
        assertEquals("9", leaf.read(0, reader(9)));
        // Key 1 did not exist for the tx-5 reader, and was a deleted value for the tx-7 reader.
        assertEquals("deleted", leaf.read(1, reader(5)));
        assertEquals("deleted", leaf.read(1, reader(7)));
        assertEquals("8", leaf.read(1, reader(9)));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void historyKeepsOnlyWhatActiveReadersSee(boolean fixedSize) throws IOException {
        Leaf<?> leaf = leaf(fixedSize);
        leaf.insert(0, 5, 0, 5);
        leaf.overwrite(0, 7, 5, 7);
        leaf.overwrite(0, 9, 5, 9);
        // The horizon has reached 7: 5 is dropped, 7 is the newest at or below it and stays.
        leaf.overwrite(0, 11, 7, 11);

        // Reader 5 is below every kept entry, so it finds nothing and reads as deleted.
        assertEquals("deleted", leaf.read(0, reader(5)));
        assertEquals("7", leaf.read(0, reader(8)));
        assertEquals("9", leaf.read(0, reader(10)));
        // visit reports the current version, then the archived entries oldest first.
        assertEquals(List.of("version 11", "7: 7", "9: 9"), leaf.visit(0));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void readersSkipArchivedValuesTheyDoNotSee(boolean fixedSize) throws IOException {
        Leaf<?> leaf = leaf(fixedSize);
        leaf.insert(0, 5, 0, 5);
        leaf.overwrite(0, 7, 5, 7);
        leaf.overwrite(0, 9, 5, 9);
        leaf.overwrite(0, 11, 5, 11);

        // Reader 10 would see 9, but 9 is among the versions it is told it does not see, so the
        // read falls back to 7.
        assertEquals("7", leaf.read(0, reader(10, 9)));
        // With 5, 7 and 9 all unseen and 11 above 10, nothing visible remains, and the read
        // reports deleted.
        assertEquals("deleted", leaf.read(0, reader(10, 5, 7, 9)));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void visitReportsVersionAndArchivedValues(boolean fixedSize) throws IOException {
        Leaf<?> leaf = leaf(fixedSize);
        // Key 0 starts deleted at version 5, so its oldest archived entry reports deleted.
        leaf.insert(0, 5, 0, Leaf.TOMBSTONE);
        leaf.overwrite(0, 7, 5, 7);
        leaf.overwrite(0, 9, 5, 9);

        assertEquals(List.of("version 9", "5: deleted", "7: 7"), leaf.visit(0));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void olderWriterIsRefusedAndSameWriterOverwritesInPlace(boolean fixedSize) throws IOException {
        Leaf<?> leaf = leaf(fixedSize);
        leaf.insert(0, 5, 0, 5);
        leaf.overwrite(0, 7, 5, 7);
        leaf.overwrite(0, 9, 5, 9);

        // A write by version 8 under an existing version 9 is refused.
        var error = assertThrows(IllegalArgumentException.class, () -> leaf.overwrite(0, 8, 5, 8));
        assertEquals(
                "Overwriting value with older version is not allowed. Existing version = 9, committing version = 8.",
                error.getMessage());
        // Version 9 writing again replaces 9 with 10 in place and archives nothing new, so history
        // stays 5 and 7.
        leaf.overwrite(0, 9, 5, 10);
        assertEquals("10", leaf.read(0, reader(9)));
        assertEquals(List.of("version 9", "5: 5", "7: 7"), leaf.visit(0));
    }

    @Test
    void recordLargerThanAnAreaFails() throws IOException {
        Leaf<?> leaf = leaf(false);
        // Each text value is 7000 v's plus the digits, 7004 bytes; one archived copy fits, but the
        // second overwrite must archive both older values and fails.
        leaf.insert(0, 5, 0, 7000);
        leaf.overwrite(0, 7, 5, 7000);

        var error = assertThrows(IllegalStateException.class, () -> leaf.overwrite(0, 9, 5, 7000));
        assertTrue(error.getMessage().contains("largest area"), error.getMessage());
    }

    @Test
    void searchFindsTheNewestVersionAtOrBelowIgnoringDeletedBits() {
        // Entries are 16 bytes apart, with the version long first; the deleted bit on 7 must not
        // change its place in the order.
        long[] versions = {3, TreeNodeVersionUtil.combineVersionAndDeleted(7, true), 9};
        for (int i = 0; i < versions.length; i++) {
            cursor.putLong(i * 16, versions[i]);
        }
        // Versions below the first entry find nothing, which the horizon mapping alone would not show.
        assertEquals(-1, TreeValueHistory.binarySearch(cursor, 2, 3, 0, 16));
        assertEquals(0, TreeValueHistory.getHorizonPosFromSearchResult(-1));
        assertEquals(0, horizonPos(3));
        assertEquals(1, horizonPos(7));
        // Version 8 lies between entries 7 and 9 and maps to position 1, the entry for 7; anything
        // from 9 up maps to the last position.
        assertEquals(1, horizonPos(8));
        assertEquals(2, horizonPos(9));
        assertEquals(2, horizonPos(100));
    }

    /**
     * Chains the search and the mapping over three entries from offset 0 with a 16-byte stride.
     */
    private int horizonPos(long visibleVersion) {
        return TreeValueHistory.getHorizonPosFromSearchResult(
                TreeValueHistory.binarySearch(cursor, visibleVersion, 3, 0, 16));
    }

    /**
     * Fixed-size values are the number itself; dynamic-size values prefix it with that many v's,
     * so size grows with the number, and text strips the v's off again.
     */
    private Leaf<?> leaf(boolean fixedSize) {
        return fixedSize
                ? new Leaf<>(new TestLayouts.FixedLayout(), n -> new long[] {n}, value -> Long.toString(value[0]))
                : new Leaf<>(
                        new TestLayouts.TextLayout(),
                        n -> new StringBuilder("v".repeat((int) n) + n),
                        value -> value.toString().replace("v", ""));
    }

    /**
     * Keys of one leaf page, each value at its own offset clear of the version data; value n is written by
     * {@code valueOf} and read back as the text n.
     */
    private final class Leaf<V> {
        /**
         * Values whose text reads 3 count as deleted through the deleted predicate.
         */
        static final long TOMBSTONE = 3;

        private final Layout<?, V> layout;
        private final LongFunction<V> valueOf;
        private final Function<V, String> text;
        private final MultiVersionValueLayout<V> values;
        /**
         * Current value size per key position, which overwrite and read must be given; only
         * positions 0 and 1 exist.
         */
        private final int[] sizes = new int[2];
        /**
         * Keys inserted so far, passed as the key count; insert increments it after use, so the
         * first key sees 0.
         */
        private int keyCount;

        Leaf(Layout<?, V> layout, LongFunction<V> valueOf, Function<V, String> text) {
            this.layout = layout;
            this.valueOf = valueOf;
            this.text = text;
            this.values = new MultiVersionValueLayout<>(layout, fixture.storage.accessor());
        }

        void insert(int pos, long committing, long horizon, long value) throws IOException {
            V newValue = valueOf.apply(value);
            // Each key's value sits at 200 + 100 × pos: key 0 at 200, key 1 at 300.
            cursor.setOffset(200 + pos * 100);
            values.setInitialValue(
                    cursor, new ValueHolder<>(newValue), writer(committing, horizon).getVersionContext(), pos, keyCount++);
            // Remembers the new size for the next overwrite or read of this key.
            sizes[pos] = layout.valueSize(newValue);
        }

        void overwrite(int pos, long committing, long horizon, long value) throws IOException {
            V newValue = valueOf.apply(value);
            cursor.setOffset(200 + pos * 100);
            values.overwriteValue(
                    cursor,
                    new ValueHolder<>(newValue),
                    writer(committing, horizon).getVersionContext(),
                    sizes[pos],
                    this::deleted,
                    pos,
                    keyCount);
            sizes[pos] = layout.valueSize(newValue);
        }

        String read(int pos, CursorContext readerContext) throws IOException {
            ValueHolder<V> into = new ValueHolder<>(layout.newValue());
            cursor.setOffset(200 + pos * 100);
            values.readValue(cursor, into, sizes[pos], readerContext, this::deleted, pos);
            // A deleted holder reports deleted whatever value it carries.
            return into.deleted ? "deleted" : text.apply(into.value);
        }

        List<String> visit(int pos) throws IOException {
            List<String> seen = new ArrayList<>();
            // visitHistory returning true brings archived values to historicalValue as well as the
            // current version to valueVersion.
            values.visit(
                    cursor,
                    new GBPTreeVisitor<Object, Object, V>() {
                        @Override
                        public void valueVersion(long version) {
                            seen.add("version " + version);
                        }

                        @Override
                        public boolean visitHistory() {
                            return true;
                        }

                        @Override
                        public void historicalValue(long version, ValueHolder<V> value) {
                            seen.add(version + ": " + (value.deleted ? "deleted" : text.apply(value.value)));
                        }
                    },
                    pos);
            return seen;
        }

        /**
         * Compares text, not the raw value, so both layouts share one predicate.
         */
        private boolean deleted(V value) {
            return text.apply(value).equals(Long.toString(TOMBSTONE));
        }
    }
}
