// Stand-in (stubs/) for a cursor whose steps may do IO.
package org.neo4j.cursor;

import java.io.IOException;

public interface IOCursor<T> extends AutoCloseable {
    boolean next() throws IOException;

    T get();

    @Override
    void close() throws IOException;
}
