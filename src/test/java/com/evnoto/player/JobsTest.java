/*
 * Drives the app's features end to end through the bridge MainActivity registers, against a local
 * API server process started once for the whole class. startServer launches the server on port 0,
 * reads its first output line to learn the chosen port, and puts the base URL in
 * Http.BASE_PROPERTY, which points the app's requests at it. Before each test a fresh Start
 * launches the activity and routes every page event into the events list; tests call bridge
 * methods, then await or pump until the matching event shows up. Some tests also call MusicApi,
 * KgLoginApi and SessionStore directly to set up or check state.
 */
package com.evnoto.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.evnoto.player.api.Http;
import com.evnoto.player.api.KgLoginApi;
import com.evnoto.player.api.MusicApi;
import com.evnoto.player.api.SessionStore;
import com.evnoto.player.bridge.MusicBridge;
import com.evnoto.player.engine.HuaweiEngine;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** One test a job, run as the user runs it: MainActivity's own bridge, against stubs/ApiServer started here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Page.class)
public class JobsTest {
    /**
     * Shared by every test in the class and destroyed in stopServer.
     */
    static Process server;
    static String base;

    @BeforeClass public static void startServer() throws Exception {
        // Runs ApiServer.java as a single-file source program on the current JVM with port
        // argument "0"; the working directory is the project directory so the relative path
        // resolves.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ApiServer.java", "0")
                .directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        base = "http://127.0.0.1:" + line.split(" ")[1];
        System.setProperty(Http.BASE_PROPERTY, base);
    }

    @AfterClass public static void stopServer() { server.destroy(); }

    /**
     * Copy-on-write so await can iterate over a snapshot while events are still being added.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final Start app = new Start();
    String page;
    MusicBridge b;

    /**
     * The sink is set before launch so events pushed while the activity starts are already
     * captured.
     */
    @Before public void launch() {
        Start.sink = events::add;
        page = app.launch();
        b = app.bridge;
    }

