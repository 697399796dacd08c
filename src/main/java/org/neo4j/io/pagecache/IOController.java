/*
 * DISABLED is an instance that overrides nothing, passed wherever files are mapped with no IO
 * limit.
 */
package org.neo4j.io.pagecache;

/**
 * Limits the IO of a mapped file; the page cache passes it through.
 */
public interface IOController {
    IOController DISABLED = new IOController() {};
}
