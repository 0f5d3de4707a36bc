/*
 * Passes each string through as is: decode returns its argument unchanged, null included.
 */
package app.dialogs;

public class StringDecoder {
    public static String decode(String s) {
        return s;
    }
}
