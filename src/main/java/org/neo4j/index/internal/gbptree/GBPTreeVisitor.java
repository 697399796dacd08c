/*
 * Receives callbacks while a tree is visited, and every method has an empty or false default.
 * historicalValue is what AbstractTreeValueHistory.visitHistoricalValues calls, once per archived
 * value, oldest version first.
 */
package org.neo4j.index.internal.gbptree;

/**
 * Visits what a tree holds; the tree's user implements the callbacks it wants.
 */
public interface GBPTreeVisitor<ROOT_KEY, KEY, VALUE> {
    /** Version of the entry being visited. */
    default void valueVersion(long version) {}

    /** True to have the entry's archived values handed to {@link #historicalValue}. */
    default boolean visitHistory() {
        return false;
    }

    /** One archived value of the entry, with the version it was written by. */
    default void historicalValue(long version, ValueHolder<VALUE> value) {}
}
