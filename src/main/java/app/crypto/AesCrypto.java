/*
 * Encrypts and decrypts UTF-8 strings with AES in CBC mode with PKCS7 padding. Both directions
 * turn the Base64 key string into an AES key through deriveKey and use the same shared IV, so a
 * ciphertext only decrypts with the same key string. Encoding failures are logged and rethrown as
 * GeneralSecurityException, so callers handle one checked exception type.
 */
package app.crypto;

import android.util.Base64;

import com.qihoo360.ld.sdk.util.LDLog;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * @Description :  AES 工具类
 */
public final class AesCrypto {
    /**
     * Shared by encrypt and decrypt; its 16 bytes match the AES block size that CBC requires of an
     * IV.
     */
    public static final byte[] ZERO_IV = new byte[16];

    /**
     * encrypt
     * @param key         加密秘钥
     * @param plainText   明文
     * @return byte array
     * @throws GeneralSecurityException  exception
     */
    public static byte[] encrypt(String key, String plainText) throws GeneralSecurityException {
        try {
            SecretKeySpec skeySpec = deriveKey(key);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(ZERO_IV));
            return cipher.doFinal(plainText.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LDLog.error("UnsupportedEncodingException", e);
            throw new GeneralSecurityException(e);
        }

    }

    /**
     * decrypt
     * @param key          解密的秘钥
     * @param cipherbytes  加密后的 byte 数组
     * @return 明文字符串
     * @throws GeneralSecurityException  exception
     */
    public static String decrypt(String key, byte[] cipherbytes) throws GeneralSecurityException {
        try {
            SecretKeySpec skeySpec = deriveKey(key);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(ZERO_IV));
            // A wrong key or altered input normally fails the padding check in doFinal and throws
            // a GeneralSecurityException subtype rather than returning text.
            return new String(cipher.doFinal(cipherbytes), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LDLog.error("UnsupportedEncodingException", e);
            throw new GeneralSecurityException(e);
        }
    }
    /**
     * 通过 key String 生成 key spec
     */
    public static SecretKeySpec deriveKey(String key) throws NoSuchAlgorithmException {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        // The key string must be Base64; bad input makes Base64.decode throw
        // IllegalArgumentException, which this method does not catch.
        byte[] keyBytes = Base64.decode(key, Base64.NO_WRAP);
        sha256.update(keyBytes, 0, keyBytes.length);
        // SHA-256 always gives 32 bytes, so any decoded length yields an AES-256 key; for example,
        // a 16-byte decoded key still becomes a 32-byte key.
        byte[] retKey = sha256.digest();
        return new SecretKeySpec(retKey, "AES");
    }
}
