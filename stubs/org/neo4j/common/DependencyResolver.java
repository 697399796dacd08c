// Stand-in (stubs/) for the database's dependency resolver: finds a registered instance by type.
package org.neo4j.common;

public interface DependencyResolver {
    <T> T resolveDependency(Class<T> type);
}
