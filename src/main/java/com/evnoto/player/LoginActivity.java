/*
 * Lets the user sign in to the platform named by the intent extra and saves that login state
 * through SessionStore. Sign-in happens either in an embedded WebView or, for "kg", through a
 * phone-number and SMS-code panel. onCreate first restores saved cookies into the shared
 * CookieManager, then loads the login page and starts a watcher on the main-thread handler. Every
 * 1.2 s the watcher reads the platform's cookies with collectCookie and saves them once a login
 * marker appears. The Done button, the back key and the watcher all persist the same cookie
 * string, and the detected and lastCookieHash fields gate the watcher, so the buttons that reload
 * the page reset them.
 */
package com.evnoto.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evnoto.player.api.KgLoginApi;
import com.evnoto.player.api.KgSigner;
import com.evnoto.player.api.SessionStore;

import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 平台登录：内置 WebView 打开登录页，用户在页面内完成登录，登录态以 Cookie 形式保存。
 * 酷狗另提供手机号 + 验证码的原生登录面板，以及状态自检。
 */
public class LoginActivity extends Activity {

    /**
     * Intent extra key for the platform code; a missing or empty value keeps the default "kg".
     */
    public static final String EXTRA_PLATFORM = "platform";

    private WebView web;
    private String platform = "kg";
    /**
     * Current login page. It is also the host source for restoring and clearing cookies, and the
     * entry-switch button replaces it.
     */
    private String url = "";
    /**
     * Bound to the main looper, so the watcher runs on the UI thread and may touch the WebView and
     * update views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Once true, checkLoginAuto returns at once and stops rescheduling itself, until a button
     * resets it.
     */
    private boolean detected = false;
    /**
     * Index into loginUrlCandidates. It starts at 0, so the first entry-switch click loads
     * candidate 1; with 3 candidates, clicks go 1, 2, 0, 1.
     */
    private int altIdx = 0;
    /**
     * Hash of the last cookie string inspected, so an unchanged cookie skips the marker scan; 0
     * means nothing inspected yet.
     */
    private long lastCookieHash = 0;

    private final Runnable watcher = new Runnable() {
        @Override public void run() { checkLoginAuto(); }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        String p = getIntent().getStringExtra(EXTRA_PLATFORM);
        if (p != null && p.length() > 0) platform = p;
        // The page, marker and display name all come from SessionStore keyed by the platform code;
        // the page must be known before restoreCookies, which derives its host from url.
        url = SessionStore.loginUrl(platform);
        final String marker = SessionStore.loginMarker(platform);
        final String name = SessionStore.platformName(platform);

        TextView hint = findViewById(R.id.tvHint);
        Button btnDone = findViewById(R.id.btnDone);
        Button btnClear = findViewById(R.id.btnClear);

        // 打开页面前，先把之前保存的该平台的登录 Cookie 灌回 WebView，避免打开就是「已退出」
        restoreCookies();

        // 已登录状态提示
        final TextView status = findViewById(R.id.tvStatus);
        // With a saved login, the first accounts entry whose "platform" matches supplies the user
        // shown in the status line. A JSON error leaves the user empty but still shows the status.
        boolean already = SessionStore.hasLogin(this, platform);
        if (already) {
            String user = "";
            try {
                JSONArray arr = new JSONArray(SessionStore.accountsJson(this));
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject a = arr.optJSONObject(i);
                    if (a != null && platform.equals(a.optString("platform"))) {
                        user = a.optString("user");
                        break;
                    }
                }
            } catch (Exception ignored) { }
            status.setText("已保存登录态"
                    + (user.length() > 0 ? "：" + user : "")
                    + "　（如需换账号，先点清除登录）");
        } else {
            status.setVisibility(View.GONE);
        }
        hint.setText(already
                ? "已保存 " + name + " 登录态，打开后如已登录直接点完成"
                : "登录 " + name + " 后，点右上角完成");
        // Clearing is only offered when a login is already saved; checkLoginAuto and the clear
        // button toggle it later.
        btnClear.setEnabled(already);

