/*
 * Encodes the whole array as one standard-alphabet Base64 string, with padding.
 */
package com.seltalia.wisdomclean.utils;

import android.util.Base64;

/**
 * Base64 (no line breaks) of raw bytes.
 */
public class ByteEncoder {

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
