/*
 * Runs a background media service that mirrors the shared player's state into a MediaSession and a
 * media-style foreground notification. It turns session callbacks, notification buttons and start
 * intents into play, pause, skip and stop commands. Playback goes through the static PlayerHolder
 * and skips through MusicBridge.instance; the service only reads and toggles them. A 500 ms
 * main-thread ticker calls publish, which pushes a fresh PlaybackState on every call but rebuilds
 * metadata and the notification only when the computed state differs from lastState. Cover art is
 * downloaded on one background thread and handed back to the main thread through the handler.
 */
package com.evnoto.player.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.evnoto.player.MainActivity;
import com.evnoto.player.R;
import com.evnoto.player.bridge.MusicBridge;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MusicService extends Service {

    private static final String CHANNEL_ID = "ocean_playback";
    /**
     * Every startForeground call uses this id, so each rebuilt notification replaces the previous
     * one.
     */
    private static final int NOTIFY_ID = 2001;

    /**
     * onStartCommand accepts these strings, and the notification buttons built in action() send
     * them.
     */
    public static final String ACTION_PLAY = "com.evnoto.player.action.PLAY";
    public static final String ACTION_PAUSE = "com.evnoto.player.action.PAUSE";
    public static final String ACTION_TOGGLE = "com.evnoto.player.action.TOGGLE";
    public static final String ACTION_NEXT = "com.evnoto.player.action.NEXT";
    public static final String ACTION_PREV = "com.evnoto.player.action.PREV";
    public static final String ACTION_STOP = "com.evnoto.player.action.STOP";

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no service instance is
     * alive; outside code can use it to reach onTrackChanged.
     */
    public static MusicService running = null;

    private MediaSession session;
    private AudioManager audioManager;
    /**
     * The ticker and the cover hand-off both run on the main looper, so coverBitmap and lastState
     * are only written from that thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs cover downloads one at a time, in the order they were requested.
     */
    private final ExecutorService coverPool = Executors.newSingleThreadExecutor();

    private Bitmap coverBitmap;
    private String coverUrl = "";
    /**
     * Holds the last positive duration, so metadata and the buffered position keep a value while
     * the player reports zero.
     */
    private long lastDuration = 0;
    /**
     * Compared in publish; -1 matches no PlaybackState constant, so setting it forces the next
     * publish to rebuild.
     */
    private int lastState = PlaybackState.STATE_NONE;

    private final MediaSession.Callback callback = new MediaSession.Callback() {
        @Override public void onPlay() { doPlay(); }
        @Override public void onPause() { doPause(); }
        // Pauses first and then stops the service; onDestroy then releases the session and the
        // player.
        @Override public void onStop() { doPause(); MusicService.this.stopSelf(); }
        // Skips go to the bridge; with no bridge instance the request is silently dropped.
        @Override public void onSkipToNext() { if (bridge() != null) bridge().next(); }
        @Override public void onSkipToPrevious() { if (bridge() != null) bridge().prev(); }
        // Publishes right after seeking so controllers see the new position without waiting for
        // the next tick.
        @Override public void onSeekTo(long ms) { PlayerHolder.seek(ms); publish(PlayerHolder.isPlaying()); }
    };

    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        // Fires when audio output is about to become noisy, such as headphones being unplugged,
        // and pauses playback.
        @Override public void onReceive(Context c, Intent i) { doPause(); }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        session = new MediaSession(this, "OceanPlayer");
        session.setCallback(callback);
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setActive(true);

        // The channel must exist before the ticker's first publish posts a foreground
        // notification; that publish is posted, so it runs after onCreate returns.
        createChannel();
        registerNoisy();
        startTicker();

        // Starts playback as soon as a source is prepared, records its duration and publishes the
        // playing state.
        PlayerHolder.get(this).setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mp) {
                mp.start();
                lastDuration = mp.getDuration();
                publish(true);
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the sticky service; it falls through to a
        // plain publish.
        String a = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(a)) doPlay();
        else if (ACTION_PAUSE.equals(a)) doPause();
        else if (ACTION_TOGGLE.equals(a)) doToggle();
        else if (ACTION_NEXT.equals(a)) { if (bridge() != null) bridge().next(); }
        else if (ACTION_PREV.equals(a)) { if (bridge() != null) bridge().prev(); }
        else if (ACTION_STOP.equals(a)) { doPause(); stopSelf(); return START_NOT_STICKY; }
        publish(PlayerHolder.isPlaying());
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        running = null;
        session.setActive(false);
        session.release();
        // Unregistering a receiver that isn't registered throws, so any failure is swallowed.
        try { unregisterReceiver(noisy); } catch (Exception ignored) {}
        // Removes the self-rescheduling ticker so publish no longer runs against the released
        // session.
        handler.removeCallbacksAndMessages(null);
        coverPool.shutdownNow();
        PlayerHolder.release();
        super.onDestroy();
    }

    private MusicBridge bridge() { return MusicBridge.instance; }

    private void doPlay() {
        // If focus is denied, the player is left untouched and nothing is published.
        if (!requestFocus()) return;
        // Toggle once more if the first toggle left the player paused
        PlayerHolder.toggle();
        // The net result is always a playing player: if it was playing, the first toggle pauses it
        // and this one resumes it; if it was paused, the first toggle already resumed it.
        if (!PlayerHolder.isPlaying()) PlayerHolder.toggle();
        publish(true);
    }

    private void doPause() {
        // Toggles only while playing, so a repeated pause never resumes; it still publishes and
        // releases focus.
        if (PlayerHolder.isPlaying()) PlayerHolder.toggle();
        publish(false);
        abandonFocus();
    }

    private void doToggle() {
        if (PlayerHolder.isPlaying()) doPause(); else doPlay();
    }

    private boolean requestFocus() {
        // Without an audio manager, focus is treated as granted.
        if (audioManager == null) return true;
        // A new request is built on each play and stored, so abandonFocus releases that same
        // object.
        AudioFocusHolder.focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .build();
        return audioManager.requestAudioFocus(AudioFocusHolder.focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonFocus() {
        if (audioManager == null) return;
        if (AudioFocusHolder.focus != null) {
            audioManager.abandonAudioFocusRequest(AudioFocusHolder.focus);
        } else {
            // Fallback for a pause that happens before any focus request was stored.
            audioManager.abandonAudioFocus(null);
        }
    }

    private static final class AudioFocusHolder {
        /**
         * Static, so the stored request outlives any single service instance.
         */
        static AudioFocusRequest focus = null;
    }

    private void registerNoisy() {
        IntentFilter f = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisy, f);
    }

    private void startTicker() {
        handler.post(new Runnable() {
            @Override public void run() {
                publish(PlayerHolder.isPlaying());
                // Reschedules itself every 500 ms until onDestroy removes all handler callbacks.
                handler.postDelayed(this, 500);
            }
        });
    }

    private void publish(boolean playing) {
        // Playing maps to PLAYING; not playing while a player exists maps to PAUSED; otherwise
        // NONE.
        int state = playing ? PlaybackState.STATE_PLAYING
                : (PlayerHolder.exists() ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_NONE);
        long pos = PlayerHolder.position();
        long dur = PlayerHolder.duration();
        if (dur > 0) lastDuration = dur;

        try {
            // A speed of 1 while playing and 0 otherwise lets controllers extrapolate the position
            // from the update time.
            PlaybackState.Builder b = new PlaybackState.Builder()
                    .setState(state, pos, playing ? 1f : 0f, System.currentTimeMillis())
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                            | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO
                            | PlaybackState.ACTION_STOP)
                    .setBufferedPosition(lastDuration);
            session.setPlaybackState(b.build());
        } catch (Exception e) { e.printStackTrace(); }

        // While playing, ticks keep computing PLAYING, so the notification is built once and later
        // ticks only refresh the PlaybackState.
        if (state != lastState) {
            lastState = state;
            session.setMetadata(buildMetadata());
            // Re-posting in the foreground swaps the play/pause button to match the new state.
            startForeground(NOTIFY_ID, buildNotification(playing));
        }
    }

    private MediaMetadata buildMetadata() {
        MediaMetadata.Builder b = new MediaMetadata.Builder();
        MusicBridge br = bridge();
        String t = br == null ? "" : br.currentTitle();
        String a = br == null ? "" : br.currentArtist();
        // An empty title or artist is replaced by a fixed default string; the album is left empty
        // when there is no bridge.
        b.putString(MediaMetadata.METADATA_KEY_TITLE, t.length() == 0 ? "\u6d77\u4e0a\u64ad\u653e\u5668" : t);
        b.putString(MediaMetadata.METADATA_KEY_ARTIST, a.length() == 0 ? "\u672a\u77e5\u6b4c\u624b" : a);
        b.putString(MediaMetadata.METADATA_KEY_ALBUM, br == null ? "" : br.currentAlbum());
        // Duration and art are added only when known, so controllers show nothing rather than
        // zero.
        if (lastDuration > 0) b.putLong(MediaMetadata.METADATA_KEY_DURATION, lastDuration);
        if (coverBitmap != null) b.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, coverBitmap);
        return b.build();
    }

    public void onTrackChanged(String title, String artist, String album, String cover) {
        // Forces metadata and notification refresh on the next publish
        lastState = -1;
        // Cleared, with the URL it came from, so the previous track's art is not shown for the new
        // one; a track with the same cover URL keeps its art.
        if (cover == null || !cover.equals(coverUrl)) { coverBitmap = null; coverUrl = null; }
        // An empty URL, or the same URL as the last request, starts no download.
        if (cover != null && cover.length() > 0 && !cover.equals(coverUrl)) {
            coverUrl = cover;
            fetchCover(cover);
        }
        publish(PlayerHolder.isPlaying());
    }

    private void fetchCover(final String url) {
        coverPool.execute(new Runnable() {
            @Override public void run() {
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(url).openConnection();
                    // The 8-second timeouts bound how long the single worker is blocked, since
                    // later downloads queue behind it.
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(8000);
                    c.setDoInput(true);
                    InputStream in = c.getInputStream();
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    try { in.close(); } catch (Exception ignored) {}
                    if (bmp != null) {
                        final Bitmap small = Bitmap.createScaledBitmap(bmp, 320, 320, true);
                        // createScaledBitmap can return the source itself when the size already
                        // matches, so the original is recycled only when a distinct copy was made.
                        if (small != bmp) bmp.recycle();
                        handler.post(new Runnable() {
                            @Override public void run() {
                                coverBitmap = small;
                                // Resetting lastState makes the publish rebuild the metadata and
                                // notification with the new art.
                                lastState = -1;
                                publish(PlayerHolder.isPlaying());
                            }
                        });
                    }
                } catch (Exception ignored) {
                } finally {
                    if (c != null) c.disconnect();
                }
            }
        });
    }

    private void createChannel() {
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "\u64ad\u653e\u63a7\u5236",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("\u540e\u53f0\u64ad\u653e\u4e0e\u5207\u6b4c\u63a7\u5236");
        ch.setShowBadge(false);
        // Low importance and no sound keep the frequent notification updates silent.
        ch.setSound(null, null);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    private Notification buildNotification(boolean playing) {
        Intent open = new Intent(this, MainActivity.class);
        // Brings an existing activity instance forward instead of stacking a new one.
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pOpen = PendingIntent.getActivity(this, 1, open, piFlags());

        // Request code 1 is used for the content intent and 2 to 5 for the buttons, each distinct.
        Notification.Action prev = action(R.drawable.ic_notif_prev, "\u4e0a\u4e00\u9996", ACTION_PREV, 2);
        // The middle button sends an explicit PAUSE or PLAY for the current state rather than
        // TOGGLE.
        Notification.Action toggle = playing
                ? action(R.drawable.ic_notif_pause, "\u6682\u505c", ACTION_PAUSE, 3)
                : action(R.drawable.ic_notif_play, "\u64ad\u653e", ACTION_PLAY, 4);
        Notification.Action next = action(R.drawable.ic_notif_next, "\u4e0b\u4e00\u9996", ACTION_NEXT, 5);

        Notification.Builder nb = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_play)
                .setContentIntent(pOpen)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(playing)
                .setOnlyAlertOnce(true);

        nb.setStyle(new Notification.MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2));
        nb.addAction(prev);
        nb.addAction(toggle);
        nb.addAction(next);

        MusicBridge br = bridge();
        String t = br == null ? "" : br.currentTitle();
        String a = br == null ? "" : br.currentArtist();
        nb.setContentTitle(t.length() == 0 ? "\u6d77\u4e0a\u64ad\u653e\u5668" : t);
        nb.setContentText(a.length() == 0 ? "\u6b63\u5728\u64ad\u653e" : a);
        if (coverBitmap != null) {
            nb.setLargeIcon(coverBitmap);
        }
        return nb.build();
    }

    private Notification.Action action(int icon, String title, String act, int code) {
        // An explicit intent to this service, delivered to onStartCommand with the given action.
        Intent i = new Intent(this, MusicService.class).setAction(act);
        PendingIntent p = PendingIntent.getService(this, code, i, piFlags());
        return new Notification.Action.Builder(icon, title, p).build();
    }

    private static int piFlags() {
        // FLAG_IMMUTABLE is required on recent Android versions; FLAG_UPDATE_CURRENT updates any
        // matching existing PendingIntent in place.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
