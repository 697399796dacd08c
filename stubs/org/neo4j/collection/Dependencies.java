// Stand-in (stubs/) for the database's dependency registry: instances registered with
// satisfyDependency are resolved by any type they are an instance of.
package org.neo4j.collection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.neo4j.common.DependencyResolver;

public final class Dependencies implements DependencyResolver {
    private final List<Object> dependencies = new CopyOnWriteArrayList<>();

    public <T> T satisfyDependency(T dependency) {
        dependencies.add(dependency);
        return dependency;
    }

    @Override
    public <T> T resolveDependency(Class<T> type) {
        for (Object dependency : dependencies) {
            if (type.isInstance(dependency)) {
                return type.cast(dependency);
            }
        }
        throw new IllegalStateException("No dependency satisfies " + type.getName());
    }
}
