/*
 * Turns the char array into a String and hands it to the JDK's basic decoder, which accepts only
 * the standard alphabet with padding and rejects anything else, line breaks included, with
 * IllegalArgumentException.
 */
package com.cydavik.ccnoc.common.java;

/**
 * Base64 decoding.
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * Decodes standard Base64 data.
     *
     * @param data the Base64 characters.
     * @return the decoded bytes.
     * @throws IllegalArgumentException if the data is not valid Base64.
     */
    public static byte[] decodeBase64(char[] data) {
        return java.util.Base64.getDecoder().decode(new String(data));
    }
}
