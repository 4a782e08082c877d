/*
 * Hashes the UTF-8 bytes of a string with the digest algorithm named at construction and returns
 * lowercase hex; an unknown name fails in the constructor.
 */
package jp.elvevio.tofusushi;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests text with the named algorithm and gives the digest as lowercase hex.
 */
public class MessageDigestAdapter {
    private final MessageDigest mDigest;

    public MessageDigestAdapter(String algorithm) throws NoSuchAlgorithmException {
        mDigest = MessageDigest.getInstance(algorithm);
    }

    public String digest(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : mDigest.digest(text.getBytes(StandardCharsets.UTF_8))) {
            // Each byte gives exactly two digits, and a negative byte prints as its unsigned
            // value, so -1 becomes "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
