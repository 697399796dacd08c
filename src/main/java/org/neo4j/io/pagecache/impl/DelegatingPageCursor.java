/*
 * Wraps another page cursor, kept in delegate for subclasses; unwrap hands back that cursor
 * exactly as it was given.
 */
package org.neo4j.io.pagecache.impl;

import org.neo4j.io.pagecache.PageCursor;

/**
 * Base of cursors that wrap another cursor.
 */
public abstract class DelegatingPageCursor extends PageCursor {
    protected final PageCursor delegate;

    protected DelegatingPageCursor(PageCursor delegate) {
        this.delegate = delegate;
    }

    public PageCursor unwrap() {
        return delegate;
    }
}
