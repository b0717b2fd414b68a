/*
 * Treats null and zero-length character sequences alike as empty; whitespace counts as content.
 */
package com.rz.gms.utils;

public class EmptyUtils {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
