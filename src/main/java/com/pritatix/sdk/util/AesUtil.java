/*
 * Static string helpers. decrypt and aesDecrypt return their input unchanged. aesEncrypt encrypts
 * the UTF-8 bytes with AES under the class key, Base64-encodes the result without line breaks, and
 * optionally URL-encodes it. transStr URL-encodes a value for forms. Encryption failures return
 * "".
 */
package com.pritatix.sdk.util;

import android.util.Base64;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {

    private static final String AES_KEY = "pritatix#sdk#k16";

    /**
     * 隐藏串：原样返回，不做解码
     */
    public static String decrypt(String str) {
        return str;
    }

    /**
     * 隐藏串：原样返回，不做解码
     */
    public static String aesDecrypt(String str) {
        return str;
    }

    /**
     * AES加密后Base64并URL编码
     */
    public static String aesEncrypt(String str) {
        return aesEncrypt(str, true);
    }

    /**
     * A null input returns ""; the key string is 16 UTF-8 bytes, so the cipher runs as AES-128.
     */
    public static String aesEncrypt(String str, boolean urlEncode) {
        try {
            if (str == null) {
                return "";
            }
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            String result = Base64.encodeToString(cipher.doFinal(str.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            // URL encoding escapes Base64's '+', '/' and '=' so the text survives in a form or
            // query.
            return urlEncode ? URLEncoder.encode(result, "UTF-8") : result;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 表单传输前对token做URL编码
     */
    public static String transStr(String str) {
        try {
            // String.valueOf makes a null input encode as the text "null" rather than failing.
            return URLEncoder.encode(String.valueOf(str), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
