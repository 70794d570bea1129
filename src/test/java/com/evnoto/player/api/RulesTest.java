/*
 * Runs under Robolectric so that Context, views and file storage work on the plain JVM. Each test
 * drives one class through a short script and checks what comes back. The session and favourites
 * tests undo what they store before they end, so both finish with empty lists. The PCM test writes
 * its input WAV by hand, then polls a flag that its completion callback sets instead of blocking
 * on the pipeline.
 */
package com.evnoto.player.api;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.evnoto.player.player.Favorites;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the jobs rest on: login state, favourites, lyric parsing, crypto, the engine off arm64, the page relay. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * One application context is shared by every test in the class, and each store call below
     * takes it.
     */
    final Context c = RuntimeEnvironment.getApplication();

    @Test public void sessionMarkersTokenAndForget() {
        assertEquals("MUSIC_U", SessionStore.loginMarker("wy"));
        assertFalse(SessionStore.hasLogin(c, "kg"));
        SessionStore.setLoginCookie(c, "kg", "KugooID=77; kg_mid=x");
        SessionStore.markLogin(c, "kg", "KugooID=77; kg_mid=x");
        SessionStore.rememberKgUser(c, "KugooID=77; t=tok");
        assertTrue(SessionStore.hasKgToken(c));
        // The effective cookie is the stored login cookie followed by userid=77, taken from
        // KugooID, and token=tok, taken from the t field given to rememberKgUser.
        assertEquals("KugooID=77; kg_mid=x; userid=77; token=tok", SessionStore.effectiveCookie(c, "kg"));
        assertTrue(SessionStore.accountsJson(c).contains("\"user\":\"77\""));
        SessionStore.clearLogin(c, "kg");
        // clearLogin still leaves the platform counted as logged in. Only forgetLogin on the next
        // step removes it, after which the accounts JSON is an empty array.
        assertTrue(SessionStore.hasLogin(c, "kg"));
        SessionStore.forgetLogin(c, "kg");
        assertFalse(SessionStore.hasLogin(c, "kg"));
        assertEquals("[]", SessionStore.accountsJson(c));
    }

    @Test public void favouritesToggleAndPersist() throws Exception {
        JSONObject t = new JSONObject().put("id", "1").put("platform", "wy").put("title", "潮汐");
        assertTrue(Favorites.toggle(c, t));
        assertTrue(Favorites.contains(c, "wy", "1"));
        // Favourites match on platform and id together, so the same id 1 under kg is not found.
        assertFalse(Favorites.contains(c, "kg", "1"));
        // A second toggle of the same track removes it and returns false, so the add and remove
        // that follow leave the list empty.
        assertFalse(Favorites.toggle(c, t));
        Favorites.add(c, t);
        Favorites.remove(c, "wy", "1");
        assertEquals(0, Favorites.list(c).size());
    }

    @Test public void lyricTimestampsAndEnds() {
        // The input lines are out of order, and the parser returns them sorted by time; [00:12.50]
        // gives 12 * 1000 + 50 * 10 = 12500 ms.
        LrcParser.Lyric l = LrcParser.parse("[00:20.00]二\n[00:12.50]一");
        assertEquals(12500, l.lines.get(0).startMs);
        assertEquals(20000, l.lines.get(1).startMs);
        // The first line must end after it starts and no later than the next line's start at 20000
        // ms.
        assertTrue(l.lines.get(0).endMs > 12500 && l.lines.get(0).endMs <= 20000);
        // Null text gives an empty lyric rather than an exception.
        assertTrue(LrcParser.parse(null).lines.isEmpty());
    }

    @Test public void trackRowShowsTitleAndDeletes() {
        java.util.List<MusicApi.Track> items = new java.util.ArrayList<>();
        items.add(new MusicApi.Track("1", "wy", "", "林海", "海风", "", 0L));
        final int[] deleted = {-1};
        com.evnoto.player.TrackAdapter a = new com.evnoto.player.TrackAdapter(c, items, true, p -> deleted[0] = p);
        android.view.View row = a.getView(0, null, new android.widget.FrameLayout(c));
        // The row falls back to the placeholder title for this track.
        assertEquals("未知曲目", ((android.widget.TextView) row.findViewById(com.evnoto.player.R.id.tvTitle)).getText().toString());
        row.findViewById(com.evnoto.player.R.id.btnDel).performClick();
        // Clicking delete reports the row's position, 0, to the callback passed as the adapter's
        // last constructor argument.
        assertEquals(0, deleted[0]);
    }

    @Test public void eapiBodyDecryptsBackEvenInsideStrayBytes() {
        String hex = EapiCrypto.encrypt("/api/song/enhance/player/url", "{\"code\":200}");
        byte[] raw = new byte[hex.length() / 2 + 3];
        // Each hex pair becomes one byte, written from offset 3, so decrypt must find the
        // ciphertext behind three leading zero bytes.
        for (int i = 0; i < hex.length() / 2; i++) raw[i + 3] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        assertTrue(EapiCrypto.decrypt(raw).startsWith("/api/song/enhance/player/url-36cd479b6b5-{\"code\":200}-36cd479b6b5-"));
        // Five zero bytes decrypt to an empty string instead of throwing.
        assertEquals("", EapiCrypto.decrypt(new byte[5]));
    }

    /** A cut-off four-channel file: played as stereo at its own length, and it ends though the header promised more. */
    @Test public void pcmPipelineFoldsChannelsToStereoAndEndsWithTheAudio() throws Exception {
        int rate = 8000, ch = 4, frames = 4000;
        java.nio.ByteBuffer w = java.nio.ByteBuffer.allocate(44 + frames * ch * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // 4000 frames of 4 channels at 16 bits fill 32000 bytes, and that is all that follows. The
        // RIFF and data sizes are written for twice that, 64000 data bytes or 1000 ms.
        w.put("RIFF".getBytes()).putInt(36 + 2 * frames * ch * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) ch).putInt(rate).putInt(rate * ch * 2).putShort((short) (ch * 2)).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * frames * ch * 2);
        java.io.File f = new java.io.File(c.getCacheDir(), "quad.wav");
        java.nio.file.Files.write(f.toPath(), w.array());
        final long[] endedAt = {-1};
        final com.evnoto.player.player.PcmPipeline[] p = new com.evnoto.player.player.PcmPipeline[1];
        p[0] = new com.evnoto.player.player.PcmPipeline(f.getPath(), new com.evnoto.player.player.PcmPipeline.Sink() {
            public void onStart(long durationMs) { }
            public void onComplete() { endedAt[0] = p[0].position(); }
            public void onError(String message) { fail(message); }
        });
        p[0].start();
        // Polls up to 100 times at 50 ms each, five seconds in all, for the completion callback.
        for (int i = 0; i < 100 && endedAt[0] < 0; i++) Thread.sleep(50);
        // At completion the position must be 4000 frames / 8000 Hz = 500 ms, within 60 ms. That is
        // the length of the audio actually present, not the 1000 ms the header claims.
        assertEquals(500, endedAt[0], 60);
    }

    @Test public void engineOffArm64ReportsNoLibrary() {
        // The native library does not load under Robolectric, so init reports -1.
        assertEquals(-1, com.evnoto.player.engine.HuaweiEngine.histenInit(c));
        assertEquals("so 未加载", com.evnoto.player.engine.HuaweiEngine.explain(-1));
        // The diagnostic report must name the failed library load.
        assertTrue(com.evnoto.player.engine.HuaweiEngine.diagnose(c).contains("so 加载：失败"));
    }

    @Test public void pageRelayFillsMissingTexts() {
        final String[] got = new String[2];
        new com.evnoto.player.bridge.OceanBridge(new com.evnoto.player.bridge.OceanBridge.Listener() {
            public void onReady() { }
            public void onProgress(float value, String label) { got[0] = value + label; }
            public void onError(String message) { got[1] = message; }
        }) {{ onProgress(0.5, null); onError(null); }};
        assertEquals("0.5", got[0]);
        assertEquals("未知错误", got[1]);
        // A bridge with no listener must accept onReady without throwing.
        new com.evnoto.player.bridge.OceanBridge(null).onReady();
    }
}
