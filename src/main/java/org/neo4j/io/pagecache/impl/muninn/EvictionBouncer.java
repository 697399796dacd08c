/*
 * Lets a file veto writing back a dirty page, given its page reference; ALWAYS_ALLOW never vetoes.
 */
package org.neo4j.io.pagecache.impl.muninn;

/**
 * Decides whether a dirty page of a file may be written back when it is evicted or flushed.
 */
public interface EvictionBouncer {
    EvictionBouncer ALWAYS_ALLOW = pageRef -> true;

    boolean allowPageFlush(long pageRef);

    default void init() {}
}
