// Stand-in (stubs/) for the bit flag helpers.
package org.neo4j.util;

public final class BitUtils {
    private BitUtils() {}

    public static int bitFlags(int... flags) {
        int result = 0;
        for (int flag : flags) {
            result |= flag;
        }
        return result;
    }

    public static int bitFlag(boolean set, int flag) {
        return set ? flag : 0;
    }

    public static boolean bitFlag(byte flags, int flag) {
        return (flags & flag) == flag;
    }
}
