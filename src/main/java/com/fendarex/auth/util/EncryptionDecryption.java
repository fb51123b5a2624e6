package com.fendarex.auth.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Component;

/**
 * Deterministic AES keyed by Constant.ENCRYPTION_KEY, in URL-safe Base64, so that an id encrypts to
 * the same text every time and can travel in a URL path.
 */
@Component
public class EncryptionDecryption {

    private static final String ALGORITHM = "AES/ECB/PKCS5Padding";

    private final SecretKeySpec key = new SecretKeySpec(Constant.ENCRYPTION_KEY.getBytes(StandardCharsets.UTF_8), "AES");

    public String encrypt(Number value) throws Exception {
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().encodeToString(encrypted);
    }

    public String decrypt(String encrypted) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getUrlDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(mode, key);
        return cipher;
    }
}
