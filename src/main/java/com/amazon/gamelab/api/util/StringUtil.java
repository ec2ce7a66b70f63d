/*
 * Tests strings for emptiness and reads a whole stream into a UTF-8 string.
 */
package com.amazon.gamelab.api.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String value) {
        // Only null and a zero-length string count as empty; a single space does not.
        return value == null || value.length() == 0;
    }

    /**
     * Reads the stream to its end as UTF-8. The caller closes it.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = is.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Decoding happens once, after all bytes are collected, so a multi-byte character split
        // across two reads is not broken.
        return out.toString("UTF-8");
    }
}
