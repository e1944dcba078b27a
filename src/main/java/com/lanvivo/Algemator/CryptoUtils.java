/*
 * Encrypts and decrypts strings with AesCbcWithIntegrity, deriving the key on every call from a
 * fixed password and the static salt field. encrypt returns the cipher text's string form, which
 * decrypt parses back through CipherTextIvMac. On any failure, both methods print the stack trace
 * and return null.
 */
package com.lanvivo.Algemator;

import com.tozny.crypto.android.AesCbcWithIntegrity;

public class CryptoUtils {
    /**
     * Public and mutable; changing it changes the derived key, so strings encrypted before the
     * change no longer decrypt.
     */
    public static String salt = "SALT_PLACEHOLDER";

    public static String decrypt(String encryptedString) {
        String result = null;
        try {
            result = AesCbcWithIntegrity.decryptString( new AesCbcWithIntegrity.CipherTextIvMac(encryptedString), AesCbcWithIntegrity.generateKeyFromPassword("PASSWORD_PLACEHOLDER", salt));
        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    public static String encrypt(String plainString) {
        String encrypted = null;
        try {
            encrypted = AesCbcWithIntegrity.encrypt(plainString, AesCbcWithIntegrity.generateKeyFromPassword("PASSWORD_PLACEHOLDER", salt)).toString();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }
}
