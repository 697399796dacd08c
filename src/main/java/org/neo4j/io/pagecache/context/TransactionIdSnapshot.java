/*
 * Tells whether a version appears among a snapshot's not-visible transaction ids, by a linear
 * scan. An empty array hides nothing.
 */
package org.neo4j.io.pagecache.context;

public final class TransactionIdSnapshot {
    private TransactionIdSnapshot() {}

    public static boolean isNotVisible(long[] notVisibleTransactionIds, long version) {
        for (long id : notVisibleTransactionIds) {
            if (id == version) {
                return true;
            }
        }
        return false;
    }
}
