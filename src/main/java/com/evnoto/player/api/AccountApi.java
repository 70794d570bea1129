/*
 * Builds an account summary for one platform key from the cookie SessionStore sends. With
 * no cookie it returns at once, not logged in. Otherwise it reads the user id and nickname out of
 * the cookie. It then goes down one of two paths. For "wy" it calls two web endpoints through the
 * shared MusicApi, and their answers override the cookie fields. Every other key takes the kg
 * path, which fills defaults from cookie data alone. Callers can turn the result into JSON, and
 * can format the expiry with expireText.
 */
package com.evnoto.player.api;

import android.content.Context;
import android.text.TextUtils;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 账号服务：读取已保存的平台 Cookie，并查询账号信息（昵称/ID/会员/到期）。
 *
 * 数据来源：
 * - SessionStore 保存"登录 Cookie"（String）
 * - 网易云通过 MusicApi.weapiGetPublic 请求账户接口；酷狗只从 Cookie 解析身份
 */
public final class AccountApi {

    private AccountApi() {}

    /**
     * Mutable result object. Strings start empty, vipType -1 means unknown, and vipExpire 0 means
     * there is no expiry.
     */
    public static final class Info {
        public String platform = "";        // wy / kg
        public String platformName = "";
        public String nick = "";
        public String uid = "";
        public String avatar = "";
        public String vipName = "";         // 非会员 / 音乐包 / 黑胶 VIP / 未知，或接口返回的等级名
        public int vipType = -1;
        public long vipExpire = 0;          // ms，0 表示无
        public boolean loggedIn = false;
        public String note = "";

        /**
         * Any exception from put is swallowed, so the returned object may lack keys rather than
         * fail.
         */
        public JSONObject toJson() {
            JSONObject r = new JSONObject();
            try {
                r.put("platform", platform);
                r.put("platformName", platformName);
                r.put("nick", nick);
                r.put("uid", uid);
                r.put("avatar", avatar);
                r.put("vipName", vipName);
                r.put("vipType", vipType);
                r.put("vipExpire", vipExpire);
                r.put("loggedIn", loggedIn);
                r.put("note", note);
            } catch (Exception e) { /* ignore */ }
            return r;
        }
    }

    // ---------------- 公共入口 ----------------

    public static Info fetch(Context ctx, String platform) {
        Info info = new Info();
        info.platform = platform;
        info.platformName = SessionStore.platformName(platform);

        String cookie = SessionStore.effectiveCookie(ctx, platform);
        // A null or empty cookie means no network call is made, and loggedIn stays false.
        if (cookie == null || cookie.length() == 0) {
            info.note = "未登录";
            return info;
        }
        info.loggedIn = true;

        // 先从 cookie 里取 uid 和昵称
        parseCookie(platform, cookie, info);

        // Any key other than "wy" takes the kg path. A thrown exception's message becomes the
        // note, while loggedIn and the cookie fields stay as set.
        try {
            if ("wy".equals(platform)) fetchWy(ctx, info);
            else fetchKg(ctx, info);
        } catch (Exception e) {
            String m = e.getMessage();
            info.note = (m == null || m.length() == 0) ? "账号接口不可用" : m;
        }
        return info;
    }

    /** 解析登录 Cookie 拿基础身份字段（userid / 昵称等），即使接口查询失败也展示身份。 */
    private static void parseCookie(String platform, String cookie, Info info) {
        try {
            if ("kg".equals(platform)) {
                // Keys are tried in order, e.g. with no userid but KugooID=123, uid becomes "123".
                // kg_mid is the device's id, not a user's, so it gives no uid.
                info.uid = first(cookieValue(cookie, "userid"),
                        cookieValue(cookie, "KugooID"));
                String n = first(cookieValue(cookie, "KugooName"),
                        cookieValue(cookie, "nickname"),
                        cookieValue(cookie, "nick"));
                if (n.length() > 0) info.nick = safeDecode(n);
            } else {
                // MUSIC_U is the secret login token, so it never becomes the uid; without userid
                // the uid comes only from the account's profile.
                info.uid = cookieValue(cookie, "userid");
                String n = first(cookieValue(cookie, "nickname"),
                        cookieValue(cookie, "NICKNAME"));
                if (n.length() > 0) info.nick = safeDecode(n);
            }
        } catch (Exception ignore) {}
    }

