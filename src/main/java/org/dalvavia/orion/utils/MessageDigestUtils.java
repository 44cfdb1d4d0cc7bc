package org.dalvavia.orion.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes strings into lower case hex digests.
 */
public class MessageDigestUtils {

    /**
     * The digest algorithms on offer, with their java.security names.
     */
    public enum Algorithm {
        SHA1("SHA-1");

        private final String name;

        Algorithm(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Hash the UTF-8 bytes of a string.
     *
     * @param algorithm the digest algorithm
     * @param text the text to hash
     * @return the digest as lower case hex
     */
    public static String asHexString(Algorithm algorithm, String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm.getName());
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
