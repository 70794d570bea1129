/*
 * Hosts a single WebView that loads the bundled index.html page and wires it to native playback.
 * onCreate configures the WebView, restores stored login cookies, and builds a MusicBridge that is
 * exposed to page script as "Native". The bridge's events reach the page through push on the UI
 * thread. It then binds the player sinks, starts the foreground playback service and starts a 250
 * ms ticker that drives progress updates. The main-thread handler is shared by the ticker and the
 * bridge's posting callback, and onDestroy clears its queue before releasing the player.
 */
package com.evnoto.player;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evnoto.player.api.LocationProvider;
import com.evnoto.player.api.MusicApi;
import com.evnoto.player.api.SessionStore;
import com.evnoto.player.bridge.MusicBridge;
import com.evnoto.player.engine.HuaweiEngine;
import com.evnoto.player.player.MusicService;
import com.evnoto.player.player.PlayerHolder;

/**
 * 渲染容器 + 控制器。UI 来自 assets/index.html。
 *
 * 原生数据通过 WebView.evaluateJavascript 推给页面,页面事件经
 * "Native" JavaScript 接口 (MusicBridge) 回到原生。
 */
@SuppressWarnings("deprecation")
public class MainActivity extends Activity {

    private static final String PERM_POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    /**
     * Notification permission is only checked at this API level and above, because
     * POST_NOTIFICATIONS is a runtime permission from API 33 onward and is granted at install time
     * below it.
     */
    private static final int SDK_TIRAMISU = Build.VERSION_CODES.TIRAMISU;

    /**
     * Runs on the main looper and is shared by the ticker and the bridge's post callback;
     * onDestroy empties it so no queued runnable outlives the activity.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView web;
    private MusicBridge music;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 启动时检查上一次运行是否崩溃
        try { HuaweiEngine.checkCrashOnBoot(this); } catch (Throwable ignored) {}

        // 整个界面就是一个 WebView 承载 assets/index.html
        web = new WebView(this);
        setContentView(web);

        WebSettings s = web.getSettings();
        // 禁用 WebView 自身的宽视口/概览缩放
        s.setUseWideViewPort(false);
        s.setLoadWithOverviewMode(false);
        // JavaScript must be enabled for the page script and for the "Native" interface registered
        // below.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // File and content URLs may be loaded, but the two lines after this keep pages loaded from
        // file URLs from reaching other origins or other files through script.
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setAllowFileAccessFromFileURLs(false);
        // Every load bypasses the HTTP cache, so edited assets or remote resources are always
        // fetched fresh.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Fixing text zoom at 100 keeps the page layout independent of the system font size
        // setting.
        s.setTextZoom(100);                    // 不受系统字体缩放影响,强制 100%
        s.setMinimumFontSize(1);
        s.setMinimumLogicalFontSize(1);
        web.setBackgroundColor(0xFF03080F);
        web.setHorizontalScrollBarEnabled(false);
        web.setVerticalScrollBarEnabled(false);
        web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        // 恢复此前登录的 cookie
        restoreSavedCookies();

        // Both statics get the application context, so they do not hold a reference to this
        // activity.
        MusicBridge.Companion.context = getApplicationContext();
        MusicApi.appContext = getApplicationContext();
        // The first callback may be invoked off the UI thread, so it hops to the UI thread before
        // push, because evaluateJavascript must run there; the second callback lets the bridge
        // post work onto the shared handler.
        music = new MusicBridge(
                (event, json) -> runOnUiThread(() -> push(event, json)),
                handler::post
        );
        // Registered before loadUrl, because an added interface only becomes visible to pages
        // loaded after it is added.
        web.addJavascriptInterface(music, "Native");

        web.loadUrl("file:///android_asset/index.html");

        // 全屏沉浸
        hideSystemBars();

        // 原生播放器事件 → 推给页面 UI
        music.bindErrorSink();
        music.bindCompletionSink();
        askLocationPermission();

        music.bindSpectrum();
        // Any failure here is only printed, and the rest of onCreate continues.
        startPlaybackService();
        askNotifyPermission();
        startTicker();
    }

    /** 把原生事件安全地转发给页面的 window.__ocean.<event>(data) */
    private void push(String event, String json) {
        // json is inserted as a raw script expression, so it must already be valid script; for
        // example, event "progress" with json {"pos":1200} calls
        // window.__ocean['progress']({"pos":1200}). Missing handlers are skipped and thrown errors
        // go to console.warn.
        String js = "javascript:(function(){try{var f=window.__ocean&&window.__ocean['"
                + event + "'];if(f)f(" + json + ");}catch(e){console.warn('" + event + "',e);}})();";
        web.evaluateJavascript(js, null);
    }

    /**
     * 把 prefs 里的登录 cookie 注入 CookieManager：网易云(wy) / 酷狗(kg)，
     * 用各自的 cookie 字符串写到它所属的域名。
     */
    private void restoreSavedCookies() {
        try {
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            // 遍历平台：网易云 (wy) / 酷狗 (kg)
            for (String key : new String[]{"wy", "kg"}) {
                String cookie = SessionStore.loginCookie(this, key);
                // Platforms with no stored cookie are skipped.
                if (cookie == null || cookie.length() == 0) continue;
                for (String host : SessionStore.cookieHosts(key)) {
                    // A stored value like "a=1; b=2" is split on semicolons and each trimmed pair
                    // is set on its own, giving two cookies on every host from cookieHosts.
                    for (String pair : cookie.split(";")) {
                        String ck = pair.trim();
                        if (ck.length() == 0) continue;
                        cm.setCookie(host, ck);
                    }
                }
            }
            // Flushing persists the injected cookies to storage instead of waiting for the
            // periodic sync.
            cm.flush();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /** 每 250ms 向页面推送一次播放进度 */
    private void startTicker() {
        handler.post(new Runnable() {
            @Override public void run() {
                // Ticks only when a player exists and a track is loaded, but the runnable reposts
                // itself every 250 ms in all cases until onDestroy removes it.
                if (PlayerHolder.exists() && music.hasTrack()) music.tick();
                handler.postDelayed(this, 250);
            }
        });
    }

    private void startPlaybackService() {
        try {
            startForegroundService(new Intent(this, MusicService.class));
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** 申请粗略定位权限。 */
    private void askLocationPermission() {
        try {
            if (!LocationProvider.hasPermission(this)) {
                // Request code 1002 gets no handling beyond the default
                // onRequestPermissionsResult.
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        1002);
            }
        } catch (Throwable t) {
            Log.w("OceanPlayer", "申请定位权限失败: " + t);
        }
    }

    private void askNotifyPermission() {
        if (Build.VERSION.SDK_INT >= SDK_TIRAMISU
                && checkSelfPermission(PERM_POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{PERM_POST_NOTIFICATIONS}, 1001);
        }
    }

    private void hideSystemBars() {
        // API 30 and above use WindowInsetsController; older versions fall back to the deprecated
        // system UI visibility flags.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                // A swipe shows the bars only briefly before they hide again.
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the bars again whenever focus returns, for example after a permission dialog
        // closes.
        if (hasFocus) hideSystemBars();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Callbacks are removed before the player is released, so no pending tick runs against a
        // released player.
        handler.removeCallbacksAndMessages(null);
        PlayerHolder.release();
        super.onDestroy();
    }
}
