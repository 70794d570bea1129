/*
 * Plain HttpURLConnection helpers shared by the api classes. Header pairs are given as a flat
 * name, value, name, value... array. The one setting that points the app at another server lives
 * here: when the system property ocean.api.base is set (e.g. http://127.0.0.1:8099), a request
 * for https://HOST/PATH goes to BASE/HOST/PATH instead; unset, the real hosts are used.
 */
package com.evnoto.player.api;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class Http {

    /** 指向替代服务器的设置（系统属性），未设置时直连各平台 */
    public static final String BASE_PROPERTY = "ocean.api.base";

    private Http() { }

    /** 按设置改写请求地址：https://host/path → BASE/host/path */
    public static String route(String url) {
        String base = System.getProperty(BASE_PROPERTY);
        if (base == null || base.length() == 0 || url == null || url.startsWith(base)) return url;
        int i = url.indexOf("://");
        return i < 0 ? url : base + "/" + url.substring(i + 3);
    }

    public static String get(String url, String... headerPairs) throws Exception {
        return new String(request(url, headerPairs, null), StandardCharsets.UTF_8);
    }

    public static String postForm(String url, String[] headerPairs, String form) throws Exception {
        return new String(request(url, headerPairs, form), StandardCharsets.UTF_8);
    }

    /** GET（form 为 null）或表单 POST，返回原始响应字节；非 2xx 抛出 "HTTP 码" */
    static byte[] request(String url, String[] headerPairs, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(route(url)).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        if (headerPairs != null) {
            for (int i = 0; i + 1 < headerPairs.length; i += 2) {
                if (headerPairs[i + 1] != null) c.setRequestProperty(headerPairs[i], headerPairs[i + 1]);
            }
        }
        if (form != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            if (c.getRequestProperty("Content-Type") == null) {
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            OutputStream os = c.getOutputStream();
            os.write(form.getBytes(StandardCharsets.UTF_8));
            os.close();
        }
        try {
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            in.close();
            return bo.toByteArray();
        } finally {
            c.disconnect();
        }
    }
}
