package com.qihoo.antispam.util;

import android.util.Base64;

import com.qihoo.antispam.robust.ChangeQuickRedirect;
import com.qihoo.antispam.robust.PatchProxy;
import com.qihoo.antispam.robust.PatchProxyResult;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密
 */
public class AesUtil {

    public static String key = "1234567812345678";
    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * 加密，密钥为Base64编码，同时用作偏移量
     */
    public static byte[] encrypt(String content, String key) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{content, key}, null, changeQuickRedirect, true, 217, new Class[]{String.class, String.class}, byte[].class);
        if (proxy.isSupported) {
            return (byte[]) proxy.result;
        }
        try {
            byte[] keyBytes = Base64.decode(key.getBytes("UTF-8"), Base64.NO_WRAP);
            IvParameterSpec zeroIv = new IvParameterSpec(keyBytes);//偏移量
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");//加密方式
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");//实例化加密类，参数为加密方式，要写全
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, zeroIv);//初始化
            byte[] encryptBytes = cipher.doFinal(content.getBytes("UTF-8"));//加密后的数组
            return Base64.encode(encryptBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            HolmesLogger.error(e, e.toString());
        }

        return null;
    }

    /**
     * 解密，密钥为Base64编码，同时用作偏移量
     */
    public static String decrypt(String content, String key) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{content, key}, null, changeQuickRedirect, true, 218, new Class[]{String.class, String.class}, String.class);
        if (proxy.isSupported) {
            return (String) proxy.result;
        }
        try {
            byte[] keyBytes = Base64.decode(key.getBytes("UTF-8"), Base64.NO_WRAP);
            IvParameterSpec zeroIv = new IvParameterSpec(keyBytes);//偏移量
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");//加密方式
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");//实例化加密类，即以某种加密模式初始化Cipher对象，参数为加密方法，要写全
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, zeroIv);//初始化
            byte[] decryptBytes = cipher.doFinal(Base64.decode(content, Base64.NO_WRAP));//执行解密操作
            return new String(decryptBytes, "UTF-8");
        } catch (Exception e) {
            HolmesLogger.error(e, "decrypt");
        }
        return null;
    }
}