        web = findViewById(R.id.loginWeb);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Presents a mobile-browser user agent instead of the default WebView one.
        s.setUserAgentString("Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 "
                + "(KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptCookie(true);

        // Flushes cookies after every page load, so a login finished in the page survives even if
        // the activity is killed before Done.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String u) {
                // 每次页面加载完，把 WebKit 内的 Cookie 刷到持久存储，防止丢失
                flushCookies();
            }
            // Returning true blocks the navigation. Only URLs starting with "http" load in place,
            // which covers https too; null and other schemes are dropped.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String u) {
                // 非 http(s) 协议的跳转不在 WebView 内加载
                return u == null || !u.startsWith("http");
            }
        });

        web.loadUrl(url);
        // The watcher is posted after loading starts, so its first check comes 1.2 s later.
        startWatch();

        // 完成按钮：把当前 WebView 的登录态（Cookie）保存
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String cookie = collectCookie();
                if (cookie == null || cookie.length() == 0) {
                    Toast.makeText(LoginActivity.this,
                            "没有读到 Cookie，请确认已在页面内完成登录",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // strong only picks the toast text; the cookie is saved whether or not the marker
                // is present.
                boolean strong = cookie.contains(marker);
                SessionStore.setLoginCookie(LoginActivity.this, platform, cookie);
                SessionStore.markLogin(LoginActivity.this, platform, cookie);
                if ("kg".equals(platform)) SessionStore.rememberKgUser(LoginActivity.this, cookie);
                // Flushed before finish so the CookieManager copy matches what was just stored.
                flushCookies();
                Toast.makeText(LoginActivity.this,
                        strong ? (name + " 登录态已保存")
                               : "已保存（未检测到登录特征，可能仍需登录）",
                        Toast.LENGTH_LONG).show();
                finish();
            }
        });

        // 状态自检：列出各项值，帮助定位“已登录但仍听不了会员”
        Button btnDiag = findViewById(R.id.btnDiag);
        if (btnDiag != null) {
            btnDiag.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Builds a plain-text report of signer identity, device id, user id, token,
                    // vip fields and saved cookie. It shows presence ("有"/"无") for secrets instead
                    // of their values, apart from dfid and userid.
                    StringBuilder sb = new StringBuilder();
                    sb.append("平台身份：").append(KgSigner.platformName()).append("\n");
                    sb.append("appid=").append(KgSigner.appId())
                       .append(" clientver=").append(KgSigner.clientVer()).append("\n");
                    String dfid = SessionStore.kgLiteDfid(LoginActivity.this);
                    sb.append("取地址dfid：").append(dfid == null || dfid.length() == 0 ? "-" : dfid)
                       .append("（本地随机即可，无需服务端登记）").append("\n");
                    String uid = SessionStore.kgUserId(LoginActivity.this);
                    String tok = SessionStore.kgToken(LoginActivity.this);
                    sb.append("userid：").append(uid == null || uid.length() == 0 ? "（未登录）" : uid).append("\n");
                    sb.append("token：").append(tok == null || tok.length() == 0 ? "（无，会员曲取不到）" : "有").append("\n");
                    sb.append("vip_type：").append(SessionStore.kgVipType(LoginActivity.this))
                       .append(" vip_token：").append(SessionStore.kgVipToken(LoginActivity.this).length() > 0 ? "有" : "无").append("\n");
                    sb.append("风控令牌SSA：").append(SessionStore.hasSsa(LoginActivity.this)
                            ? "已捕获" : "无").append("\n");
                    sb.append("行为指纹：").append(SessionStore.kgEdt(LoginActivity.this).length() > 0
                            ? "已生成" : "无").append("\n");
                    sb.append("网页Cookie：").append(SessionStore.hasLogin(LoginActivity.this, platform) ? "已保存" : "无");
                    new AlertDialog.Builder(LoginActivity.this)
                            .setTitle("酷狗状态自检")
                            .setMessage(sb.toString())
                            .setPositiveButton("知道了", null)
                            .show();
                }
            });
        }

        // 换个入口重试：循环使用候选登录地址
        Button btnAlt = findViewById(R.id.btnAlt);
        if (btnAlt != null) {
            btnAlt.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Cycles through the candidate login pages. Resetting detected and
                    // lastCookieHash lets the watcher inspect the new page's cookies even if they
                    // match what was seen before.
                    String[] cand = SessionStore.loginUrlCandidates(platform);
                    altIdx = (altIdx + 1) % cand.length;
                    url = cand[altIdx];
                    detected = false;
                    lastCookieHash = 0;
                    web.loadUrl(url);
                    startWatch();
                    Toast.makeText(LoginActivity.this,
                            "入口 " + (altIdx + 1) + "/" + cand.length, Toast.LENGTH_SHORT).show();
                }
            });
        }

        // ===== 原生登录面板（仅酷狗）：手机号 + 验证码 =====
        final View panelPhone = findViewById(R.id.panelPhone);
        final EditText etMobile = findViewById(R.id.etMobile);
        final EditText etCode = findViewById(R.id.etCode);
        final Button btnSendCode = findViewById(R.id.btnSendCode);
        final Button btnLogin = findViewById(R.id.btnLogin);
        // The phone panel is made visible only for "kg"; for other platforms its layout visibility
        // is left as is.
        if ("kg".equals(platform) && panelPhone != null) {
            panelPhone.setVisibility(View.VISIBLE);
        }
        if (btnSendCode != null) {
            btnSendCode.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    final String mobile = etMobile == null ? "" : etMobile.getText().toString().trim();
                    // Only the trimmed length is checked, so any input of 11 or more characters is
                    // sent; "1380013800" (10) is rejected.
                    if (mobile.length() < 11) {
                        Toast.makeText(LoginActivity.this, "请输入 11 位手机号", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    btnSendCode.setEnabled(false);
                    btnSendCode.setText("发送中");
                    // sendCode runs on a worker thread. The button stays disabled until the result
                    // is posted back, which blocks repeat sends while one is pending. A null
                    // result means success.
                    new Thread(new Runnable() { @Override public void run() {
                        final String err = KgLoginApi.sendCode(LoginActivity.this, mobile);
                        runOnUiThread(new Runnable() { @Override public void run() {
                            btnSendCode.setEnabled(true);
                            btnSendCode.setText("发码");
                            if (err == null) {
                                Toast.makeText(LoginActivity.this, "验证码已发送，请查收短信", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(LoginActivity.this, "发送失败：" + err, Toast.LENGTH_LONG).show();
                            }
                        }});
                    }}).start();
                }
            });
        }
        if (btnLogin != null) {
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    final String mobile = etMobile == null ? "" : etMobile.getText().toString().trim();
                    final String code = etCode == null ? "" : etCode.getText().toString().trim();
                    if (mobile.length() < 11) {
                        Toast.makeText(LoginActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Codes shorter than 4 characters are rejected before any request; nothing is
                    // enforced beyond that.
                    if (code.length() < 4) {
                        Toast.makeText(LoginActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    btnLogin.setEnabled(false);
                    btnLogin.setText("登录中");
                    new Thread(new Runnable() { @Override public void run() {
                        // The login call runs off the UI thread. Its Result carries ok, userId and
                        // message, and the token state is read afterwards from SessionStore.
                        final KgLoginApi.Result r = KgLoginApi.login(LoginActivity.this, mobile, code);
                        runOnUiThread(new Runnable() { @Override public void run() {
                            btnLogin.setEnabled(true);
                            btnLogin.setText("登录");
                            if (r.ok) {
                                String tok = SessionStore.hasKgToken(LoginActivity.this) ? "已拿到 token" : "（未拿到 token，会员曲可能仍受限）";
                                Toast.makeText(LoginActivity.this, "登录成功 userid=" + r.userId + " " + tok, Toast.LENGTH_LONG).show();
                                btnClear.setEnabled(true);
                                if (status != null) {
                                    status.setVisibility(View.VISIBLE);
                                    status.setText("已登录酷狗 userid=" + r.userId
                                            + (SessionStore.hasKgToken(LoginActivity.this) ? " token=有" : " token=无"));
                                }
                            } else {
                                Toast.makeText(LoginActivity.this, "登录失败：" + r.message, Toast.LENGTH_LONG).show();
                            }
                        }});
                    }}).start();
                }
            });
        }

        // 清除登录态：清 Cookie + 清保存，并刷新页面回到未登录入口
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Both saved stores are dropped before the WebView cookies are expired and the
                // page is reloaded, so the watcher cannot immediately re-save the old login.
                SessionStore.clearLogin(LoginActivity.this, platform);
                SessionStore.forgetLogin(LoginActivity.this, platform);
                // Every host the watcher reads, so no copy of the login is left for it to re-save.
                for (String h : SessionStore.cookieHosts(platform)) clearDomainCookies(h);
                web.clearCache(true);
                web.loadUrl(url);
                startWatch();
                btnClear.setEnabled(false);
                hint.setText("已清除 " + name + " 登录态，可重新登录");
                // startWatch removes any pending post before adding one, so the two calls still
                // leave a single check 1.2 s out. That check runs after this reset.
                detected = false; lastCookieHash = 0;
                startWatch();
                Toast.makeText(LoginActivity.this, "已清除 " + name + " 登录态",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ----- 自动检测登录 -----

    private void startWatch() {
        // Removing first keeps at most one watcher pending however often this is called.
        handler.removeCallbacks(watcher);
        handler.postDelayed(watcher, 1200);
    }

    private void checkLoginAuto() {
        if (detected || web == null) return;
        String cookie = collectCookie();
        // No cookie or an unchanged cookie just reschedules. Polling continues until a marker is
        // found or the activity is destroyed.
        if (cookie == null || cookie.length() == 0) { startWatch(); return; }
        // String.hashCode is an int widened to long; it is only compared for equality with the
        // previous value.
        long h = cookie.hashCode();
        if (h == lastCookieHash) { startWatch(); return; }
        lastCookieHash = h;

        // Markers are tried in order and the first one contained as a substring wins. The login
        // counts as strong only when that hit is the platform's primary loginMarker; e.g. matching
        // a secondary marker gives the "疑似登录" state.
        String[] marks = SessionStore.loginMarkers(platform);
        String hit = null;
        for (String m : marks) {
            if (cookie.contains(m)) { hit = m; break; }
        }
        if (hit == null) { startWatch(); return; }

        final boolean strong = SessionStore.loginMarker(platform).equals(hit);
        // Marked before saving and the watcher removed, so the cookie is saved once per detection.
        detected = true;
        handler.removeCallbacks(watcher);
        SessionStore.setLoginCookie(this, platform, cookie);
        SessionStore.markLogin(this, platform, cookie);
        if ("kg".equals(platform)) SessionStore.rememberKgUser(this, cookie);
        flushCookies();

        final TextView status = findViewById(R.id.tvStatus);
        final TextView hint = findViewById(R.id.tvHint);
        final Button btnClear = findViewById(R.id.btnClear);
        final String hitName = hit;
        final String who = SessionStore.userOf(this, platform);
        // The watcher already runs on the main looper, so this block executes immediately in the
        // same call.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (status != null) {
                    status.setVisibility(View.VISIBLE);
                    status.setText((strong ? "✓ 已登录" : "△ 疑似登录（命中 " + hitName + "）")
                            + (who.length() > 0 ? "：" + who : ""));
                }
                if (hint != null) {
                    hint.setText(strong
                            ? "登录态已自动保存，可以点完成返回"
                            : "只检测到 " + hitName + "，可能仍是游客态。若会员曲仍听不了，请确认页面内真的登录了");
                }
                if (btnClear != null) btnClear.setEnabled(true);
            }
        });
        Toast.makeText(this, SessionStore.platformName(platform)
                        + (strong ? " 已登录，登录态已保存"
                                  : " 检测到登录痕迹，已保存（可能仍是游客态）"),
                Toast.LENGTH_LONG).show();
    }

    // 收集当前 WebView 内该平台相关 Cookie（合并去重 kv）
    private String collectCookie() {
        // Reads the cookie header for every host in cookieHosts, splits on ';', trims, and keeps
        // each exact name=value pair once in first-seen order. Example: host A "a=1; b=2" and host
        // B "b=2; c=3" give "a=1; b=2; c=3". The same name with different values ("b=2", "b=5") is
        // kept twice.
        CookieManager cm = CookieManager.getInstance();
        StringBuilder all = new StringBuilder();
        LinkedHashSet<String> uniq = new LinkedHashSet<String>();
        for (String h : SessionStore.cookieHosts(platform)) {
            String c = cm.getCookie(h);
            if (c == null || c.length() == 0) continue;
            for (String kv : c.split(";")) {
                kv = kv.trim();
                if (kv.length() > 0) uniq.add(kv);
            }
        }
        for (String kv : uniq) {
            if (all.length() > 0) all.append("; ");
            all.append(kv);
        }
        return all.toString();
    }

    // 打开页面前灌回已保存的 Cookie
    private void restoreCookies() {
        // The saved pairs are set only on the host of the current url, one setCookie call per
        // pair, even though collectCookie gathered them from all of the platform's hosts.
        String saved = SessionStore.loginCookie(this, platform);
        if (saved == null || saved.length() == 0) return;
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        String host = hostOf(url);
        for (String kv : saved.split(";")) {
            kv = kv.trim();
            if (kv.length() == 0) continue;
            cm.setCookie(host, kv);
        }
        flushCookies();
    }

    /**
     * Reads cookies by the full URL, then sets each name on the bare host with an empty value and
     * an expiry at the epoch and path=/, which the cookie store treats as deletion. Pairs without
     * '=' or with an empty name are skipped.
     */
    private void clearDomainCookies(String host) {
        String h = hostOf(host);
        CookieManager cm = CookieManager.getInstance();
        String c = cm.getCookie(host);
        if (c == null) return;
        for (String kv : c.split(";")) {
            kv = kv.trim();
            int eq = kv.indexOf('=');
            if (eq <= 0) continue;
            String name = kv.substring(0, eq).trim();
            cm.setCookie(h, name + "=; expires=Thu, 01 Jan 1970 00:00:00 GMT; path=/");
        }
        flushCookies();
    }

    private void flushCookies() {
        // Writes the CookieManager's in-memory cookies to persistent storage.
        CookieManager.getInstance().flush();
    }

    private static String hostOf(String u) {
        try {
            int i = u.indexOf("://");
            String rest = (i >= 0) ? u.substring(i + 3) : u;
            int slash = rest.indexOf('/');
            return (slash >= 0) ? rest.substring(0, slash) : rest;
        } catch (Exception e) {
            return u;
        }
    }

    @Override
    protected void onPause() {
        // Flushing on pause keeps cookies set in the page if the process dies while in the
        // background.
        flushCookies();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removing every callback and message stops pending watcher runs, which would otherwise
        // poll against a destroyed WebView.
        if (web != null) { web.stopLoading(); web.destroy(); }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // 返回时也把登录态存一份，防丢
        String c = collectCookie();
        if (c != null && c.length() > 0) {
            SessionStore.setLoginCookie(this, platform, c);
            SessionStore.markLogin(this, platform, c);
            if ("kg".equals(platform)) SessionStore.rememberKgUser(this, c);
            flushCookies();
        }
        super.onBackPressed();
    }
}
