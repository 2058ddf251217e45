/*
 * Null and blank checks on strings, plus an email check against the platform's address pattern.
 */
package com.syvinia.videomessenger.Util;

import android.util.Patterns;

public class StringUtil {

    public static boolean IsNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Also true for blank text and for the text "null", as a JSON null read into a String gives.
     */
    public static boolean isNullOrEmptyOrParsedToNull(String s) {
        return IsNullOrEmpty(s) || s.trim().length() == 0 || s.trim().equalsIgnoreCase("null");
    }

    /**
     * Trims first, so " x " is judged as "x"; null is invalid.
     */
    public static boolean emailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
}
