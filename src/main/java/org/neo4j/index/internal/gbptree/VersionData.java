package org.neo4j.index.internal.gbptree;

/**
 * Version of an entry together with the reference to its value history.
 * @param reference value history reference, or {@link TreeValueHistory#UNDEFINED_REFERENCE} if absent
 * @param version transaction version, without the deleted bit
 */
public record VersionData(long reference, long version) {
    static final VersionData EMPTY_VERSION_DATA =
            new VersionData(TreeValueHistory.UNDEFINED_REFERENCE, 0L);

    /**
     * The deleted bit is stripped, so versions compare as plain transaction ids. The reference is
     * kept unchanged.
     */
    public VersionData(long reference, long version) {
        this.reference = reference;
        this.version = TreeNodeVersionUtil.getVersionFromVersionAndDeleted(version);
    }
}
