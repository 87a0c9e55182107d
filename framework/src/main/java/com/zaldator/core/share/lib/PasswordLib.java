package com.zaldator.core.share.lib;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The users' passwords as table user keeps them (user.password): a password is saved as
 * "pbkdf2_sha256$" + iterations + "$" + salt + "$" + hash (PBKDF2 with HMAC-SHA256 over a random salt
 * of 16 bytes, both in Base64), and checked against that or against the SHA-256 hex in which passwords
 * were kept before (the shipped admin's among them).
 */
public class PasswordLib {

    private static final String SAVED = "pbkdf2_sha256\\$(\\d+)\\$([A-Za-z0-9+/=]+)\\$([A-Za-z0-9+/=]+)";
    private static final int ITERATIONS = 600000;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The password as it is saved, with a new salt. */
    public static String hash(String password) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        Base64.Encoder base64 = Base64.getEncoder();
        return "pbkdf2_sha256$" + ITERATIONS + "$" + base64.encodeToString(salt) + "$"
                + base64.encodeToString(pbkdf2(password, salt, ITERATIONS));
    }

    /** Whether the password is the one whose saved form (or old SHA-256 hex) is stored. */
    public static boolean matches(String password, String stored) {
        if (password == null || stored == null) {
            return false;
        }
        if (!stored.matches(SAVED)) {
            return DigestUtils.sha256Hex(password).equalsIgnoreCase(stored);
        }
        String[] parts = stored.split("\\$");
        Base64.Decoder base64 = Base64.getDecoder();
        return MessageDigest.isEqual(base64.decode(parts[3]),
                pbkdf2(password, base64.decode(parts[2]), Integer.parseInt(parts[1])));
    }

    /** Whether the value is a password as saved (or the old SHA-256 hex) rather than one typed. */
    public static boolean isSaved(String value) {
        return value.matches(SAVED) || value.matches("[0-9a-fA-F]{64}");
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