    /**
     * Matching is exact and case-sensitive, and the first match wins. Parts with no '=' or a
     * leading '=' are skipped. The value is everything after the first '=', so "a=b=c" gives "b=c"
     * for key a.
     */
    static String cookieValue(String cookie, String key) {
        if (cookie == null) return "";
        String[] parts = cookie.split(";");
        for (String p : parts) {
            p = p.trim();
            int eq = p.indexOf('=');
            if (eq <= 0) continue;
            String k = p.substring(0, eq).trim();
            if (k.equals(key)) return p.substring(eq + 1).trim();
        }
        return "";
    }

    /**
     * URLDecoder also turns '+' into a space. If decoding fails, for example on a malformed %
     * sequence, the raw input is kept.
     */
    private static String safeDecode(String s) {
        if (s == null) return "";
        try { return URLDecoder.decode(s, "UTF-8"); }
        catch (Exception e) { return s; }
    }

    /**
     * Returns the first non-null, non-empty argument, or "" when there is none.
     */
    private static String first(String... ss) {
        for (String s : ss) if (s != null && s.length() > 0) return s;
        return "";
    }

    // ---------------- 网易云 ----------------

    private static void fetchWy(Context ctx, Info info) throws Exception {
        MusicApi api = MusicApi.getShared();
        // 账户详情（带会员类型）
        String body = api.weapiGetPublic("https://music.163.com/weapi/w/nuser/account/get");
        if (body == null || body.length() == 0) {
            info.note = "账号接口无返回（可能登录已失效）";
            return;
        }
        // Invalid JSON throws here, and fetch turns that into the note.
        JSONObject j = new JSONObject(body);
        JSONObject profile = j.optJSONObject("profile");
        if (profile == null) {
            info.loggedIn = false;
            info.note = "接口未返回账号信息，登录可能已失效";
            return;
        }
        // A missing userId yields "0", which is cleared to "". This replaces any uid taken from
        // the cookie.
        info.uid = String.valueOf(profile.optLong("userId", 0));
        if ("0".equals(info.uid)) info.uid = "";
        // Keeps the cookie nickname when the profile has none.
        info.nick = def(profile.optString("nickname"), info.nick);
        info.avatar = def(profile.optString("avatarUrl"), "");
        info.vipType = profile.optInt("vipType", -1);
        info.vipName = vipNameWy(info.vipType);

        // 尝试 /vip/info 拿到期时间与会员等级名
        try {
            // This second call is optional. Any failure is swallowed, leaving the profile-based
            // values in place.
            String vipBody = api.weapiGetPublic("https://music.163.com/weapi/music-vip-membership/client/vip/info");
            if (vipBody != null && vipBody.length() > 0) {
                JSONObject v = new JSONObject(vipBody);
                JSONObject data = v.optJSONObject("data");
                if (data != null) {
                    // The expiry is taken only when positive. A non-empty vipLevelName replaces
                    // the name derived from vipType.
                    long exp = data.optLong("expireTime", 0);
                    if (exp > 0) info.vipExpire = exp;
                    String n = data.optString("vipLevelName");
                    if (n != null && n.length() > 0) info.vipName = n;
                }
            }
        } catch (Exception ignore) { /* 不影响主流程 */ }
    }

    /**
     * For example, -1 or 0 gives 非会员, 1 to 10 gives 音乐包, and 11 or higher gives 黑胶 VIP.
     */
    private static String vipNameWy(int t) {
        if (t <= 0) return "非会员";
        if (t >= 11) return "黑胶 VIP";
        return "音乐包";
    }

    // ---------------- 酷狗 ----------------

    private static void fetchKg(Context ctx, Info info) throws Exception {
        // 身份信息只来自 cookie 解析
        if (info.uid.length() == 0) {
            info.note = "Cookie 里没有 userid，可能未真正登录";
            return;
        }
        if (info.nick.length() == 0) info.nick = "酷狗用户 " + info.uid;
        // 酷狗没有可靠的会员等级来源，标记为未知
        info.vipName = "未知";
        info.vipType = -1;
        // An existing note is kept.
        if (info.note.length() == 0) info.note = "会员状态无法可靠获取（酷狗无公开接口）";
    }

    private static String def(String v, String fallback) {
        return (v == null || v.length() <= 0) ? fallback : v;
    }

    /** 格式化会员到期时间（毫秒 → yyyy-MM-dd）；0 返回空。 */
    public static String expireText(long ms) {
        // Non-positive values give "". Otherwise the date is formatted in the device's default
        // time zone.
        if (ms <= 0) return "";
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(ms));
        } catch (Exception e) { return ""; }
    }

    /** 通用判空。 */
    public static boolean isEmpty(String s) { return TextUtils.isEmpty(s); }
}
