package com.lantanix.android.iap;

import android.util.Base64;

/**
 * Class implements simplistic XOR obfuscation. This is not cryptography per se.
 * The point is to keep people who want to disassemble the jar file from easily getting hold of the key.
 * It is not an unbeatable security measure, but only a strong discouragement.
 */
public class XOREncoder {

    private final String key;

    /**
     * Constructor.
     *
     * @param key The key to use. Encryption / decryption will fail if a different copy of this class is created with the a different key.
     *	Hence some kind of unique key should be used here, such as, for example, package name.
     */
    public XOREncoder(final String key) {
        this.key = key;
    }

    /**
     * The input is Base64-decoded, and the bytes become chars with the platform default charset.
     * encode produces its bytes the same way.
     */
    public String decode(final String secret) {
        final char[] msgChars = new String(Base64.decode(secret.getBytes(), Base64.DEFAULT)).toCharArray();
        final char[] keyChars = key.toCharArray();
        final char[] buffer = new char[msgChars.length];
        for (int i = 0; i < msgChars.length; i++) {
            // The key repeats cyclically. With a 3-char key, message index 4 uses key char 1. An
            // empty key makes the modulo throw ArithmeticException.
            buffer[i] = (char) (msgChars[i] ^ keyChars[i % keyChars.length]);
        }
        return new String(buffer);
    }

    /**
     * This is the inverse of decode. It XORs with the same cyclic key and then Base64-encodes the
     * result with DEFAULT flags, which insert line breaks into long output.
     */
    public String encode(final String secret) {
        final char[] msgChars = secret.toCharArray();
        final char[] keyChars = key.toCharArray();
        final char[] buffer = new char[msgChars.length];
        for (int i = 0; i < msgChars.length; i++) {
            buffer[i] = (char) (msgChars[i] ^ keyChars[i % keyChars.length]);
        }
        final String msg = new String(buffer);
        final String base64msg = new String(Base64.encode(msg.getBytes(), Base64.DEFAULT));
        return base64msg;
    }
}
