package org.neo4j.index.internal.gbptree;

/**
 * Packs a leaf entry's version and deleted flag into one long: the top bit is the flag, the lower
 * 63 bits the version.
 */
class TreeNodeVersionUtil {
    static final long DELETED_BIT = 0x8000_0000_0000_0000L;
    static final long TX_ID_BITS = 0x7FFF_FFFF_FFFF_FFFFL;

    /**
     * The leafs {@code versionAndDeleted} value have one bit for "deleted" flag and rest of the bits hold version.
     * @param version value version
     * @param deleted whether the value is deleted or not
     * @return combined {@code versionAndDeleted}
     */
    static long combineVersionAndDeleted(long version, boolean deleted) {
        // The version must fit in 63 bits, or it reads back as deleted. Example: combine(5, true)
        // gives 0x8000_0000_0000_0005, and the version reads back as 5.
        return version | (deleted ? DELETED_BIT : 0L);
    }

    static boolean getDeletedFromVersionAndDeleted(long versionAndDeleted) {
        return (versionAndDeleted & DELETED_BIT) != 0;
    }

    static long getVersionFromVersionAndDeleted(long versionAndDeleted) {
        return versionAndDeleted & TX_ID_BITS;
    }
}
