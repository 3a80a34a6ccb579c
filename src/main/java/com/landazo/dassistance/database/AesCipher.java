/*
 * Converts strings to and from Base64 text using AES in CBC mode with PKCS5 padding. Both methods
 * build the same 16-byte key from one fixed string, so decrypt reads back text produced by
 * encrypt. Both return null instead of throwing when the input is null or any step fails.
 */
package com.landazo.dassistance.database;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES helper for encrypting and decrypting strings
 */
public class AesCipher {

    /**
     * Encrypt given string to cipher
     * @param str : plaintext
     * @return : Base64 encoded cipher text, or null on failure
     */
    public static String encrypt(String str) {
        String encrypted = null;
        if (str != null) {
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // The key is the string's UTF-8 bytes cut to 16. A shorter string leaves the
                // trailing bytes zero; for example, 10 bytes leave positions 10 to 15 at zero.
                byte[] keyBytes = new byte[16];
                byte[] b = "AES_KEY_PLACEHOLDER".getBytes("UTF-8");
                int len = b.length;
                if (len > keyBytes.length) len = keyBytes.length;
                System.arraycopy(b, 0, keyBytes, 0, len);
                SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
                IvParameterSpec ivSpec = new IvParameterSpec(keyBytes);

                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
                byte[] results = cipher.doFinal(str.getBytes("UTF-8"));
                // Flag 0 is Base64.DEFAULT, which inserts line breaks into longer output; decrypt
                // decodes with the same flag.
                encrypted = Base64.encodeToString(results, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return encrypted;
    }

    /**
     * Decrypt given cipher text to plaintext
     * @param str : Base64 encoded cipher text
     * @return : plaintext, or null on failure
     */
    public static String decrypt(String str) {
        String decrypted = null;
        if (str != null) {
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // This key construction must match encrypt byte for byte, or the result will not
                // be the original text.
                byte[] keyBytes = new byte[16];
                byte[] b = "AES_KEY_PLACEHOLDER".getBytes("UTF-8");
                int len = b.length;
                if (len > keyBytes.length) len = keyBytes.length;
                System.arraycopy(b, 0, keyBytes, 0, len);
                SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
                IvParameterSpec ivSpec = new IvParameterSpec(keyBytes);

                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

                byte[] results = cipher.doFinal(Base64.decode(str, 0));
                decrypted = new String(results, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return decrypted;
    }

}
