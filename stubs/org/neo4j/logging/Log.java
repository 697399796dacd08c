// Stand-in (stubs/) for the database's log: the one level the version storage uses.
package org.neo4j.logging;

public interface Log {
    void error(String message, Throwable throwable);
}
