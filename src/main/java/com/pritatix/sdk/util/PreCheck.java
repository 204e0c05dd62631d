/*
 * Null and blank checks over varargs strings, plus a test for digits only.
 */
package com.pritatix.sdk.util;

public class PreCheck {

    public static boolean isNum(String str) {
        // Needs one or more of the digits 0-9 and nothing else, so "" and "-1" give false.
        return str != null && str.matches("\\d+");
    }

    /**
     * 任一为null、空白或文本"null"时为true
     */
    public static boolean isAnyBlankOrNull(String... strs) {
        if (strs == null) {
            return true;
        }
        for (String str : strs) {
            if (str == null || str.trim().length() == 0 || "null".equals(str.trim())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAnyBlank(String... strs) {
        // A null array counts as blank, while a call with no arguments finds no element and
        // returns false.
        if (strs == null) {
            return true;
        }
        for (String str : strs) {
            // Unlike isAnyBlankOrNull, the text "null" counts as filled here.
            if (str == null || str.trim().length() == 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNoneBlankOrNull(String... strs) {
        return !isAnyBlankOrNull(strs);
    }
}
