/*
 * Checks that typed text is a real MM/dd/yyyy date and returns it rewritten in that pattern, so "
 * 1/5/2020 " becomes "01/05/2020".
 */
package com.evlenex.vhscamlite.app;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Cleans the text typed for the titler's date.
 */
public class TitleSanitizer {
    /**
     * Returns the date in MM/dd/yyyy, or null when the text is no such date.
     */
    public static String sanitize(String text) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        // Strict parsing rejects dates such as 02/30/2020 instead of rolling them over into March.
        format.setLenient(false);
        String trimmed = text.trim();
        ParsePosition position = new ParsePosition(0);
        java.util.Date date = format.parse(trimmed, position);
        // A partial parse leaves the index short of the end, which rejects trailing text such as
        // 01/05/2020x.
        if (date == null || position.getIndex() != trimmed.length()) {
            return null;
        }
        return format.format(date);
    }
}
