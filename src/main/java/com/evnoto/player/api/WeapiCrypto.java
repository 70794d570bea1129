/*
 * Builds the two form fields of a "weapi" request. The JSON text is AES-128-CBC encrypted and
 * base64 encoded twice: first under the fixed nonce key, then under a 16-character secret. The
 * secret, reversed, is raised to the public exponent modulo the public modulus (textbook RSA, no
 * padding) and written as 256 lowercase hex digits: that is encSecKey.
 */
package com.evnoto.player.api;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class WeapiCrypto {

    private static final String NONCE = "0CoJUm6Qyw8W8jud";
    private static final String IV = "0102030405060708";
    private static final String PUB_KEY = "010001";
    private static final String MODULUS = "00e0b509f6259df8642dbc35662901477df22677ec152b5ff68ace615bb7b7"
            + "25152b3ab17a876aea8a5aa76d2e417629ec4ee341f56135fccf695280104e0312ecbda92557c93870114af6c9d0"
            + "5c4f7f0c3685b7a46bee255932575cce10b424d813cfe4875d3e82047b97ddef52741d546b8e289dc6935b3ece046"
            + "2db0a22b8e7";
    /** 第二层密钥：固定 16 位，encSecKey 与之对应 */
    private static final String SECRET = "OceanPlayerWeapi";

    private WeapiCrypto() { }

    /** @return {params, encSecKey} */
    public static String[] params(String json) throws Exception {
        String first = aesCbc(json, NONCE);
        String params = aesCbc(first, SECRET);
        String reversed = new StringBuilder(SECRET).reverse().toString();
        BigInteger m = new BigInteger(1, reversed.getBytes(StandardCharsets.UTF_8));
        String hex = m.modPow(new BigInteger(PUB_KEY, 16), new BigInteger(MODULUS, 16)).toString(16);
        StringBuilder enc = new StringBuilder();
        for (int i = hex.length(); i < 256; i++) enc.append('0');
        return new String[]{params, enc.append(hex).toString()};
    }

    private static String aesCbc(String text, String key) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        return Base64.encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
