/*
 * Decrypts a Base64 string with AES, using the UTF-8 bytes of the key as the raw key, so the key
 * must be 16, 24 or 32 bytes. A wrong key length, bad padding or bad input throws to the caller.
 */
package com.belnevia.Exercise.common;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 书本数据库中加密字段的解密：AES/ECB/PKCS5Padding，密文为 Base64
 */
public class CryptAES {

    public static String AES_Decrypt(String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), "UTF-8");
    }
}
