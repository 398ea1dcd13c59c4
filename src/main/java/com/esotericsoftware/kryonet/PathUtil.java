/*
 * Shortens and extends names for display.
 */
package com.esotericsoftware.kryonet;

/**
 * Name helpers.
 */
public final class PathUtil {

    private PathUtil() {
    }

    /** s without its first start and last n characters. */
    public static String cut(int n, int start, String s) { return s.substring(start, s.length() - n); }
    public static String appendSuffix(String s, String suffix) { return s + suffix; }
}
