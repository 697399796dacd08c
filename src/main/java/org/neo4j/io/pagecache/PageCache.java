/*
 * Declares the page cache contract. map opens a file for paged access with its page size, open
 * options, IO controller, eviction bouncer, version storage and segment tracker, and close
 * releases the cache.
 */
package org.neo4j.io.pagecache;

import java.io.IOException;
import java.nio.file.OpenOption;

import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.io.pagecache.impl.muninn.EvictionBouncer;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.impl.muninn.VersionStorage;
import org.neo4j.io.pagecache.segment.FileSegmentTracker;

/**
 * Caches pages of mapped files in a fixed number of page frames.
 */
public interface PageCache extends AutoCloseable {
    /**
     * @param evictionBouncer asked before a dirty page of this file is written back.
     * @param versionStorage keeps older versions of the pages of a {@link PageCacheOpenOptions#MULTI_VERSIONED} file.
     */
    PagedFile map(
            StoreFile file,
            int pageSize,
            String databaseName,
            ImmutableSet<OpenOption> openOptions,
            IOController ioController,
            EvictionBouncer evictionBouncer,
            VersionStorage versionStorage,
            FileSegmentTracker fileSegmentTracker)
            throws IOException;

    /**
     * This is the size the example passes back to map for every file it maps.
     */
    int pageSize();

    @Override
    void close();
}
