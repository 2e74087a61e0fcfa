/*
 * Two string helpers: splitString parses an '&'-separated, URL-encoded name=value query into a
 * map, and fromHtml turns HTML into a Spanned using whichever Html.fromHtml overload the running
 * API level offers.
 */
package com.selviza.stockvalueanalyzerpro;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class StringHelper {
    public static Map<String, String> splitString(String query) throws UnsupportedEncodingException {
        // Name -value mapping in a key-value (parameter) identifiers
        Map<String, String> params = new HashMap<>();
        // Repeated keys get a sequence number appended:
        // RealName=Doe&RealName=John --> RealName=Doe RealName1=John
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            // Each pair is split at its first '=', so a value may contain more '=' signs.
            int index = pair.indexOf("=");
            // Key and value are decoded as UTF-8, which also turns '+' into a space.
            String key = URLDecoder.decode(pair.substring(0, index), "UTF-8");
            String value = URLDecoder.decode(pair.substring(index + 1), "UTF-8");
            if (!params.containsKey(key)) {
                params.put(key, value);
            } else {
                // Counting starts at 1 and skips used suffixes, so a third "a" after "a" and "a1"
                // is stored as "a2".
                int sequence = 1;
                while (params.containsKey(key + sequence)) {
                    sequence++;
                }
                params.put(key + sequence, value);
            }
        }
        return params;
    }

    // Html.fromHtml(String) is deprecated since API 24
    public static Spanned fromHtml(String html) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    /**
     * The flags are applied only on API 24 and later; older devices use the single-argument call
     * and ignore them.
     */
    public static Spanned fromHtml(String html, int flags) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, flags);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }
}
