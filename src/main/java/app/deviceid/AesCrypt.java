/*
 * Encrypts and decrypts UTF-8 strings with AES in CBC mode with PKCS7 padding, taking the key from
 * a password string. Both directions build the key with deriveKey and share the same iv array, so
 * decrypt recovers the text only when given the same password string that encrypt used. An
 * unsupported UTF-8 encoding is logged through DeviceIdProvider.logError and rethrown as
 * GeneralSecurityException, so that is the only checked exception callers handle.
 */
package app.deviceid;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCrypt {
    /**
     * Public and shared by encrypt and decrypt, so any change to these bytes alters both
     * directions at once.
     */
    public static final byte[] iv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static String decrypt(String key, byte[] encrypted) throws GeneralSecurityException {
        String result;
        try {
            SecretKeySpec sks = deriveKey(key);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // The key and IV must match those used by encrypt.
            cipher.init(Cipher.DECRYPT_MODE, sks, new IvParameterSpec(iv));
            // doFinal throws a GeneralSecurityException subclass when the input length is not a
            // multiple of 16, and may throw one when the padding check fails, for example after a
            // different password.
            byte[] plaintext = cipher.doFinal(encrypted);
            result = new String(plaintext, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            DeviceIdProvider.logError("AESCrypt", "UnsupportedEncodingException ", e);
            throw new GeneralSecurityException(e);
        }
        return result;
    }

    /**
     * The SHA-256 digest is 32 bytes long whatever the password length, so the resulting key is
     * always a 256-bit AES key.
     */
    public static SecretKeySpec deriveKey(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest digester = MessageDigest.getInstance("SHA-256");
        byte[] bytes = password.getBytes("UTF-8");
        digester.update(bytes, 0, bytes.length);
        byte[] key = digester.digest();
        return new SecretKeySpec(key, "AES");
    }

    public static byte[] encrypt(String key, String data) throws GeneralSecurityException {
        byte[] result;
        try {
            SecretKeySpec sks = deriveKey(key);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // With PKCS7 padding, output is the input bytes rounded up to
            // the next multiple of 16, e.g. 5 -> 16 and 16 -> 32.
            cipher.init(Cipher.ENCRYPT_MODE, sks, new IvParameterSpec(iv));
            result = cipher.doFinal(data.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            DeviceIdProvider.logError("AESCrypt", "UnsupportedEncodingException ", e);
            throw new GeneralSecurityException(e);
        }
        return result;
    }
}
