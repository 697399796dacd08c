/*
 * Traces one file truncation, ended by close; NULL does nothing.
 */
package org.neo4j.io.pagecache.tracing.version;

public interface FileTruncateEvent extends AutoCloseable {
    FileTruncateEvent NULL = () -> {};

    @Override
    void close();
}
