/*
 * Stand-in for the protector's hidden string table. It holds no strings: the hidden strings are
 * not decoded, so every lookup gives null.
 */
package io.avm.bridge;

public final class StringTable {
    private StringTable() {
    }

    public static String get(int index) {
        return null;
    }
}
