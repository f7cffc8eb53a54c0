// Stand-in for zendesk's string helpers: capitalize upper-cases the first letter and leaves the rest.
package com.zendesk.util;

public class StringUtils {
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
