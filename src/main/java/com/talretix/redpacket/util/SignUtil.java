/*
 * Hashes a string's UTF-8 bytes with SHA-1 for request signatures. Both checked exceptions are
 * impossible on a standard JVM and become IllegalStateException.
 */
package com.talretix.redpacket.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signs a request: the SHA-1 digest of the text to sign, as 40 lowercase hex characters.
 */
public class SignUtil {

    public static String sign(String text) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest = sha1.digest(text.getBytes("UTF-8"));
            // Signum 1 reads the digest as unsigned, and %040x restores leading zeros, so the
            // result is always 40 characters.
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
