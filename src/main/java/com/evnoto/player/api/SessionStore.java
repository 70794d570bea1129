/*
 * Per-platform login state in SharedPreferences ("ocean_session"). The login cookie (what the
 * platform's web page set) and the login mark (that a login happened, and for whom) are kept
 * apart: clearLogin drops the cookie, forgetLogin drops the mark and, for kg, the client token
 * that the phone-code login stored. Also holds the static facts of each platform's web login:
 * its pages, the cookie names that show a real login, and the hosts its cookies live on.
 */
package com.evnoto.player.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLDecoder;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every value sits under a key built from a prefix and the platform code (cookie_wy, login_kg,
 * user_kg), plus fixed kg_ keys for the kg client identity and the device fingerprint. hasLogin
 * needs both the login mark and something to send: the cookie, or for kg a stored userid and
 * token. effectiveCookie assembles what MusicApi actually sends, and the helpers that read cookie
 * values come from AccountApi. Writes use apply, so each edit is queued for disk rather than
 * written before the method returns.
 */
public final class SessionStore {

    private static final String PREFS = "ocean_session";

    private SessionStore() { }

    /**
     * Each call opens the same named preferences in MODE_PRIVATE.
     */
    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---------------- 平台常量 ----------------

    public static String platformName(String p) {
        if ("wy".equals(p)) return "网易云音乐";
        if ("kg".equals(p)) return "酷狗音乐";
        // An unknown code is returned as is, and null gives "".
        return p == null ? "" : p;
    }

    public static String loginUrl(String p) {
        // The first candidate page is the default login page.
        return loginUrlCandidates(p)[0];
    }

    public static String[] loginUrlCandidates(String p) {
        if ("wy".equals(p)) return new String[]{"https://music.163.com/m/login", "https://music.163.com/#/login"};
        // Any platform other than "wy" gets the kg values here, as in loginMarkers and
        // cookieHosts.
        return new String[]{"https://m.kugou.com/", "https://www.kugou.com/"};
    }

    /** 真正登录后才有的 Cookie 名 */
    public static String loginMarker(String p) {
        return loginMarkers(p)[0];
    }

    /** 依次是强标记与弱标记（游客态也可能有） */
    public static String[] loginMarkers(String p) {
        if ("wy".equals(p)) return new String[]{"MUSIC_U", "__csrf"};
        return new String[]{"KugooID", "kg_mid"};
    }

    public static String[] cookieHosts(String p) {
        if ("wy".equals(p)) return new String[]{"https://music.163.com", "https://y.music.163.com"};
        return new String[]{"https://www.kugou.com", "https://m.kugou.com"};
    }

    // ---------------- 登录 Cookie 与登录标记 ----------------

    public static void setLoginCookie(Context ctx, String p, String cookie) {
        // null is stored as "", so loginCookie returns "" both when nothing was ever set and when
        // null was set.
        sp(ctx).edit().putString("cookie_" + p, cookie == null ? "" : cookie).apply();
    }

    public static String loginCookie(Context ctx, String p) {
        return sp(ctx).getString("cookie_" + p, "");
    }

    /** 记下已登录以及是谁（Cookie 里的昵称，其次用户 id） */
    public static void markLogin(Context ctx, String p, String cookie) {
        // The user name comes from nickname, then KugooName, URL-decoded (a failed decode keeps
        // the raw text); only if both are empty does it fall back to userid, then KugooID,
        // undecoded. A cookie holding only KugooID=123 gives "123".
        String user = AccountApi.cookieValue(cookie, "nickname");
        if (user.length() == 0) user = AccountApi.cookieValue(cookie, "KugooName");
        try { user = URLDecoder.decode(user, "UTF-8"); } catch (Exception ignored) { }
        if (user.length() == 0) user = AccountApi.cookieValue(cookie, "userid");
        if (user.length() == 0) user = AccountApi.cookieValue(cookie, "KugooID");
        sp(ctx).edit().putBoolean("login_" + p, true).putString("user_" + p, user).apply();
    }

    public static boolean hasLogin(Context ctx, String p) {
        // The mark alone is not enough: after clearLogin, wy reads as logged out, while kg still
        // counts if its client token pair is kept.
        if (!sp(ctx).getBoolean("login_" + p, false)) return false;
        return loginCookie(ctx, p).length() > 0 || ("kg".equals(p) && hasKgToken(ctx));
    }

    public static String userOf(Context ctx, String p) {
        return sp(ctx).getString("user_" + p, "");
    }

