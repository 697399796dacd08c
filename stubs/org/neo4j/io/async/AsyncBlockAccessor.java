// Stand-in (stubs/) for asynchronous block IO; flushes here are synchronous, so only the empty
// accessor is handed in.
package org.neo4j.io.async;

public interface AsyncBlockAccessor {
    AsyncBlockAccessor EMPTY_ASYNC_BLOCK_ACCESSOR = new AsyncBlockAccessor() {};
}
