package com.evnoto.player;

import static org.junit.Assert.*;

import com.evnoto.player.api.Http;
import com.evnoto.player.api.MusicApi;
import com.evnoto.player.bridge.MusicBridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Jobs run through MainActivity's own bridge, against stubs/ApiServer started here. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    static Process server;

    @BeforeClass public static void startServer() throws Exception {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ApiServer.java", "0")
                .directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty(Http.BASE_PROPERTY, "http://127.0.0.1:" + line.split(" ")[1]);
    }

    @AfterClass public static void stopServer() { server.destroy(); }

    final List<String> events = new CopyOnWriteArrayList<>();

    MusicBridge bridge() {
        Robolectric.buildActivity(MainActivity.class).setup();
        MusicBridge b = new MusicBridge((e, json) -> events.add(e + " " + json), Runnable::run);
        return b;
    }

    String await(String event) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            for (String e : events) if (e.startsWith(event + " ")) return e;
            Thread.sleep(50);
        }
        fail("no " + event + " in " + events);
        return null;
    }

    @Test public void searchFindsTheKeywordOnBothPlatforms() throws Exception {
        MusicBridge b = bridge();
        b.search("wy", "潮汐", 1);
        assertTrue(await("onSearch").contains("林海"));
        events.clear();
        b.search("kg", "白鲸乐队", 1);
        String kg = await("onSearch");
        assertTrue(kg.contains("珊瑚") && !kg.contains("潮汐"));
    }

    @Test public void trialOnlyTrackFallsBackToTheOtherPlatform() throws Exception {
        MusicApi api = MusicApi.getShared();
        MusicApi.Track wy = api.search("wy", "晴天的海", 1).get(0);
        try { api.mediaUrl(wy, "high"); fail(); } catch (Exception expected) { assertTrue(MusicApi.lastIsTrial); }
        MusicApi.Track alt = api.findPlayableElsewhere(wy);
        assertEquals("kg", alt.platform);
        assertTrue(api.mediaUrl(alt, "high").contains("part=full"));
    }

    @Test public void weatherComesFromTheServer() throws Exception {
        com.evnoto.player.api.WeatherApi.Weather w = com.evnoto.player.api.WeatherApi.current(31.2, 121.5, "上海");
        assertTrue(w.sunsetMs > w.sunriseMs);
        assertEquals("上海", w.place);
        assertFalse(Double.isNaN(w.tempC));
    }

    @Test public void playEmitsNowPlayingAndLyricWithTranslation() throws Exception {
        MusicBridge b = bridge();
        b.search("wy", "潮汐", 1);
        await("onSearch");
        b.playIndex(0);
        assertTrue(await("onNowPlaying").contains("潮汐"));
        String lyric = await("onLyric");
        assertTrue(lyric.contains("潮水涨起又退去") && lyric.contains("The tide rises"));
    }

    @Test public void favouritesSyncFromTheLoggedInWyAccount() throws Exception {
        MusicBridge b = bridge();
        com.evnoto.player.api.SessionStore.setLoginCookie(MusicApi.appContext, "wy", "MUSIC_U=mu30002token");
        b.syncFavorites("wy");
        assertTrue(await("onSyncResult").contains("\"added\":1"));
        assertTrue(await("onFavorites").contains("晴天的海"));
    }

    @Test public void kgPhoneLoginAcceptsTheTextedCodeOnce() throws Exception {
        bridge();
        android.content.Context c = MusicApi.appContext;
        assertNull(com.evnoto.player.api.KgLoginApi.sendCode(c, "13800138000"));
        String code = Http.get(System.getProperty(Http.BASE_PROPERTY) + "/stub/sms?mobile=13800138000");
        assertFalse(com.evnoto.player.api.KgLoginApi.login(c, "13800138000", "000000".equals(code) ? "111111" : "000000").ok);
        com.evnoto.player.api.KgLoginApi.Result r = com.evnoto.player.api.KgLoginApi.login(c, "13800138000", code);
        assertTrue(r.ok);
        assertEquals("40001", r.userId);
        assertTrue(com.evnoto.player.api.SessionStore.hasKgToken(c));
        assertFalse(com.evnoto.player.api.KgLoginApi.login(c, "13800138000", code).ok);
    }

    @Test public void artistSearchAndPageComeFromTheCatalogue() throws Exception {
        MusicBridge b = bridge();
        b.searchArtists("kg", "白鲸乐队");
        assertTrue(await("onArtists").contains("\"id\":\"2002\""));
        b.openArtist("wy", "10002", "白鲸乐队");
        String page = await("onArtist");
        assertTrue(page.contains("唱海的独立摇滚乐队") && page.contains("远航") && !page.contains("珊瑚"));
    }

    @Test public void queueRemovalKeepsTheCurrentIndexOnItsTrack() throws Exception {
        MusicBridge b = bridge();
        b.search("kg", "林海", 1);
        await("onSearch");
        b.playIndex(2);
        await("onNowPlaying");
        b.removeFromQueue(0);
        assertEquals(1, new org.json.JSONObject(b.getQueue()).getInt("current"));
        b.removeFromQueue(1);
        org.json.JSONObject q = new org.json.JSONObject(b.getQueue());
        assertEquals(-1, q.getInt("current"));
        assertEquals(1, q.getJSONArray("items").length());
    }

    @Test public void diagnoseReportsTheUrlOrTheFailure() throws Exception {
        MusicBridge b = bridge();
        b.diagnose("kg", "0000", "");
        assertTrue(await("onDiagnose").contains("\"ok\":false"));
        events.clear();
        MusicApi.Track t = MusicApi.getShared().search("kg", "深蓝", 1).get(0);
        b.diagnose("kg", t.id, t.albumId);
        assertTrue(await("onDiagnose").contains("part=full"));
    }

    @Test public void accountsShowTheLoggedInProfile() throws Exception {
        MusicBridge b = bridge();
        com.evnoto.player.api.SessionStore.setLoginCookie(MusicApi.appContext, "wy", "MUSIC_U=mu30001token");
        String info = b.getAccountInfo();
        assertTrue(info.contains("海上听风") && info.contains("黑胶VIP"));
    }

    @Test public void nextAndPrevWrapAroundTheQueue() throws Exception {
        MusicBridge b = bridge();
        b.search("kg", "林海", 1);
        await("onSearch");
        b.playIndex(2);
        assertTrue(await("onNowPlaying").contains("深蓝"));
        events.clear();
        b.next();
        assertTrue(await("onNowPlaying").contains("潮汐"));
        events.clear();
        b.prev();
        assertTrue(await("onNowPlaying").contains("深蓝"));
    }

    @Test public void loginScreenChecksTheMobileBeforeSending() {
        android.content.Intent i = new android.content.Intent().putExtra(LoginActivity.EXTRA_PLATFORM, "kg");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, i).setup().get();
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.panelPhone).getVisibility());
        ((android.widget.EditText) a.findViewById(R.id.etMobile)).setText("1380013800");
        a.findViewById(R.id.btnSendCode).performClick();
        assertEquals("请输入 11 位手机号", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test public void soundSettingsReachTheEffects() throws Exception {
        MusicBridge b = bridge();
        b.setAudioEnabled(true);
        b.setIntensity(70);
        org.json.JSONObject fx = new org.json.JSONObject(b.getAudioInfo());
        assertTrue(fx.getBoolean("enabled"));
        assertEquals(70, fx.getInt("intensity"));
    }

    @Test public void engineWithoutItsLibraryStaysOffAndSaysWhy() throws Exception {
        MusicBridge b = bridge();
        assertFalse(b.setEngineMode(true));
        org.json.JSONObject st = new org.json.JSONObject(b.engineState());
        assertFalse(st.getBoolean("ready"));
        assertTrue(st.getString("error").contains("未加载"));
        assertTrue(b.engineDiagnose().contains("so 加载：失败"));
    }
}
