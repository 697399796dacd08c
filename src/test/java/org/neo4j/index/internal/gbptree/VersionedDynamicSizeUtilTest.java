/*
 * Tests the header written in front of each dynamic-size leaf entry: a flags byte combined from
 * offload and size-width bits, followed by key and value sizes. Each case writes the header at
 * offset 10 of a leaf page and reads it back. It checks how far the cursor moved and the total
 * entry size that flags and sizes give. Another test checks that the tombstone and deleted bits
 * leave the other flags alone.
 */
package org.neo4j.index.internal.gbptree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.neo4j.io.pagecache.PagedFile.PF_SHARED_WRITE_LOCK;
import static org.neo4j.io.pagecache.context.CursorContext.NULL_CONTEXT;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.neo4j.index.internal.gbptree.VersionedDynamicSizeUtil.FlagsAndSizes;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.PagedFile;
import org.neo4j.io.pagecache.impl.muninn.VersionStorageFixture;

class VersionedDynamicSizeUtilTest {
    @TempDir
    Path directory;

    private VersionStorageFixture fixture;
    private PagedFile file;
    private PageCursor leaf;

    @BeforeEach
    void setUp() throws Exception {
        fixture = new VersionStorageFixture(directory);
        file = fixture.map("leaf", false);
        leaf = file.io(0, PF_SHARED_WRITE_LOCK, NULL_CONTEXT);
        assertTrue(leaf.next());
    }

    @AfterEach
    void tearDown() {
        leaf.close();
        file.close();
        fixture.close();
    }

    // keyOffload, keyTwoBytes, valueOffload, valueOneByte, valueTwoBytes, sizes written, sizes read, header and entry bytes
    @ParameterizedTest
    @CsvSource({
        "false, false, false, true, false, 20, 200, 20, 200, 3, 223",
        "false, true, false, false, true, 300, 300, 300, 300, 5, 605",
        "true, false, true, false, false, 99, 99, 8, 8, 1, 17",
        "false, false, false, false, false, 4, 0, 4, 0, 2, 6"
    })
    void writesAndReadsBackFlagsAndSizes(
            boolean keyOffload, boolean keyTwoBytes, boolean valueOffload, boolean valueOneByte, boolean valueTwoBytes,
            int keySize, int valueSize, int readKeySize, int readValueSize, int headerBytes, int entryBytes) {
        // In the offload row both sizes read back as 8 whatever was written and the header is one
        // byte, so the entry is 1 + 8 + 8 = 17. Elsewhere the entry is header plus both sizes, as
        // 3 + 20 + 200 = 223.
        byte flags = VersionedDynamicSizeUtil.combine(keyOffload, keyTwoBytes, valueOffload, valueOneByte, valueTwoBytes, false);
        leaf.setOffset(10);
        VersionedDynamicSizeUtil.writeFlagsAndSizes(leaf, keySize, valueSize, flags);
        // Writing leaves the cursor right after the header, so the offset moved gives the header
        // width.
        assertEquals(10 + headerBytes, leaf.getOffset());
        leaf.setOffset(10);
        FlagsAndSizes read = VersionedDynamicSizeUtil.readFlagsAndSizes(leaf);
        assertEquals(new FlagsAndSizes(flags, readKeySize, readValueSize), read);
        assertEquals(10 + headerBytes, leaf.getOffset());
        assertEquals(entryBytes, VersionedDynamicSizeUtil.getEntrySize(flags, read.keySize(), read.valueSize()));
    }

    @Test
    void tombstoneAndDeletedFlagKeepTheOtherFlags() {
        byte flags = VersionedDynamicSizeUtil.combine(false, false, false, false, true, true);
        leaf.setOffset(10);
        VersionedDynamicSizeUtil.writeFlagsAndSizes(leaf, 7, 300, flags);
        leaf.setOffset(10);
        // Marking a tombstone rewrites only the flags byte, leaving the cursor one byte on and the
        // sizes untouched.
        VersionedDynamicSizeUtil.putTombstone(leaf);
        assertEquals(11, leaf.getOffset());
        leaf.setOffset(10);
        FlagsAndSizes read = VersionedDynamicSizeUtil.readFlagsAndSizes(leaf);
        assertEquals(300, read.valueSize());
        assertTrue(VersionedDynamicSizeUtil.isDead(read.flags()));
        assertTrue(VersionedDynamicSizeUtil.valueDeleted(read.flags()));

        // Clearing the deleted bit keeps the dead and width bits, and setting it again restores
        // the exact flags read.
        byte cleared = VersionedDynamicSizeUtil.resetDeleted(read.flags(), false);
        assertFalse(VersionedDynamicSizeUtil.valueDeleted(cleared));
        assertTrue(VersionedDynamicSizeUtil.isDead(cleared));
        assertTrue(VersionedDynamicSizeUtil.valueTwoBytes(cleared));
        assertEquals(read.flags(), VersionedDynamicSizeUtil.resetDeleted(cleared, true));
    }
}
