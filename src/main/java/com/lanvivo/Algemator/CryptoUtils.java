package com.lanvivo.Algemator;

import d.j.a.a.a_2;

public class CryptoUtils {
    public static String salt = "SALT_PLACEHOLDER";

    /**
     * Returns null on any failure and only prints the stack trace.
     */
    public static String decrypt(String encryptedString) {
        String result = null;
        try {
            result = a_2.a( new a_2.a_3(encryptedString), a_2.d("PASSWORD_PLACEHOLDER", salt));
        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Returns null on any failure, like decrypt.
     */
    public static String encrypt(String plainString) {
        String encrypted = null;
        try {
            encrypted = a_2.b(plainString, a_2.d("PASSWORD_PLACEHOLDER", salt)).toString();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }
}
