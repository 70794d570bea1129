/*
 * kg phone-code login. sendCode asks the sign-in server to text a code to the mobile; login trades
 * mobile and code for the client identity (userid, token, VIP fields), which it stores through
 * SessionStore. Both send a signed form carrying the client identity from KgSigner and the device
 * fingerprint; a reply with status 1 is success, anything else carries error_code and a message.
 */
package com.evnoto.player.api;

import android.content.Context;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class KgLoginApi {

    private static final String BASE = "https://login-user.kugou.com";

    private KgLoginApi() { }

    public static final class Result {
        public boolean ok;
        public String userId = "";
        public String message = "";
    }

    /** @return null 表示已发送，否则为错误说明 */
    public static String sendCode(Context ctx, String mobile) {
        try {
            Map<String, String> p = base(ctx);
            p.put("mobile", mobile);
            JSONObject r = post(BASE + "/v7/send_mobile_code", p);
            return r.optInt("status") == 1 ? null : error(r);
        } catch (Exception e) {
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    public static Result login(Context ctx, String mobile, String code) {
        Result res = new Result();
        try {
            Map<String, String> p = base(ctx);
            p.put("mobile", mobile);
            p.put("code", code);
            JSONObject r = post(BASE + "/v7/login_by_verifycode", p);
            JSONObject d = r.optJSONObject("data");
            if (r.optInt("status") != 1 || d == null || d.optString("userid").length() == 0) {
                res.message = error(r);
                return res;
            }
            res.userId = d.optString("userid");
            SessionStore.setKgToken(ctx, res.userId, d.optString("token"),
                    d.optString("vip_type", "0"), d.optString("vip_token"));
            res.ok = true;
        } catch (Exception e) {
            res.message = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        return res;
    }

    private static Map<String, String> base(Context ctx) {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("appid", KgSigner.appId());
        p.put("clientver", KgSigner.clientVer());
        p.put("dfid", SessionStore.kgLiteDfid(ctx));
        p.put("clienttime", String.valueOf(System.currentTimeMillis() / 1000));
        return p;
    }

    private static JSONObject post(String url, Map<String, String> p) throws Exception {
        StringBuilder form = new StringBuilder("signature=").append(KgSigner.sign(p));
        for (Map.Entry<String, String> e : p.entrySet()) {
            form.append('&').append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return new JSONObject(Http.postForm(url, new String[]{"User-Agent", "Android12-AndroidPhone-"
                + KgSigner.clientVer() + "-18-0-NetMusic-wifi"}, form.toString()));
    }

    private static String error(JSONObject r) {
        String m = r.optString("error", r.optString("errmsg", ""));
        return "错误码 " + r.optInt("error_code", r.optInt("errcode", -1)) + (m.length() > 0 ? "：" + m : "");
    }
}
