/*
 * Checks once per start whether a newer build is offered and, if so, downloads it and hands it to
 * the system installer. checkForUpdatesOnStart reads the preference and the installed version code
 * on the calling thread. A worker thread then fetches the manifest through DataRepository.httpGet
 * and downloads the package. When the download finishes, install runs on the main thread through
 * the handler, unless release was called first. If the app may not yet install packages, install
 * stores the file in pendingInstall and opens the settings screen; resumePendingInstallIfReady
 * retries it later.
 */
package com.prirotec.my.flextv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Self-update. On start it reads the update manifest, {"versionCode", "versionName", "url"}, from
 * the address in the flextv preference update_url; when its version code is above the installed
 * one it downloads the file into the folder that res/xml/app_update_file_paths shares and asks the
 * system to install it. Anything else (the same or an older version, a failed request, bad JSON)
 * changes nothing and shows nothing.
 */
public class AppUpdateManager {
    private static final String DEFAULT_UPDATE_URL = "https://portal.streamhost.example/flextv/update.json";
    /**
     * Must match the authority of the FileProvider declared for the app; otherwise getUriForFile
     * throws, and install's catch drops the request without a trace.
     */
    private static final String AUTHORITY = "com.prirotec.my.flextv.fileprovider";

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A downloaded package waiting for the install-from-this-source permission. It is set by
     * install and taken by resumePendingInstallIfReady.
     */
    private File pendingInstall;
    /**
     * Set by release so that a download finishing after the activity is gone does not start an
     * install.
     */
    private boolean released = false;

    public AppUpdateManager(Activity activity) {
        this.activity = activity;
    }

    public void checkForUpdatesOnStart() {
        // The preference, the installed version and the target file are read here on the calling
        // thread, before the worker starts. The worker then uses only these final values, not the
        // Activity.
        final String manifestUrl = activity.getSharedPreferences("flextv", Context.MODE_PRIVATE)
                .getString("update_url", DEFAULT_UPDATE_URL);
        final long installed = installedVersionCode();
        // Every run writes the same cached file, so at most one downloaded package is kept.
        final File file = new File(new File(activity.getCacheDir(), "updates"), "flextv-update.apk");
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject manifest = new JSONObject(DataRepository.httpGet(manifestUrl));
                    String url = manifest.optString("url", "");
                    // Example: with 41 installed, a manifest versionCode of 42 downloads, while 41
                    // or a missing code (read as 0) returns. A manifest without a url also
                    // returns.
                    if (manifest.optLong("versionCode", 0L) <= installed || TextUtils.isEmpty(url)) return;
                    download(url, file);
                } catch (Exception ignored) {
                    // Returning here skips the post below, so install is reached only after
                    // download returned normally.
                    return;
                }
                handler.post(new Runnable() {
                    @Override public void run() {
                        // The worker may still be downloading when release empties the queue, so
                        // the post can arrive afterwards; this flag stops that late install.
                        if (!released) install(file);
                    }
                });
            }
        }, "FlexTV-Update").start();
    }

    /** Called from onResume: starts an install that waited for the user's permission. */
    public void resumePendingInstallIfReady() {
        // While the permission is still missing, the file stays pending and a later resume tries
        // again.
        if (pendingInstall == null || !canInstall()) return;
        File file = pendingInstall;
        // Cleared before install, which sets it again if the permission is still missing.
        pendingInstall = null;
        install(file);
    }

    public void release() {
        released = true;
        handler.removeCallbacksAndMessages(null);
    }

    private void install(File file) {
        try {
            if (!canInstall()) {
                pendingInstall = file;
                // The settings page opens for this package only; the user comes back through
                // onResume.
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The installer gets a content URI from the FileProvider rather than a file path. The
            // flag below grants it read access.
            intent.setDataAndType(FileProvider.getUriForFile(activity, AUTHORITY, file),
                    "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    private boolean canInstall() {
        // Before API 26, installing from unknown sources was a global setting rather than a
        // per-app permission, so it counts as allowed.
        return Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls();
    }

    private long installedVersionCode() {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // getLongVersionCode exists from API 28; earlier releases use the int versionCode. A
            // failed lookup yields 0, so any offered version counts as newer.
            return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            return 0L;
        }
    }

    private static void download(String spec, File file) throws Exception {
        // Creates the updates folder inside the cache on first use.
        file.getParentFile().mkdirs();
        HttpURLConnection conn = (HttpURLConnection) new URL(spec).openConnection();
        conn.setConnectTimeout(10000);
        // The read timeout is twice httpGet's 15 seconds, because a package is far larger than the
        // manifest.
        conn.setReadTimeout(30000);
        conn.setRequestProperty("User-Agent", "FlexTV");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = conn.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) >= 0) out.write(buffer, 0, read);
        } finally {
            if (in != null) in.close();
            if (out != null) out.close();
            conn.disconnect();
        }
    }
}
