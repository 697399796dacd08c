// Stand-in (stubs/) for the transaction layer's visibility provider, which the caller implements.
package org.neo4j.kernel.impl.api;

public interface TransactionVisibilityProvider {
    /** Transaction id below which no reader needs older versions any more. */
    long oldestCleanupHorizon();
}
