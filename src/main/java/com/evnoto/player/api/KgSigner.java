/*
 * The client identity sent with kg requests (app id, client version, the name shown in the login
 * self-check), and the request signature: MD5 over the salt, the parameters sorted by name as
 * name=value, and the salt again, in lowercase hex.
 */
package com.evnoto.player.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

public final class KgSigner {

    private static final String APP_ID = "3116";
    private static final String CLIENT_VER = "11440";
    private static final String SALT = "LnT6xpN3khm36zse0QzvmgTZ3waWdRSA";

    private KgSigner() { }

    public static String platformName() { return "酷狗概念版（安卓）"; }

    public static String appId() { return APP_ID; }

    public static String clientVer() { return CLIENT_VER; }

    /** 按参数名排序拼接后加盐取 MD5 */
    public static String sign(Map<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder(SALT);
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        sb.append(SALT);
        byte[] d = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : d) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
