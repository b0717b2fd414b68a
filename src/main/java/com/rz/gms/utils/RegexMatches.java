/*
 * Tests whether the whole input matches regex, compiling the pattern on every call; null input
 * never matches.
 */
package com.rz.gms.utils;

import java.util.regex.Pattern;

public class RegexMatches {

    public static boolean matches(String regex, String input) {
        return input != null && Pattern.compile(regex).matcher(input).matches();
    }
}
