/*
 * Encrypts "eapi" request bodies and decrypts responses with AES in ECB mode under a fixed class
 * constant. encrypt joins the path, the body and an MD5 digest of both with a marker string, then
 * pads and encrypts the result into uppercase hex. decrypt first tries the whole byte array, then
 * windows trimmed at both ends, and accepts the first plaintext that passes a padding check and
 * looks like JSON. Failures produce empty strings instead of exceptions.
 */
package com.evnoto.player.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class EapiCrypto {

    private static final String EAPI_KEY = "e89zgcqt8slpwft8";
    private static final String MARK = "-36cd479b6b5-";

    private EapiCrypto() { }

    /**
     * eapi 请求体加密：
     *   dataHex = AES/ECB/PKCS5Padding(text).hex().uppercase()
     *   其中 text = fullPath + "-36cd479b6b5-" + bodyJson + "-36cd479b6b5-" + md5(...).hex()
     *   md5 = MD5("nobody" + fullPath + "use" + bodyJson + "md5forencrypt")
     */
    public static String encrypt(String fullPath, String bodyJson) {
        // The digest is lowercase hex from md5Hex, while the encrypted result is uppercase hex.
        String md5 = md5Hex("nobody" + fullPath + "use" + bodyJson + "md5forencrypt");
        String text = fullPath + MARK + bodyJson + MARK + md5;
        return aesEcbEncryptHex(text);
    }

    /**
     * Returns "" for null or empty input, and when no candidate decrypts to acceptable text.
     */
    public static String decrypt(byte[] raw) {
        if (raw == null || raw.length == 0) return "";
        String text = tryDecrypt(raw);
        if (text != null) {
            return text;
        }

        // 整体解不开时，依次剥掉头尾各至多 64 字节再试
        for (int head = 0; head <= 64 && head < raw.length; head++) {
            for (int tail = 0; tail <= 64 && tail < raw.length; tail++) {
                int len = raw.length - head - tail;
                if (len <= 0 || len % 16 != 0) continue;
                byte[] cipher = new byte[len];
                System.arraycopy(raw, head, cipher, 0, len);
                text = tryDecrypt(cipher);
                if (text != null) {
                    return text;
                }
            }
        }
        return "";
    }

    private static String tryDecrypt(byte[] cipher) {
        if (cipher == null || cipher.length == 0 || cipher.length % 16 != 0) return null;
        try {
            // NoPadding plus the manual stripPkcs7 check means a wrong window usually yields bad
            // padding and returns null instead of throwing.
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(EAPI_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] plain = stripPkcs7(aes.doFinal(cipher));
            if (plain == null) return null;
            String text = new String(plain, StandardCharsets.UTF_8);
            String trimmed = text.trim();
            // Accepts text whose trimmed form starts with { or [ or contains "code" in quotes, and
            // returns the untrimmed text.
            if (trimmed.startsWith("{") || trimmed.startsWith("[") || trimmed.contains("\"code\"")) {
                return text;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static byte[] stripPkcs7(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return null;
        // The last byte gives the pad length, which must be between 1 and 16, and each of the last
        // pad bytes must equal it: a block ending 03 03 03 loses three bytes.
        int pad = bytes[bytes.length - 1] & 0xff;
        if (pad < 1 || pad > 16 || pad > bytes.length) return null;
        for (int i = bytes.length - pad; i < bytes.length; i++) {
            if ((bytes[i] & 0xff) != pad) return null;
        }
        byte[] out = new byte[bytes.length - pad];
        System.arraycopy(bytes, 0, out, 0, out.length);
        return out;
    }

    private static String aesEcbEncryptHex(String text) {
        try {
            // For AES, PKCS5Padding pads to 16-byte blocks. Each output byte becomes two uppercase
            // hex digits, zero-padded.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(EAPI_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] enc = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(enc.length * 2);
            for (byte b : enc) {
                String h = Integer.toHexString(b & 0xff).toUpperCase();
                if (h.length() == 1) sb.append('0');
                sb.append(h);
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Produces 32 lowercase hex digits, zero-padded per byte; it returns "" if MD5 is unavailable.
     */
    private static String md5Hex(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                String h = Integer.toHexString(b & 0xff);
                if (h.length() == 1) sb.append('0');
                sb.append(h);
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
