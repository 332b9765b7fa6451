package com.google.ads.mediation.bidmachine.common;

import java.text.NumberFormat;
import java.util.Locale;

import kotlin.text.StringsKt;

/**
 * Utility class for parsing various number formats into {@link Double}.
 *
 * <p>Supports parsing from {@link Double}, {@link Integer}, and localized {@link String}
 * representations.
 */
public final class f_2 {
    /**
     * Shared instance; the static toDouble(Object) reaches the private string parser through it.
     */
    public static final f_2 INSTANCE = new f_2();

    private f_2() {}

    /**
     * Converts an input value of various types to a {@link Double}.
     *
     * <p>- If the value is a {@link Double}, it is returned as is. - If the value is an {@link
     * Integer}, it is converted to {@link Double}. - If the value is a {@link String}, it attempts to
     * parse it as a localized number. - If the input type is unknown, it returns null.
     *
     * @param value The value to convert (Double, Integer, or String).
     * @return A {@link Double} representation of the input, or null if the input type is not
     *     supported.
     */
    public static final Double toDouble(Object value) {
        // Only Double, Integer and String are handled. Long, Float and other Number types fall
        // through to null.
        if (value instanceof Double) {
            return (Double) value;
        } else if (value instanceof Integer) {
            return (double) (int) value;
        } else if (value instanceof String) {
            // A null String never gets here, because instanceof is false for null and the method
            // returns null. The -1.0 null branch inside the parser only applies to direct callers.
            return INSTANCE.parseLocalized((String) value);
        }
        return null;
    }

    /**
     * Parses a localized number string into a {@link Double}.
     *
     * <p>Attempts to detect the number format based on the positions of '.' and ',' and parse
     * accordingly. Uses {@link NumberFormat} for locale-specific parsing.
     *
     * @param numberStr The number string to parse.
     * @return The parsed {@link Double}, or -1 if the string is missing or parsing fails.
     */
    private Double parseLocalized(String numberStr) {
        // A null or rejected string gives -1.0 rather than null. Callers therefore see two
        // different "no value" results from this class.
        if (numberStr == null || StringsKt.isBlank(numberStr)) return -1.0;

        try {
            int dotIndex = numberStr.indexOf('.');
            int commaIndex = numberStr.indexOf(',');

            // The last separator is the decimal one: a dot picks a dot-decimal locale, a comma (or
            // none) a comma-decimal one. For "1,234.5" the dot index 5 exceeds the comma index 1.
            Locale locale =
                    (dotIndex > commaIndex)
                            ? Locale.TAIWAN
                            : Locale.GERMANY; // Detect format based on separator positions

            NumberFormat formatter = NumberFormat.getInstance(locale);
            Number number = formatter.parse(numberStr);
            // A null result from the formatter is passed through as null, not -1.0.
            return number != null ? number.doubleValue() : null;
        } catch (Exception e) {
            // Any exception from parsing is turned into -1.0, so a genuine -1 input cannot be told
            // apart from a failure.
            return -1.0; // Return -1.0 if parsing fails
        }
    }
}
