/*
 * A mutable pair of a value and its deleted flag, which the value history reads fill in place.
 */
package org.neo4j.index.internal.gbptree;

/**
 * A value together with whether it marks a deletion.
 */
public final class ValueHolder<VALUE> {
    public VALUE value;
    public boolean deleted;

    public ValueHolder(VALUE value) {
        this.value = value;
    }
}