    /**
     * Tries up to 100 rounds, each scanning the whole list and then pumping 50 ms, so roughly 5 s
     * of pumping before failing. Matching on "name " keeps one event name from matching a longer
     * one. The earliest match in the list wins, so callers clear events before waiting for an
     * event that already fired.
     */
    String await(String event) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (String e : events) if (e.startsWith(event + " ")) return e;
            app.pump(50);
        }
        fail("no " + event + " in " + events);
        return null;
    }

    /** Searches kg for 林海 and plays the index'th result (潮汐, 晴天的海, 深蓝). */
    String play(int index) throws Exception {
        // The three results come back in the order listed above, so index 2 is the last of the
        // queue.
        b.search("kg", "林海", 1);
        await("onSearch");
        b.playIndex(index);
        String now = await("onNowPlaying");
        // Clears so later awaits only see events after the track started.
        events.clear();
        return now;
    }

    long position() throws Exception {
        events.clear();
        // Clearing first forces a fresh tick; substring(7) strips "onTick " (six letters plus the
        // space) to leave the JSON.
        return new JSONObject(await("onTick").substring(7)).getLong("position");
    }

    @Test public void startLoadsThePageAndRunsTheForegroundService() throws Exception {
        assertEquals("file:///android_asset/index.html", page);
        assertNotNull(b);
        app.pump(100);
        // The pump lets Start.system build the service the app started, so service is set before
        // its notification is read.
        assertEquals(R.drawable.ic_stat_play, shadowOf(app.service.get()).getLastForegroundNotification().getSmallIcon().getResId());
    }

    @Test public void searchFindsTheKeywordOnBothPlatforms() throws Exception {
        b.search("wy", "潮汐", 1);
        assertTrue(await("onSearch").contains("林海"));
        events.clear();
        b.search("kg", "白鲸乐队", 1);
        String kg = await("onSearch");
        assertTrue(kg.contains("珊瑚") && !kg.contains("潮汐"));
        events.clear();
        b.search("wy", "没有这首歌", 1);
        // A search with no hits still emits an event, with an empty items array.
        assertEquals("onSearch {\"items\":[]}", await("onSearch"));
        // Port 1 on loopback refuses the connection, so the search fails; the finally block
        // restores base for the following tests.
        System.setProperty(Http.BASE_PROPERTY, "http://127.0.0.1:1");
        try {
            b.search("kg", "潮汐", 1);
            assertTrue(await("onError").contains("搜索失败（kg）"));
        } finally { System.setProperty(Http.BASE_PROPERTY, base); }
    }

    @Test public void trialOnlyTrackFallsBackToTheOtherPlatform() throws Exception {
        MusicApi api = MusicApi.getShared();
        MusicApi.Track wy = api.search("wy", "晴天的海", 1).get(0);
        // mediaUrl must throw for the trial-only track and set the static lastIsTrial flag.
        try { api.mediaUrl(wy, "high"); fail(); } catch (Exception expected) { assertTrue(MusicApi.lastIsTrial); }
        MusicApi.Track alt = api.findPlayableElsewhere(wy);
        assertEquals("kg", alt.platform);
        // The fallback is expected on kg with a full-length URL.
        assertTrue(api.mediaUrl(alt, "high").contains("part=full"));
    }

    @Test public void playEmitsNowPlayingLyricWithTranslationAndTicks() throws Exception {
        b.search("wy", "潮汐", 1);
        await("onSearch");
        b.playIndex(0);
        assertTrue(await("onNowPlaying").contains("潮汐"));
        String lyric = await("onLyric");
        assertTrue(lyric.contains("潮水涨起又退去") && lyric.contains("The tide rises"));
        // The tick reports duration in milliseconds, 12000 for this track.
        assertTrue(await("onTick").contains("\"duration\":12000"));
    }

    @Test public void nextAndPrevWrapAroundTheQueue() throws Exception {
        assertTrue(play(2).contains("深蓝"));
        // From index 2 of three, next wraps to index 0 and prev wraps back to 2.
        b.next();
        assertTrue(await("onNowPlaying").contains("潮汐"));
        events.clear();
        b.prev();
        assertTrue(await("onNowPlaying").contains("深蓝"));
        // Waits until playback has advanced, up to 50 rounds, before counting cached audio files:
        // only one .aud file is expected after the switches.
        for (int i = 0; i < 50 && position() == 0; i++) app.pump(20);
        assertEquals(1, app.main.getCacheDir().list((d, n) -> n.endsWith(".aud")).length);
    }

    @Test public void aTrackWithTheSameCoverKeepsItInTheNotification() throws Exception {
        b.search("kg", "深蓝", 1);
        await("onSearch");
        b.playIndex(0);
        // Polls up to 100 times 20 ms for the cover to reach the notification.
        for (int i = 0; i < 100 && largeIcon() == null; i++) app.pump(20);
        assertNotNull(largeIcon());
        b.next();
        await("onNowPlaying");
        // Gives any cover reload time to land before checking the icon is still set.
        app.pump(500);
        assertNotNull(largeIcon());
    }

    android.graphics.drawable.Icon largeIcon() {
        return shadowOf(app.service.get()).getLastForegroundNotification().getLargeIcon();
    }

    @Test public void mediaKeysToggleSeekAndCompletionDriveThePlayer() throws Exception {
        play(0);
        // A media key broadcast through Start.mediaKey moves from index 0 to index 1.
        app.mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(await("onNowPlaying").contains("晴天的海"));
        for (int i = 0; i < 50 && position() == 0; i++) app.pump(20);
        // The first toggle pauses; the cleared list makes the next tick show the paused state.
        b.toggle();
        app.pump(100);
        events.clear();
        assertTrue(await("onTick").contains("\"playing\":false"));
        b.toggle();
        // Resumes, then seeks close to the end so completion advances the queue to index 2.
        b.seek(11_800);
        events.clear();
        assertTrue(await("onNowPlaying").contains("深蓝"));
    }

    @Test public void queueRemovalKeepsTheCurrentIndexOnItsTrack() throws Exception {
        play(2);
        // With current at 2, removing index 0 shifts current to 1; removing index 1, the playing
        // track, leaves current -1 and one item.
        b.removeFromQueue(0);
        assertEquals(1, new JSONObject(b.getQueue()).getInt("current"));
        b.removeFromQueue(1);
        JSONObject q = new JSONObject(b.getQueue());
        assertEquals(-1, q.getInt("current"));
        assertEquals(1, q.getJSONArray("items").length());
    }

    @Test public void diagnoseReportsTheUrlOrTheFailure() throws Exception {
        // An unknown id with no album is expected to report ok false.
        b.diagnose("kg", "0000", "");
        assertTrue(await("onDiagnose").contains("\"ok\":false"));
        events.clear();
        MusicApi.Track t = MusicApi.getShared().search("kg", "深蓝", 1).get(0);
        b.diagnose("kg", t.id, t.albumId);
        assertTrue(await("onDiagnose").contains("part=full"));
    }

    String levels() throws Exception {
        // Pumps 50 ms so the last setting has been applied before reading the levels back.
        app.pump(50);
        return new JSONObject(b.getAudioInfo()).getJSONArray("levels").toString();
    }

    @Test public void soundSettingsReachTheEffects() throws Exception {
        play(0);
        // Waits for the effects to be running before changing settings.
        await("onSpectrum");
        b.setAudioEnabled(true);
        b.setIntensity(70);
        b.setScene("kirin");
        // Each scene, at intensity 70, and each preset yields the exact five levels asserted here.
        assertEquals("[-150,0,250,100,-200]", levels());
        JSONObject fx = new JSONObject(b.getAudioInfo());
        assertTrue(fx.getBoolean("enabled"));
        assertEquals(70, fx.getInt("intensity"));
        assertEquals("[75,290,1130,4400,13500]", fx.getJSONArray("freqs").toString());
        b.setScene("vinyl");
        assertEquals("[-400,0,0,-180,-800]", levels());
        b.useEqPreset(1);
        assertEquals("[500,300,-200,400,400]", levels());
    }

    @Test public void spectrumFollowsPlayback() throws Exception {
        play(0);
        // substring(11) strips "onSpectrum " to leave the JSON.
        JSONObject s = new JSONObject(await("onSpectrum").substring(11));
        assertTrue(s.getDouble("bass") > 0);
        assertEquals(0, s.getDouble("mid"), 0);
        assertTrue(b.isSpectrumReady());
    }

    @Test public void engineModePlaysThroughTheEngineAndReportsItsErrors() throws Exception {
        // Switching engine mode on returns true and the engine reports ready before anything
        // plays.
        assertTrue(b.setEngineMode(true));
        assertTrue(new JSONObject(b.engineState()).getBoolean("ready"));
        play(0);
        long p = position();
        app.pump(500);
        // Position must move on during 500 ms of pumping while the engine plays.
        assertTrue(position() > p);
        // pcmActive is a private static of PlayerHolder, read by reflection.
        assertTrue(org.robolectric.util.ReflectionHelpers.<Boolean>getStaticField(com.evnoto.player.player.PlayerHolder.class, "pcmActive"));
        assertTrue(b.engineDiagnose().contains("so 加载：已加载"));
        // histenInit with a null argument returns -3.
        assertEquals(-3, HuaweiEngine.histenInit(null));
        // Switching off returns false and isEngineMode follows.
        assertFalse(b.setEngineMode(false));
        assertFalse(b.isEngineMode());
        // The next track must go through the regular player: player is set and pcmActive is false;
        // position() waits for a tick first.
        b.playIndex(1);
        position();
        assertNotNull(org.robolectric.util.ReflectionHelpers.getStaticField(com.evnoto.player.player.PlayerHolder.class, "player"));
        assertFalse(org.robolectric.util.ReflectionHelpers.<Boolean>getStaticField(com.evnoto.player.player.PlayerHolder.class, "pcmActive"));
    }

    @Test public void crashGuardDisablesTheEngineUntilReset() throws Exception {
        for (int i = 0; i < 4; i++) {
            // Each round marks the engine as still inside its init call, then runs the boot check,
            // so four boots look like four crashes during init.
            app.main.getSharedPreferences("ocean_engine", 0).edit().putBoolean("in_call", true).putString("stage", "init").commit();
            HuaweiEngine.checkCrashOnBoot(app.main);
        }
        // After those boots the engine refuses to switch on and reports disabled until
        // engineReset.
        assertFalse(b.setEngineMode(true));
        assertTrue(new JSONObject(b.engineState()).getBoolean("disabled"));
        b.engineReset();
        assertTrue(b.setEngineMode(true));
        // Switches the engine back off after the check.
        b.setEngineMode(false);
    }

    @Test public void accountsShowTheLoggedInProfileUntilLogout() throws Exception {
        // A stored login cookie alone is enough for the account info to show the profile.
        SessionStore.setLoginCookie(app.main, "wy", "MUSIC_U=mu30001token");
        String info = b.getAccountInfo();
        assertTrue(info.contains("海上听风") && info.contains("黑胶VIP"));
        b.logout("wy");
        assertFalse(b.getAccountDetail("wy").contains("海上听风"));
        // A cookie whose token the server does not know must not be echoed in the detail.
        SessionStore.setLoginCookie(app.main, "wy", "MUSIC_U=mu39999stale");
        assertFalse(b.getAccountDetail("wy").contains("mu39999stale"));
    }

    @Test public void loginScreenSavesTheWebCookieWhenTheMarkerAppearsAndClearsIt() throws Exception {
        // openLogin starts LoginActivity, which Start.system builds on the next pump and makes
        // app.screen.
        b.openLogin("wy");
        app.pump(50);
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW,
                ((android.webkit.WebView) app.view("loginWeb")).getSettings().getMixedContentMode());
        // Setting the login cookie stands for the user finishing the web login; the screen is
        // expected to notice it within 1.5 s and toast.
        CookieManager.getInstance().setCookie("https://y.music.163.com", "MUSIC_U=mu30002token");
        app.pump(1500);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("已登录"));
        app.view("btnDone").performClick();
        app.pump(50);
        // Done finishes the screen, and Start.system clears screen once it sees isFinishing.
        assertNull(app.screen);
        assertTrue(SessionStore.loginCookie(app.main, "wy").contains("MUSIC_U=mu30002token"));
        b.openLogin("wy");
        app.pump(50);
        // Clear must remove the saved cookie for wy.
        app.view("btnClear").performClick();
        app.pump(1500);
        assertFalse(SessionStore.loginCookie(app.main, "wy").contains("mu30002token"));
    }

    @Test public void loginScreenChecksMobileAndCodeThenLogsInByPhone() throws Exception {
        b.openLogin("kg");
        app.pump(50);
        ((TextView) app.view("etMobile")).setText("1380013800");
        app.view("btnSendCode").performClick();
        // A ten-digit mobile is refused before any code is sent.
        assertEquals("请输入 11 位手机号", ShadowToast.getTextOfLatestToast());
        ((TextView) app.view("etMobile")).setText("13800138000");
        ((TextView) app.view("etCode")).setText("123");
        app.view("btnLogin").performClick();
        // A three-digit code is refused before the login request.
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        app.view("btnSendCode").performClick();
        app.pump(1000);
        ((TextView) app.view("etCode")).setText(Start.textedCode("13800138000"));
        app.view("btnLogin").performClick();
        app.pump(1000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录成功 userid=40001"));
        assertTrue(SessionStore.hasKgToken(app.main));
        JSONObject acct = new JSONObject(b.getAccountDetail("kg"));
        assertTrue(acct.getBoolean("loggedIn"));
        assertEquals("40001", acct.getString("uid"));
        assertTrue(b.getAccountInfo().contains("\"uid\":\"40001\""));
        b.logout("kg");
        // After logout the kg detail carries the note for a logged-out account.
        assertEquals("未登录", new JSONObject(b.getAccountDetail("kg")).getString("note"));
    }

    @Test public void kgCodeIsAcceptedOnceAndWrongCodesAreRefused() throws Exception {
        // sendCode returns null when the request succeeds.
        assertNull(KgLoginApi.sendCode(app.main, "13800138000"));
        String code = Start.textedCode("13800138000");
        // Picks a wrong code that cannot equal the real one.
        assertFalse(KgLoginApi.login(app.main, "13800138000", "000000".equals(code) ? "111111" : "000000").ok);
        assertTrue(KgLoginApi.login(app.main, "13800138000", code).ok);
        // The same code is refused on its second use.
        assertFalse(KgLoginApi.login(app.main, "13800138000", code).ok);
    }

    @Test public void favouritesToggleAndSyncFromTheLoggedInWyAccount() throws Exception {
        // play(0) sets the current track that toggleFavorite acts on.
        play(0);
        b.toggleFavorite();
        assertTrue(await("onFavoriteState").contains("true"));
        events.clear();
        SessionStore.setLoginCookie(app.main, "wy", "MUSIC_U=mu30002token");
        b.syncFavorites("wy");
        // Syncing with the logged-in wy account adds one favourite, and the favourites list then
        // holds that track.
        assertTrue(await("onSyncResult").contains("\"added\":1"));
        assertTrue(await("onFavorites").contains("晴天的海"));
    }

    @Test public void weatherComesForTheDevicesLocation() throws Exception {
        b.refreshWeather();
        // substring(10) strips "onWeather " to leave the JSON.
        JSONObject w = new JSONObject(await("onWeather").substring(10));
        assertTrue(w.getBoolean("hasLocation"));
        assertEquals("上海市 · 黄浦区", w.getString("place"));
        // The report carries a temperature and a sunset later than sunrise.
        assertTrue(w.has("temp") && w.getLong("sunset") > w.getLong("sunrise"));
    }

    @Test public void artistSearchAndPageComeFromTheCatalogue() throws Exception {
        b.searchArtists("kg", "白鲸乐队");
        assertTrue(await("onArtists").contains("\"id\":\"2002\""));
        b.openArtist("wy", "10002", "白鲸乐队");
        String page = await("onArtist");
        // The artist page holds the description and the artist's songs, but not the kg-only track.
        assertTrue(page.contains("唱海的独立摇滚乐队") && page.contains("远航") && !page.contains("珊瑚"));
        events.clear();
        b.artistAllSongs("kg", "2002", "白鲸乐队", 2);
        // Page 2 of the artist's songs is empty.
        assertTrue(await("onArtist").contains("\"songs\":[]"));
    }

    @Test public void trackRowDropsACoverThatArrivesAfterItIsRebound() throws Exception {
        String art = base + "/cover/1.png";
        // The first track has a cover URL on the server; the second has none, so rebinding to it
        // should leave the image empty.
        TrackAdapter a = new TrackAdapter(app.main, List.of(new MusicApi.Track("1", "kg", "潮汐", "林海", "海风", art, 0L),
                new MusicApi.Track("3", "kg", "灯塔", "林海", "海风", "", 0L)), false, null);
        android.widget.FrameLayout list = new android.widget.FrameLayout(app.main);
        // Attaches the list to the activity's content so the row is in a window.
        app.main.addContentView(list, new android.view.ViewGroup.LayoutParams(-1, -1));
        android.view.View row = a.getView(0, null, list);
        list.addView(row);
        // Cover loading runs off the main looper, so this sleeps in real time until the cover is
        // in CoverLoader.CACHE, then a little more.
        for (int i = 0; i < 100 && !CoverLoader.CACHE.containsKey(art); i++) Thread.sleep(20);
        Thread.sleep(100);
        // Rebinds the same row view to the coverless track; the earlier load must not put its
        // cover back on the row.
        a.getView(1, row, list);
        app.pump(50);
        assertNull(((android.widget.ImageView) row.findViewById(R.id.ivArt)).getDrawable());
    }
}
