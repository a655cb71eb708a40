/*
 * Hashes the UTF-8 bytes of a text with a named MessageDigest algorithm and returns the result as
 * lowercase hex.
 */
package cn.com.xy.sms.sdk.net.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Signaturer {
    public static String sha256Encode(String text) {
        return digest("SHA-256", text);
    }

    /**
     * Lowercase hex digest of the UTF-8 text.
     */
    public static String digest(String algorithm, String text) {
        try {
            byte[] hash = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            // The width keeps leading zeros, for example SHA-256 gives 32 bytes, so the format is
            // %064x; BigInteger(1, hash) reads the bytes as a positive number.
            return String.format("%0" + hash.length * 2 + "x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name is rethrown as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
