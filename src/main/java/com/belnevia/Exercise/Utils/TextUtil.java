/*
 * String helpers that convert full-width characters to half-width forms and check for null or
 * empty text.
 */
package com.belnevia.Exercise.Utils;

public class TextUtil {
    /**
     * Full-width characters (U+FF01..U+FF5E and the ideographic space) to their half-width forms.
     */
    public static String ToDBC(String input) {
        if (input == null) {
            return null;
        }
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == '\u3000') {
                c[i] = ' ';
            } else if (c[i] >= '\uFF01' && c[i] <= '\uFF5E') {
                // Full-width and ASCII forms differ by 0xFEE0: U+FF21, the full-width A, minus
                // 0xFEE0 is U+0041, A.
                c[i] = (char) (c[i] - 0xFEE0);
            }
        }
        return new String(c);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
