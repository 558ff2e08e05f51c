// Stand-in, not part of the app: a TV and its remote for the start command, hosted by Robolectric.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

import com.prirotec.my.flextv.InternalPlayerActivity;
import com.prirotec.my.flextv.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stand-in for a TV and its remote, for the start command: Robolectric hosts MainActivity
 * against the stand-in portal and works it from a script, one step a line: a key name (UP, DOWN,
 * LEFT, RIGHT, ENTER, BACK, MENU, DEL, or any KEYCODE_ name such as MEDIA_PLAY_PAUSE),
 * text:characters typed as keys, or wait:ms (the main looper and background threads run that
 * long). Lines starting with # are skipped. After each step the screen is written as a PNG to
 * remote.out; each activity the app starts is printed with its extras, and the player is opened
 * and closed as the system would. Properties: remote.script, remote.out (target/remote),
 * portal.port (0 picks a free one), portal.catalog (stubs/catalog.json).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class Remote {
    private ActivityController<MainActivity> main;
    private ActivityController<InternalPlayerActivity> player;

    @Test
    public void run() throws Exception {
        StandInPortal portal = new StandInPortal(Integer.getInteger("portal.port", 0),
                new File(System.getProperty("portal.catalog", "stubs/catalog.json")));
        System.out.println("Stand-in portal: " + portal.address());
        RuntimeEnvironment.getApplication().getSharedPreferences("flextv", 0).edit()
                .putString("update_url", portal.address() + "/update/manifest.json").commit();
        File out = new File(System.getProperty("remote.out", "target/remote"));
        out.mkdirs();
        for (File old : out.listFiles()) {
            if (old.getName().endsWith(".png")) old.delete();
        }
        List<String> steps = Files.readAllLines(new File(System.getProperty("remote.script")).toPath(), StandardCharsets.UTF_8);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        run(1500L);
        int shot = 0;
        screenshot(new File(out, String.format("%03d-start.png", shot++)));
        for (String line : steps) {
            String step = line.trim();
            if (step.isEmpty() || step.startsWith("#")) continue;
            if (step.startsWith("wait:")) {
                run(Long.parseLong(step.substring(5).trim()));
            } else if (step.startsWith("text:")) {
                KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
                        .getEvents(step.substring(5).toCharArray());
                for (KeyEvent event : events) current().dispatchKeyEvent(event);
            } else {
                int code = keyCode(step);
                // Each key is one down and one up with no event times and no repeat, unlike a held
                // remote button, which keeps sending repeated downs.
                current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            }
            run(100L);
            if (main.get().isFinishing()) {
                System.out.println("MainActivity finished");
                break;
            }
            String name = step.replaceAll("[^A-Za-z0-9]+", "_");
            screenshot(new File(out, String.format("%03d-%s.png", shot++, name.substring(0, Math.min(24, name.length())))));
        }
        portal.stop();
    }

    private Activity current() {
        return player != null ? player.get() : main.get();
    }

    /** Runs the main looper and background threads for about ms, following started activities. */
    private void run(long ms) throws Exception {
        for (long spent = 0; spent < ms; spent += 20L) {
            // Unlike a TV, which runs without pause, the app's time moves only here, in 20 ms
            // steps, so any wait runs at least one step and rounds up to the next 20 ms.
            Thread.sleep(20L);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20L));
            follow();
        }
    }

    private void follow() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            StringBuilder line = new StringBuilder("Started: ");
            line.append(intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction());
            if (intent.getData() != null) line.append(" data=").append(intent.getData());
            if (intent.getType() != null) line.append(" type=").append(intent.getType());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) line.append("\n    ").append(key).append(" = ").append(extras.get(key));
            }
            System.out.println(line);
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(InternalPlayerActivity.class.getName())) {
                main.pause();
                player = Robolectric.buildActivity(InternalPlayerActivity.class, intent).setup();
                main.stop();
            }
        }
        if (player != null && player.get().isFinishing()) {
            System.out.println("InternalPlayerActivity finished");
            player.pause();
            main.restart().start().resume();
            player.stop().destroy();
            player = null;
        }
    }

    private static int keyCode(String name) {
        String key = name.toUpperCase();
        if (key.equals("UP") || key.equals("DOWN") || key.equals("LEFT") || key.equals("RIGHT")) key = "DPAD_" + key;
        if (key.equals("ENTER")) key = "DPAD_CENTER";
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("Unknown key: " + name);
        return code;
    }

    private void screenshot(File file) throws Exception {
        View decor = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Where the canvas is cleared for a preview the video shows on a TV; here it shows black.
        Bitmap screen = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas black = new Canvas(screen);
        black.drawColor(Color.BLACK);
        black.drawBitmap(bitmap, 0f, 0f, null);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen: " + file);
    }
}
