package com.prirotec.my.flextv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Pictures by address for the canvas. get() never blocks: it answers from a cache bounded by
 * bytes, or starts one background load for the address and answers null; the view redraws when
 * the picture arrives. A failed address is not tried again for a minute, so a missing picture
 * does not start a load on every frame.
 */
public class ImageLoader {
    /**
     * Measured with SystemClock.uptimeMillis(), which never jumps when the wall clock is changed.
     */
    private static final long RETRY_AFTER_FAILURE_MS = 60000L;

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The bound is in bytes because sizeOf returns getByteCount(). A 1280x720 ARGB_8888 picture
     * counts 3,686,400 bytes, so 13 of them fit in 50,331,648.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(48 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private final HashSet<String> loading = new HashSet<String>();
    private final HashMap<String, Long> failedAt = new HashMap<String, Long>();

    public ImageLoader(View view) {
        this.view = view;
    }

    public Bitmap get(final String url) {
        if (TextUtils.isEmpty(url)) return null;
        Bitmap cached = cache.get(url);
        // While a load is running, cached is null, so the caller gets null and no second thread
        // starts.
        if (cached != null || loading.contains(url)) return cached;
        Long failed = failedAt.get(url);
        // Within a minute of a failure, the address answers null without any request.
        if (failed != null && SystemClock.uptimeMillis() - failed < RETRY_AFTER_FAILURE_MS) return null;
        loading.add(url);
        new Thread(new Runnable() {
            @Override public void run() {
                HttpURLConnection conn = null;
                Bitmap bmp = null;
                try {
                    conn = (HttpURLConnection) (new URL(url)).openConnection();
                    conn.setConnectTimeout(9000);
                    conn.setReadTimeout(9000);
                    conn.setRequestProperty("User-Agent", "FlexTV");
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    // A body that does not decode gives null and is handled like a network
                    // failure.
                    bmp = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception ignored) {
                } finally {
                    if (conn != null) conn.disconnect();
                }
                final Bitmap result = bmp;
                // The result is handled on the main looper, so the cache and both sets change only
                // there, as long as get() is also called on the main thread.
                handler.post(new Runnable() {
                    @Override public void run() {
                        // The address is cleared first so it can load again once the failure wait
                        // is over.
                        loading.remove(url);
                        if (result == null) {
                            failedAt.put(url, SystemClock.uptimeMillis());
                            return;
                        }
                        failedAt.remove(url);
                        cache.put(url, result);
                        view.invalidate();
                    }
                });
            }
        }, "FlexTV-Image").start();
        return null;
    }
}
