/*
 * Turns a map of string pairs into one form-encoded string.
 */
package util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds the application/x-www-form-urlencoded body that every POST of the app sends.
 */
public class FormEncoder {

    /**
     * Encodes each entry as key=value in UTF-8 and joins them with '&amp;'.
     */
    public static String encode(Map<String, String> params) {
        // An empty map yields an empty string; the '&' goes before every entry except the first,
        // so no stray separator appears.
        StringBuilder result = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (result.length() > 0) {
                    result.append('&');
                }
                // URLEncoder keeps letters, digits and . - * _, turns spaces into '+' and every
                // other UTF-8 byte into %XX; a null key or value throws NullPointerException.
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append('=');
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
        return result.toString();
    }
}
