package com.bellemex.util;

/**
 * Charset name as a plain string, for APIs taking names.
 */
public class Charsets {

    /** UTF-8: eight-bit UCS Transformation Format. */
    public static final String UTF_8 = "utf-8";
}
