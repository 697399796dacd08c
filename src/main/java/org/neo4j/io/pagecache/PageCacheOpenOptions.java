/*
 * Page-cache-specific open options. They go into the same option set as the standard options
 * passed to PageCache.map.
 */
package org.neo4j.io.pagecache;

import java.nio.file.OpenOption;

public enum PageCacheOpenOptions implements OpenOption {
    /** Every page starts with a header of its version and the reference to its next older snapshot. */
    MULTI_VERSIONED,
    /** The file is not grown ahead of its writes. */
    NOPREALLOCATION
}
