package com.prirotec.my.flextv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInPortal;

/** Works MainActivity against the stand-in portal as a remote would, for the job tests. */
final class TvDriver {
    final StandInPortal portal;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Non-null only while a player is open. keys() sends to it and clears it once it finishes.
     */
    ActivityController<InternalPlayerActivity> player;

    TvDriver() throws Exception {
        this(new StandInPortal(0));
    }

    TvDriver(StandInPortal portal) {
        this.portal = portal;
        // The self-update goes to the stand-in, where this address is not found.
        prefs().edit().putString("update_url", portal.address() + "/update/none").commit();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("flextv", Context.MODE_PRIVATE);
    }

    static SharedPreferences resumePrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("flextv_resume", Context.MODE_PRIVATE);
    }

    TvDriver start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets the first frame and any posted start-up work run.
        idle(50);
        return this;
    }

    /** Signs in from the login form as a user types it. */
    TvDriver signIn(String username, String password) throws Exception {
        // The form's first field is the server address.
        type(portal.address());
        keys(KeyEvent.KEYCODE_DPAD_DOWN);
        type(username);
        keys(KeyEvent.KEYCODE_DPAD_DOWN);
        type(password);
        keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        return this;
    }

    /** Signs in as demo and waits for Home with the catalog. */
    TvDriver home() throws Exception {
        signIn("demo", "demo123");
        // The catalog loads after sign-in, so the test waits for a title, not the page.
        waitForScreen("Quiet Orchard");
        return this;
    }

    /** Presses keys on the open player, else on MainActivity; a player that finishes is closed as the system would. */
    void keys(int... codes) {
        for (int code : codes) {
            // The player is chosen afresh for each key, since a key can close it.
            Activity target = player != null ? player.get() : activity;
            target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            // Lets handlers posted by the key run before the next one.
            idle(20);
            // MainActivity resumes before the player is stopped and destroyed, in the order the
            // system uses when returning.
            if (player != null && player.get().isFinishing()) {
                player.pause();
                controller.restart().start().resume();
                player.stop().destroy();
                player = null;
            }
        }
    }

    /** Opens the player the app started, as the system would, and waits until its stream is ready. */
    Player play() throws Exception {
        Intent intent = started();
        // MainActivity pauses, the player is created, and then MainActivity stops, as in a real
        // switch between activities.
        controller.pause();
        player = Robolectric.buildActivity(InternalPlayerActivity.class, intent).setup();
        controller.stop();
        final Player exo = ((PlayerView) child(player.get(), PlayerView.class)).getPlayer();
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return exo.getPlaybackState() == Player.STATE_READY;
            }
        });
        return exo;
    }

    void type(String text) {
        // The virtual keyboard map turns text into key events. Text always goes to MainActivity,
        // never to the player.
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            activity.dispatchKeyEvent(event);
        }
        idle(20);
    }

    /** Runs the main looper for ms of its clock. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper and background work until the condition holds, for 10 s at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, while idle() advances only the looper's clock. The
        // sleep gives HTTP and player threads real time.
        long end = System.currentTimeMillis() + 10000L;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10L);
            idle(10);
        }
    }

    void waitForScreen(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return screen().contains(text);
            }
        });
    }

    /** The next activity the app started, waiting for it. */
    Intent started() throws Exception {
        // A one-slot array lets the anonymous Callable hand the intent out.
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // Each call consumes the intent it returns, so a test must keep one it needs
                // twice.
                found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return found[0] != null;
            }
        });
        return found[0];
    }

    FlexTvCanvasView canvasView() {
        return (FlexTvCanvasView) child(FlexTvCanvasView.class);
    }

    View child(Class<?> type) {
        return child(activity, type);
    }

    /**
     * Only direct children of the layout root are searched, and the first match wins; null if
     * there is none.
     */
    private static View child(Activity activity, Class<?> type) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) return root.getChildAt(i);
        }
        return null;
    }

    /** Every text the canvas draws now, one a line. */
    String screen() {
        return drawnText(canvasView());
    }

    /** Every text the open player's OSD draws now, one a line. */
    String playerScreen() {
        return drawnText(child(player.get(), InternalPlayerActivity.VodOsdView.class));
    }

    private static String drawnText(View view) {
        final StringBuilder text = new StringBuilder();
        // createBitmap rejects zero sizes, so a view not yet laid out still gets a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        // Only drawText(String, float, float, Paint) is captured; text drawn through other
        // overloads is missed.
        view.draw(new Canvas(bitmap) {
            @Override public void drawText(String value, float x, float y, Paint paint) {
                text.append(value).append('\n');
            }
        });
        return text.toString();
    }

    void stop() {
        // The player closes before MainActivity, and the portal is stopped last.
        if (player != null) player.pause().stop().destroy();
        if (controller != null) controller.pause().stop().destroy();
        portal.stop();
    }

    /** A guide source that sends its programme on now, "Late News", as plain text rather than base64. */
    static HttpServer plainTextGuide() throws IOException {
        // Loopback on port 0, so the system picks a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/player_api.php", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                // Seconds. The programme runs from 10 minutes ago to 20 minutes ahead, so it is on
                // now.
                long now = System.currentTimeMillis() / 1000L;
                byte[] body = ("{\"epg_listings\":[{\"title\":\"Late News\",\"start_timestamp\":\"" + (now - 600L)
                        + "\",\"stop_timestamp\":\"" + (now + 1200L) + "\"}]}").getBytes(StandardCharsets.UTF_8);
                // The body length is known, so it is sent as the fixed content length.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return server;
    }
}