    /** [{platform, name, user}]，只列出已登录的平台 */
    public static String accountsJson(Context ctx) {
        JSONArray arr = new JSONArray();
        for (String p : new String[]{"wy", "kg"}) {
            // Platforms are listed in the order wy then kg; an entry whose JSON fails to build is
            // skipped.
            if (!hasLogin(ctx, p)) continue;
            try {
                arr.put(new JSONObject().put("platform", p).put("name", platformName(p))
                        .put("user", userOf(ctx, p)));
            } catch (Exception ignored) { }
        }
        return arr.toString();
    }

    public static void clearLogin(Context ctx, String p) {
        // Only the cookie goes; the login mark, user name and kg token stay.
        sp(ctx).edit().remove("cookie_" + p).apply();
    }

    public static void forgetLogin(Context ctx, String p) {
        // The cookie and kg_dfid are kept; only the mark, the name and, for kg, the client
        // identity are removed.
        SharedPreferences.Editor e = sp(ctx).edit().remove("login_" + p).remove("user_" + p);
        if ("kg".equals(p)) {
            e.remove("kg_userid").remove("kg_token").remove("kg_vip_type").remove("kg_vip_token");
        }
        e.apply();
    }

    /** 请求时实际带的 Cookie：酷狗在网页 Cookie 之外补上客户端 userid/token */
    public static String effectiveCookie(Context ctx, String p) {
        String c = loginCookie(ctx, p);
        // Returned unchanged for wy, for kg without a full userid/token pair, or when the cookie
        // already has a token; otherwise cookie "a=1" with userid 5 and token x gives "a=1;
        // userid=5; token=x".
        if (!"kg".equals(p) || !hasKgToken(ctx) || AccountApi.cookieValue(c, "token").length() > 0) return c;
        String add = "userid=" + kgUserId(ctx) + "; token=" + kgToken(ctx);
        return c.length() == 0 ? add : c + "; " + add;
    }

    // ---------------- 酷狗身份 ----------------

    /** 从网页 Cookie 记下酷狗 userid（以及其中的 token，如有） */
    public static void rememberKgUser(Context ctx, String cookie) {
        // userid falls back to KugooID and token to t; only non-empty values overwrite what is
        // stored, and the login mark is not touched.
        String uid = AccountApi.cookieValue(cookie, "userid");
        if (uid.length() == 0) uid = AccountApi.cookieValue(cookie, "KugooID");
        SharedPreferences.Editor e = sp(ctx).edit();
        if (uid.length() > 0) e.putString("kg_userid", uid);
        String tok = AccountApi.cookieValue(cookie, "token");
        if (tok.length() == 0) tok = AccountApi.cookieValue(cookie, "t");
        if (tok.length() > 0) e.putString("kg_token", tok);
        e.apply();
    }

    /** 手机号登录拿到的客户端身份 */
    public static void setKgToken(Context ctx, String userId, String token, String vipType, String vipToken) {
        // Also sets the kg login mark and user name, so hasLogin reports kg as logged in without
        // any cookie as long as userid and token are non-empty.
        sp(ctx).edit().putBoolean("login_kg", true).putString("user_kg", userId)
                .putString("kg_userid", userId).putString("kg_token", token)
                .putString("kg_vip_type", vipType).putString("kg_vip_token", vipToken).apply();
    }

    /** 本机设备指纹，首次生成后固定 */
    public static String kgLiteDfid(Context ctx) {
        // Created once from a random UUID without dashes, cut to its first 24 hex characters, and
        // kept across forgetLogin.
        String d = sp(ctx).getString("kg_dfid", "");
        if (d.length() == 0) {
            d = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
            sp(ctx).edit().putString("kg_dfid", d).apply();
        }
        return d;
    }

    public static String kgUserId(Context ctx) { return sp(ctx).getString("kg_userid", ""); }

    public static String kgToken(Context ctx) { return sp(ctx).getString("kg_token", ""); }

    /**
     * Defaults to "0" when nothing was stored.
     */
    public static String kgVipType(Context ctx) { return sp(ctx).getString("kg_vip_type", "0"); }

    public static String kgVipToken(Context ctx) { return sp(ctx).getString("kg_vip_token", ""); }

    public static boolean hasSsa(Context ctx) { return sp(ctx).getString("kg_ssa", "").length() > 0; }

    public static String kgEdt(Context ctx) { return sp(ctx).getString("kg_edt", ""); }

    public static boolean hasKgToken(Context ctx) {
        // A token without a userid, or the reverse, counts as no token.
        return kgToken(ctx).length() > 0 && kgUserId(ctx).length() > 0;
    }
}
