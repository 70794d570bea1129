package com.evnoto.player.api;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.evnoto.player.player.Favorites;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the jobs rest on: login state, favourites, lyric parsing. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final Context c = RuntimeEnvironment.getApplication();

    @Test public void sessionMarkersTokenAndForget() {
        assertEquals("MUSIC_U", SessionStore.loginMarker("wy"));
        assertFalse(SessionStore.hasLogin(c, "kg"));
        SessionStore.setLoginCookie(c, "kg", "KugooID=77; kg_mid=x");
        SessionStore.markLogin(c, "kg", "KugooID=77; kg_mid=x");
        SessionStore.rememberKgUser(c, "KugooID=77; t=tok");
        assertTrue(SessionStore.hasKgToken(c));
        assertEquals("KugooID=77; kg_mid=x; userid=77; token=tok", SessionStore.effectiveCookie(c, "kg"));
        assertTrue(SessionStore.accountsJson(c).contains("\"user\":\"77\""));
        SessionStore.clearLogin(c, "kg");
        assertTrue(SessionStore.hasLogin(c, "kg"));
        SessionStore.forgetLogin(c, "kg");
        assertFalse(SessionStore.hasLogin(c, "kg"));
        assertEquals("[]", SessionStore.accountsJson(c));
    }

    @Test public void favouritesToggleAndPersist() throws Exception {
        JSONObject t = new JSONObject().put("id", "1").put("platform", "wy").put("title", "潮汐");
        assertTrue(Favorites.toggle(c, t));
        assertTrue(Favorites.contains(c, "wy", "1"));
        assertFalse(Favorites.contains(c, "kg", "1"));
        assertFalse(Favorites.toggle(c, t));
        Favorites.add(c, t);
        Favorites.remove(c, "wy", "1");
        assertEquals(0, Favorites.list(c).size());
    }

    @Test public void lyricTimestampsAndEnds() {
        LrcParser.Lyric l = LrcParser.parse("[00:20.00]二\n[00:12.50]一");
        assertEquals(12500, l.lines.get(0).startMs);
        assertEquals(20000, l.lines.get(1).startMs);
        assertTrue(l.lines.get(0).endMs > 12500 && l.lines.get(0).endMs <= 20000);
        assertTrue(LrcParser.parse(null).lines.isEmpty());
    }

    @Test public void trackRowShowsTitleAndDeletes() {
        java.util.List<MusicApi.Track> items = new java.util.ArrayList<>();
        items.add(new MusicApi.Track("1", "wy", "", "林海", "海风", "", 0L));
        final int[] deleted = {-1};
        com.evnoto.player.TrackAdapter a = new com.evnoto.player.TrackAdapter(c, items, true, p -> deleted[0] = p);
        android.view.View row = a.getView(0, null, new android.widget.FrameLayout(c));
        assertEquals("未知曲目", ((android.widget.TextView) row.findViewById(com.evnoto.player.R.id.tvTitle)).getText().toString());
        row.findViewById(com.evnoto.player.R.id.btnDel).performClick();
        assertEquals(0, deleted[0]);
    }
}
