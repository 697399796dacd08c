// Stand-in (stubs/) for the internal settings the version storage reads, with plain defaults.
package com.neo4j.configuration;

import org.neo4j.configuration.Setting;

public final class EnterpriseEditionInternalSettings {
    /** Size of a version storage region in bytes: 1024 pages of 8192 bytes. */
    public static final Setting<Long> version_storage_region_size =
            new Setting<>("version_storage_region_size", 1024L * 8192L);

    /** Keeps the version storage file after close and lets every page of it be flushed. */
    public static final Setting<Boolean> version_storage_debug_mode =
            new Setting<>("version_storage_debug_mode", false);

    /** Seconds between two runs of the region collector. */
    public static final Setting<Long> version_storage_collector_interval =
            new Setting<>("version_storage_collector_interval", 60L);

    private EnterpriseEditionInternalSettings() {}
}
