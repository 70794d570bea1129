/*
 * Relays three callbacks from page script to the one Listener given at construction, through
 * methods that a WebView exposes via @JavascriptInterface. Each call is dropped when that listener
 * is null.
 */
package com.evnoto.player.bridge;

import android.webkit.JavascriptInterface;

/**
 * JavaScript interface for the page.
 * Page script calls:
 *   onReady();
 *   onProgress(value, "label");
 *   onError("message");
 * Calls are forwarded to the listener.
 */
public class OceanBridge {

    public interface Listener {
        void onReady();
        void onProgress(float value, String label);
        void onError(String message);
    }

    private final Listener listener;

    public OceanBridge(Listener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void onReady() {
        if (listener != null) listener.onReady();
    }

    @JavascriptInterface
    public void onProgress(double value, String label) {
        // JavaScript numbers arrive as double and are narrowed to float here. A null label becomes
        // an empty string, so the listener never receives null.
        if (listener != null) listener.onProgress((float) value, label == null ? "" : label);
    }

    @JavascriptInterface
    public void onError(String message) {
        if (listener != null) listener.onError(message == null ? "未知错误" : message);
    }
}
