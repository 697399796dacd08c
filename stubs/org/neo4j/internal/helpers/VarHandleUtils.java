// Stand-in (stubs/) for the helper that looks up a field's VarHandle in a static initializer.
package org.neo4j.internal.helpers;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

public final class VarHandleUtils {
    private VarHandleUtils() {}

    public static VarHandle getVarHandle(MethodHandles.Lookup lookup, Class<?> owner, String field, Class<?> type) {
        try {
            return lookup.findVarHandle(owner, field, type);
        } catch (ReflectiveOperationException e) {
            throw new LinkageError("No field " + field + " of " + type + " in " + owner, e);
        }
    }
}
