// A plain stand-in for Play services' Strings helper (capitalize only), which no served package has.
package com.google.android.gms.common.util;

/**
 * Plain stand-in for Play services' Strings helper: the served play-services-basement versions
 * lack capitalize, the one member the app calls.
 */
public class Strings {
    public static String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
