/*
 * Loads cover images from URLs into ImageViews, caching decoded bitmaps by URL in a shared map and
 * fetching misses on a three-thread pool. The view's tag records the URL it currently wants; the
 * worker downloads, shrinks large images, caches the result, and posts it to the view only if the
 * view still exists and its tag still matches, so reused views don't show covers for an earlier
 * URL.
 */
package com.evnoto.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CoverLoader {
    private CoverLoader() { }

    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    /**
     * Entries are only added in this class, keyed by the exact URL string.
     */
    static final ConcurrentHashMap<String, Bitmap> CACHE = new ConcurrentHashMap<>();

    public static void load(Context context, final ImageView view, final String url) {
        // A view with no cover drops its old URL too, so a pending download no longer matches it.
        if (url == null || url.isEmpty()) { view.setTag(null); view.setImageDrawable(null); return; }
        view.setTag(url);
        Bitmap cached = CACHE.get(url);
        if (cached != null) { view.setImageBitmap(cached); return; }
        // Clears any earlier cover at once so the view shows nothing, not an old image, while this
        // one downloads.
        view.setImageDrawable(null);
        final WeakReference<ImageView> ref = new WeakReference<ImageView>(view);
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL u = new URL(url);
                    conn = (HttpURLConnection) u.openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setDoInput(true);
                    InputStream is = conn.getInputStream();
                    Bitmap bmp = BitmapFactory.decodeStream(is);
                    try { is.close(); } catch (Exception ignore) { }
                    if (bmp == null) return;
                    // Images wider or taller than 200 pixels become exactly 160 by 160, ignoring
                    // aspect ratio; for example 400x300 turns into 160x160, while 180x120 is kept
                    // as it is.
                    if (bmp.getWidth() > 200 || bmp.getHeight() > 200) {
                        Bitmap b=Bitmap.createScaledBitmap(bmp,160,160,true);
                        bmp.recycle(); bmp=b;
                    }
                    CACHE.put(url, bmp);
                    final ImageView v = ref.get();
                    // only show the cover if the view is still bound to this url, checked again on
                    // the main thread, where the view may have been rebound meanwhile
                    if (v != null && url.equals(v.getTag())) {
                        final Bitmap fb = bmp;
                        v.post(new Runnable() { public void run() { if (url.equals(v.getTag())) v.setImageBitmap(fb); } });
                    }
                } catch (Exception ignore) {
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        });
    }
}
