/*
 * Static helper that closes any Closeable, skipping null and swallowing the IOException, so
 * cleanup code needs no try block of its own.
 */
package com.solvelin.Solvelin.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtil {
    /**
     * Closes the stream and ignores a failure; null is allowed.
     */
    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
