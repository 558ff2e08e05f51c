/*
 * Tests the update check that runs when the app starts. Each test writes an "update_url"
 * preference pointing at a manifest served by a StandInPortal, sets whether the package manager
 * lets the app request installs, and only then starts the TvDriver, so the check sees both
 * settings. A newer version must end in a VIEW intent for the downloaded APK through the app's
 * FileProvider. The same version or a missing manifest must start nothing. Without install
 * permission, the unknown-sources settings open first, and the install waits for a resume after
 * permission is granted.
 */
package com.prirotec.my.flextv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInPortal;

/** The self-update on start, against the stand-in update host. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Assigned only in startWithUpdateHost, and tearDown calls tv.stop(), so every test has to go
     * through that helper.
     */
    private TvDriver tv;

    @After
    public void tearDown() throws Exception {
        tv.stop();
        // FileProvider keeps each authority's folders for the process, and each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is read with get(null) after setAccessible;
        // clearing it lets the next test's cache folder be registered afresh.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private void startWithUpdateHost(StandInPortal portal, boolean installsAllowed) {
        tv = new TvDriver(portal);
        // commit() writes synchronously, so the address is in place before tv.start() runs the
        // check.
        TvDriver.prefs().edit().putString("update_url", portal.address() + "/update/manifest.json").commit();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(installsAllowed);
        tv.start();
    }

    @Test
    public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        startWithUpdateHost(new StandInPortal(0), true);
        Intent intent = tv.started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.prirotec.my.flextv.fileprovider", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The APK is expected at cacheDir/updates/flextv-update.apk; a non-empty file shows the
        // download finished before the intent was sent.
        File downloaded = new File(new File(tv.activity.getCacheDir(), "updates"), "flextv-update.apk");
        assertTrue(downloaded.length() > 0);
    }

    @Test
    public void theSameVersionOrAFailedRequestStartsNothing() throws Exception {
        JSONObject catalog = new JSONObject(new String(Files.readAllBytes(new File("stubs/catalog.json").toPath()),
                StandardCharsets.UTF_8));
        // The manifest copy is changed to versionCode 1, which this test treats as the installed
        // version, so no update should be offered.
        catalog.getJSONObject("update").put("versionCode", 1);
        File same = folder.newFile("catalog.json");
        Files.write(same.toPath(), catalog.toString().getBytes(StandardCharsets.UTF_8));
        startWithUpdateHost(new StandInPortal(0, same), true);
        // Idling the main looper, sleeping in real time so the background request can finish, then
        // idling again to run anything it posted.
        TvDriver.idle(1300);
        Thread.sleep(1000L);
        TvDriver.idle(100);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The same portal is reused with a path it does not serve, and checkForUpdatesOnStart is
        // called directly instead of restarting the activity.
        TvDriver.prefs().edit().putString("update_url", tv.portal.address() + "/update/missing.json").commit();
        new AppUpdateManager(tv.activity).checkForUpdatesOnStart();
        Thread.sleep(1000L);
        TvDriver.idle(100);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void withoutInstallPermissionTheSettingsOpenAndTheInstallStartsOnResume() throws Exception {
        startWithUpdateHost(new StandInPortal(0), false);
        Intent settings = tv.started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.prirotec.my.flextv", settings.getData().toString());

        // A resume while installs are still refused must start nothing; only the resume after
        // permission is granted starts the installer.
        tv.controller.pause();
        tv.controller.resume();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        tv.controller.pause();
        tv.controller.resume();
        assertEquals(Intent.ACTION_VIEW, tv.started().getAction());
    }
}
