// Stand-in (stubs/) for the IO helpers: closes what it is given, ignoring nulls and failures.
package org.neo4j.io;

public final class IOUtils {
    private IOUtils() {}

    public static void closeAllSilently(AutoCloseable... closeables) {
        for (AutoCloseable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (Exception ignored) {
                // silently
            }
        }
    }
}
