package com.nortafen.sdk.support.crypto;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes the device's key bundle (P-256 key pairs for signing and encryption) and protects
 * account secrets with an AES key kept in the Android key store. Where no key store is available,
 * encrypt and decrypt return null and the callers keep the plain values.
 */
public final class KeyPairFactory {
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String ACCOUNT_KEY = "unikey_account_key";
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private KeyPairFactory() {
    }

    public static KeyBundle generate() {
        KeyPair signing = keyPair();
        KeyPair encryption = keyPair();
        return new KeyBundle(UUID.randomUUID(),
                base64(signing.getPublic().getEncoded()),
                base64(encryption.getPrivate().getEncoded()),
                base64(signing.getPrivate().getEncoded()));
    }

    public static KeyBundle createKeyBundle() {
        return generate();
    }

    public static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    public static boolean hasValidKeyStore() {
        return accountKey() != null;
    }

    /** The IV followed by the AES-GCM cipher text, or null when there is no key store. */
    public static byte[] encrypt(Context context, byte[] plain) {
        SecretKey key = accountKey();
        if (key == null || plain == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] sealed = cipher.doFinal(plain);
            return ByteBuffer.allocate(IV_LENGTH + sealed.length).put(cipher.getIV()).put(sealed).array();
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] decrypt(Context context, byte[] encrypted) {
        return decrypt(accountKey(), encrypted);
    }

    /**
     * Opens what was sealed, in the same form, under the given AES key (NetworkService's web
     * token, under the account's auth token); null when it does not open.
     */
    public static byte[] decrypt(byte[] encrypted, byte[] key) {
        if (key == null) return null;
        return decrypt(new SecretKeySpec(key, KeyProperties.KEY_ALGORITHM_AES), encrypted);
    }

    private static byte[] decrypt(SecretKey key, byte[] encrypted) {
        if (key == null || encrypted == null || encrypted.length <= IV_LENGTH) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, encrypted, 0, IV_LENGTH));
            return cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH);
        } catch (Exception e) {
            return null;
        }
    }

    private static SecretKey accountKey() {
        try {
            KeyStore store = KeyStore.getInstance(KEY_STORE);
            store.load(null);
            if (!store.containsAlias(ACCOUNT_KEY)) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
                generator.init(new KeyGenParameterSpec.Builder(ACCOUNT_KEY,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                return generator.generateKey();
            }
            return (SecretKey) store.getKey(ACCOUNT_KEY, null);
        } catch (Exception e) {
            return null;
        }
    }

    private static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException("P-256 key generation is not available", e);
        }
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
