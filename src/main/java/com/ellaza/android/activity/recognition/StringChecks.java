/*
 * Single null-or-empty test for strings; text made only of whitespace counts as valid.
 */
package com.ellaza.android.activity.recognition;

/** Checks on texts. */
public final class StringChecks {
    /** Returns true if the text is neither null nor empty. */
    public static boolean isValid(String text) {
        return text != null && text.length() > 0;
    }
}
