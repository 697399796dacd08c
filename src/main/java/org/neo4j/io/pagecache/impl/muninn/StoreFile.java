package org.neo4j.io.pagecache.impl.muninn;

import java.nio.file.Path;

/**
 * A file to map into the page cache.
 */
public record StoreFile(Path path) {}
