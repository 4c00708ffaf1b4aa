package com.valbeza.util;

/**
 * Base64 text of binary data, such as a digest.
 */
public class Base64 {

    /**
     * This uses the standard alphabet with = padding and no line breaks; for example, bytes 1, 2,
     * 3 give "AQID".
     */
    public static String toString(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
