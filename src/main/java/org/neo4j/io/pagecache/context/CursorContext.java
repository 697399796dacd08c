/*
 * Carries a version context to a cursor and decides from it whether a version is hidden. A version
 * is hidden if it is above highestClosed or listed among the not-visible ids. For example, a
 * reader with highestClosed 5 and no listed ids hides 7 but sees 5.
 */
package org.neo4j.io.pagecache.context;

/**
 * Context a cursor works in.
 */
public final class CursorContext {
    /**
     * Wraps VersionContext.EMPTY; the example uses it for the leaf cursor, which is given no
     * transaction view.
     */
    public static final CursorContext NULL_CONTEXT = new CursorContext(VersionContext.EMPTY);

    private final VersionContext versionContext;

    public CursorContext(VersionContext versionContext) {
        this.versionContext = versionContext;
    }

    public VersionContext getVersionContext() {
        return versionContext;
    }

    public boolean isNotVisibleVersion(long version) {
        return version > versionContext.highestClosed()
                || TransactionIdSnapshot.isNotVisible(versionContext.notVisibleTransactionIds(), version);
    }
}
