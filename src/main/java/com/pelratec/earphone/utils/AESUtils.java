package com.pelratec.earphone.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts with AES-256-GCM. The output is Base64 of a 12-byte IV, then the
 * ciphertext, then a 16-byte tag, and decrypt expects exactly this layout. For example, a 5-byte
 * UTF-8 plaintext gives 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
 */
public class AESUtils {

    // AES/GCM/NoPadding 是一种常用的、安全的加密模式
    private static final String ALGORITHM = "AES/GCM/NoPadding";
    // GCM模式推荐的IV长度
    private static final int IV_LENGTH_BYTE = 12;
    // AES-GCM模式推荐的认证标签长度
    private static final int TAG_LENGTH_BIT = 128;
    // AES-256密钥的长度
    private static final int KEY_LENGTH_BYTE = 32; // 256 bits

    /**
     * Encrypts message locally without needing to pass key and IV externally
     *
     * @param plainText The string to encrypt.
     * @return Base64 encoded encrypted string (containing IV + encrypted data).
     * @throws Exception If the key length is incorrect or encryption fails.
     */
    public static String encrypt(String plainText) throws Exception {
        // Internal key constant
        final String key = "12345678901234561234567890123456";

        // Encrypt using the key directly
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);

        // Verify key length
        if (keyBytes.length != KEY_LENGTH_BYTE) {
            // The key is measured in UTF-8 bytes, not characters, so any non-ASCII character
            // counts for more than one.
            throw new IllegalArgumentException("Key length must be " + KEY_LENGTH_BYTE + " bytes");
        }

        // 1. Generates a random IV
        byte[] iv = new byte[IV_LENGTH_BYTE];
        // Every call draws a fresh IV, so the same plaintext gives different output each time. GCM
        // needs an IV that never repeats under one key.
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);

        // 2. Initializes the encryption algorithm
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LENGTH_BIT, iv);
        // The tag length must match between encrypt and decrypt, or every decryption fails.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), gcmSpec);

        // 3. Perform encryption
        byte[] encryptedData = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

        // 4. Merge the IV and encrypted data, with the IV at the front
        ByteBuffer byteBuffer = ByteBuffer.allocate(iv.length + encryptedData.length);
        // The IV must come first, because decrypt reads the first 12 bytes as the IV.
        byteBuffer.put(iv);
        byteBuffer.put(encryptedData);

        // 5. Encode the consolidated byte arrays with Base64 and return
        return Base64.getEncoder().encodeToString(byteBuffer.array());
    }

    /**
     * Decrypt the message locally without passing key and IV externally
     *
     * @param cipherTextBase64 The string to be decrypted (Base64 encoded).
     * @return The decrypted plaintext string.
     * @throws Exception If the key length is incorrect, decryption fails, or authentication fails.
     */
    public static String decrypt(String cipherTextBase64) throws Exception {
        // Make sure that the key used for both encryption and decryption is the same!
        final String key = "12345678901234561234567890123456";

        // Decrypt using the key directly
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);

        // Verify key length
        if (keyBytes.length != KEY_LENGTH_BYTE) {
            throw new IllegalArgumentException("Key length must be " + KEY_LENGTH_BYTE + " bytes");
        }

        // 1. Decode the Base64 string into a byte array
        byte[] cipherMessageAndIv = Base64.getDecoder().decode(cipherTextBase64);

        // 2. Separate IV and encrypted data from combined block
        ByteBuffer byteBuffer = ByteBuffer.wrap(cipherMessageAndIv);
        // Input shorter than 12 bytes makes get throw BufferUnderflowException. The remaining
        // bytes hold the ciphertext and the tag.
        byte[] iv = new byte[IV_LENGTH_BYTE];
        byteBuffer.get(iv);
        byte[] encryptedData = new byte[byteBuffer.remaining()];
        byteBuffer.get(encryptedData);

        // 3. Initializes the decryption algorithm
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        GCMParameterSpec gcmSpec = new GCMParameterSpec(TAG_LENGTH_BIT, iv);
        // A changed IV, ciphertext or tag, or a different key, makes doFinal throw
        // AEADBadTagException instead of returning altered text.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), gcmSpec);

        // 4. Executes decryption and returns a plaintext string
        byte[] plainTextBytes = cipher.doFinal(encryptedData);
        return new String(plainTextBytes, StandardCharsets.UTF_8);
    }

    // --- Demo example ---
    public static void main(String[] args) throws Exception {
        // Very simple to use, no need to generate or save keys and IVs
        String originalMessage = "Hello, Manus!";

        // Calling the encryption method
        String encryptedMessage = encrypt(originalMessage);
        System.out.println("Encrypted: " + encryptedMessage);

        // Calling the decryption method
        String decryptedMessage = decrypt(encryptedMessage);
        System.out.println("Decrypted: " + decryptedMessage);
    }
}
