/*
 * Encrypts and decrypts strings with keys derived from a password-like string and a random header
 * used as salt. A caller makes a header with createHeader, gets the key from deriveKey, and passes
 * that same key to encrypt and decrypt. The caller keeps the header beside the data, because
 * decrypting needs the key derived from it again. Each payload carries its own iv and MAC with the
 * ciphertext.
 */
package app.cards;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-CBC with an HMAC-SHA256 over iv + ciphertext. deriveKey gives 64 bytes: the AES key
 * followed by the HMAC key.
 */
public abstract class CipherUtil {

    /**
     * 128 random bytes, used as the PBKDF2 salt.
     */
    private static final int HEADER_SIZE = 128;
    private static final int IV_SIZE = 16;
    private static final int KEY_SIZE = 32;
    /**
     * Changing the iteration count or the key size derives a different key, so data written before
     * could no longer be decrypted.
     */
    private static final int ITERATIONS = 1000;

    private static final SecureRandom random = new SecureRandom();

    public static class EncryptedPayload {
        private final byte[] ciphertext;
        private final byte[] iv;
        private final byte[] mac;

        public EncryptedPayload(byte[] ciphertext, byte[] iv, byte[] mac) {
            this.ciphertext = ciphertext;
            this.iv = iv;
            this.mac = mac;
        }

        public byte[] getCiphertext() {
            return ciphertext;
        }

        public byte[] getIv() {
            return iv;
        }

        public byte[] getMac() {
            return mac;
        }
    }

    public static byte[] createHeader() {
        byte[] header = new byte[HEADER_SIZE];
        // Each header is new random bytes, so the same key material gives a different key per
        // header.
        random.nextBytes(header);
        return header;
    }

    // PBKDF2 with the key material as password and the header as salt
    public static byte[] deriveKey(String keyMaterial, byte[] salt) throws GeneralSecurityException {
        // 32 * 2 * 8 = 512 bits, so the key is 64 bytes: bytes 0 to 31 for AES and bytes 32 to 63
        // for the HMAC.
        PBEKeySpec spec = new PBEKeySpec(keyMaterial.toCharArray(), salt, ITERATIONS, KEY_SIZE * 2 * 8);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
    }

    public static EncryptedPayload encrypt(String plaintext, byte[] key) throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] iv = new byte[IV_SIZE];
        // A new iv on each call, so the same plaintext encrypted twice gives different ciphertext.
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Only the first 32 key bytes feed AES; the rest stay for the MAC.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, KEY_SIZE, "AES"), new IvParameterSpec(iv));
        byte[] ciphertext = cipher.doFinal(plaintext.getBytes("UTF-8"));
        return new EncryptedPayload(ciphertext, iv, mac(iv, ciphertext, key));
    }

    public static String decrypt(EncryptedPayload payload, byte[] key) throws GeneralSecurityException, UnsupportedEncodingException {
        // The MAC is checked before any decryption, so changed data or a wrong key fails with "MAC
        // mismatch" and is never decrypted.
        if (!MessageDigest.isEqual(payload.getMac(), mac(payload.getIv(), payload.getCiphertext(), key))) {
            throw new GeneralSecurityException("MAC mismatch");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, KEY_SIZE, "AES"), new IvParameterSpec(payload.getIv()));
        return new String(cipher.doFinal(payload.getCiphertext()), "UTF-8");
    }

    private static byte[] mac(byte[] iv, byte[] ciphertext, byte[] key) throws GeneralSecurityException {
        Mac hmac = Mac.getInstance("HmacSHA256");
        // The HMAC uses the second half of the key, so it shares no key bytes with the AES key.
        hmac.init(new SecretKeySpec(Arrays.copyOfRange(key, KEY_SIZE, KEY_SIZE * 2), "HmacSHA256"));
        hmac.update(iv);
        return hmac.doFinal(ciphertext);
    }
}
