// Stand-in (stubs/) for the database's lifecycle base class: the two phases the version storage uses.
package org.neo4j.kernel.lifecycle;

public class LifecycleAdapter {
    public void init() throws Exception {}

    public void shutdown() throws Exception {}
}
