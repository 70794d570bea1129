/*
 * Turns media key broadcasts from headsets or car units into action intents for MusicService, with
 * one action per key release and other keys ignored.
 */
package com.evnoto.player.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/** 接收车机/耳机等媒体按键，转发给服务 */
public class MediaButtonReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return;
        KeyEvent e = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only the release counts, so a press that delivers both down and up events triggers one
        // action.
        if (e == null || e.getAction() != KeyEvent.ACTION_UP) return;
        String act;
        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY: act = MusicService.ACTION_PLAY; break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE: act = MusicService.ACTION_PAUSE; break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: act = MusicService.ACTION_TOGGLE; break;
            case KeyEvent.KEYCODE_MEDIA_NEXT: act = MusicService.ACTION_NEXT; break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: act = MusicService.ACTION_PREV; break;
            case KeyEvent.KEYCODE_MEDIA_STOP: act = MusicService.ACTION_STOP; break;
            default: return;
        }
        // startForegroundService lets the service start even when the app is in the background on
        // newer Android versions.
        context.startForegroundService(new Intent(context, MusicService.class).setAction(act));
    }
}
