/*
 * Traces one file flush, ended by close; NULL does nothing.
 */
package org.neo4j.io.pagecache.tracing;

public interface FileFlushEvent extends AutoCloseable {
    FileFlushEvent NULL = () -> {};

    @Override
    void close();
}
