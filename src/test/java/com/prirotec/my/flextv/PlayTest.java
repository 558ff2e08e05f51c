/*
 * Plays movies, episodes and live channels from Home and checks the extras of the intent each
 * ENTER starts: stream url, progress key, resume position, media type, favourite key and the JSON
 * lists of episodes or channels. Saved progress is written beforehand into the flextv_resume
 * preferences under keys such as movie:201 or series:301:3021. Some tests open the real
 * InternalPlayerActivity with tv.play to seek and close it, so the progress it saves feeds the
 * next screen. The last two tests check the player's guide against a separate plain-text server
 * and the Home preview window.
 */
package com.prirotec.my.flextv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Home, Movies and Series: playing movies, episodes and channels, and previews. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class PlayTest {
    private TvDriver tv;

    @After
    public void tearDown() {
        tv.stop();
    }

    /**
     * Stores the position, the last-update time and completed=false under the key, the three
     * entries the app reads, so the item counts as part-watched.
     */
    private static void saveProgress(String key, long position, long updated) {
        TvDriver.resumePrefs().edit().putLong(key + ":position", position).putLong(key + ":updated", updated)
                .putBoolean(key + ":completed", false).commit();
    }

    @Test
    public void enterOnAMoviePlaysItsStreamFromTheSavedPosition() throws Exception {
        // Movie 201 is saved two minutes in, and that position must come back as
        // resume_position_ms.
        saveProgress("movie:201", 120000L, 1000L);
        tv = new TvDriver().start().home();
        // Top picks by rating: Quiet Orchard 8.4, then Harbor Run 7.8.
        tv.keys(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent intent = tv.started();
        assertEquals(InternalPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(tv.portal.address() + "/movie/demo/demo123/201.mp4", intent.getStringExtra("url"));
        assertEquals("Harbor Run", intent.getStringExtra("title"));
        assertEquals("movie:201", intent.getStringExtra("progress_key"));
        assertEquals(120000L, intent.getLongExtra("resume_position_ms", 0L));
        // Media type 1 is a movie, matching the leading 1 in favorite_key 1:201.
        assertEquals(1, intent.getIntExtra("media_type", 0));
        assertEquals("1:201", intent.getStringExtra("favorite_key"));
        assertEquals("Action", intent.getStringExtra("subtitle"));
    }

    @Test
    public void aMovieLeftPartWayIsInContinueWatchingLastUpdatedFirst() throws Exception {
        // Movie 204 is part-watched with update time 1000; 201, watched below, gets its progress
        // from the player and must come first.
        saveProgress("movie:204", 50000L, 1000L);
        tv = new TvDriver().start().home();
        tv.keys(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        // tv.play opens the started player as the system would and waits until its stream is
        // ready, so that seeking works.
        tv.play();
        // Fast-forward seeks 30 s; BACK hides the OSD, then closes the player.
        tv.keys(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
        // UP, RIGHT and ENTER open the bar's second page, which also shows Continue Watching.
        tv.keys(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(tv.screen().contains("Continue Watching"));
        tv.keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent intent = tv.started();
        assertEquals("201", intent.getStringExtra("item_id"));
        // At least the 30 s of the one fast-forward, saved when BACK closed the player.
        assertTrue(intent.getLongExtra("resume_position_ms", 0L) >= 30000L);
        tv.keys(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("204", tv.started().getStringExtra("item_id"));
    }

    @Test
    public void enterOnASeriesHandsAllEpisodesInOrderFromTheOneInProgress() throws Exception {
        // Episode 3021 of series 301 is one minute in; series:id:episode is the progress key
        // format.
        saveProgress("series:301:3021", 60000L, 1000L);
        tv = new TvDriver().start().home();
        // DOWN and ENTER open series 301 from the shelf below the top picks.
        tv.keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent intent = tv.started();
        assertEquals(tv.portal.address() + "/series/demo/demo123/3021.mp4", intent.getStringExtra("url"));
        assertEquals("series:301:3021", intent.getStringExtra("progress_key"));
        assertEquals(60000L, intent.getLongExtra("resume_position_ms", 0L));
        assertEquals(2, intent.getIntExtra("media_type", 0));
        assertEquals("2:301", intent.getStringExtra("favorite_key"));
        assertEquals("S2 E1", intent.getStringExtra("subtitle"));
        // All four episodes of both seasons arrive in order even though playback starts at 3021,
        // the third; each carries its own progress key and length in ms.
        JSONArray episodes = new JSONArray(intent.getStringExtra("episodes_json"));
        String[] ids = {"3011", "3012", "3021", "3022"};
        assertEquals(ids.length, episodes.length());
        for (int i = 0; i < ids.length; i++) assertEquals(ids[i], episodes.getJSONObject(i).getString("id"));
        assertEquals("series:301:3011", episodes.getJSONObject(0).getString("progressKey"));
        // 44 minutes is 2640000 ms.
        assertEquals(44 * 60000L, episodes.getJSONObject(0).getLong("durationMs"));
    }

    @Test
    public void anEpisodeThatEndsIsSavedAsCompletedAndTheNextOnePlays() throws Exception {
        tv = new TvDriver().start().home();
        tv.keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        final Player player = tv.play();
        // Each fast-forward seeks 30 s; the fourth reaches the end of the two-minute clip.
        tv.keys(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        // Reaching the end makes the player move on to the next episode, 3012, so the loop waits
        // for its media item to change.
        TvDriver.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return player.getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/3012.mp4");
            }
        });
        // The finished episode is stored as completed under its progress key with the :completed
        // suffix.
        assertTrue(TvDriver.resumePrefs().getBoolean("series:301:3011:completed", false));
    }

    @Test
    public void aSeriesWithNoneInProgressStartsAtTheFirstNotCompleted() throws Exception {
        // With 3111 marked completed and nothing in progress, series 302 must start at 3112.
        TvDriver.resumePrefs().edit().putBoolean("series:302:3111:completed", true).commit();
        tv = new TvDriver().start().home();
        // Series 302 is the second card of the series shelf.
        tv.keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("series:302:3112", tv.started().getStringExtra("progress_key"));
    }

    @Test
    public void aRecentlyWatchedChannelPlaysWithItsCategorysChannels() throws Exception {
        // Two live ids are stored as watched; 111, the later one in the list, is the first card of
        // the shelf two rows down.
        TvDriver.prefs().edit().putString("watched_live_ids", "101,111").commit();
        tv = new TvDriver().start().home();
        tv.keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent intent = tv.started();
        assertEquals(tv.portal.address() + "/live/demo/demo123/111.ts", intent.getStringExtra("url"));
        assertEquals(3, intent.getIntExtra("media_type", 0));
        JSONArray channels = new JSONArray(intent.getStringExtra("live_channels_json"));
        // Only the two channels of 111's category are passed, not every watched channel, which is
        // why 101 is absent.
        assertEquals(2, channels.length());
        assertEquals("111", channels.getJSONObject(0).getString("id"));
        assertEquals("112", channels.getJSONObject(1).getString("id"));
    }

    @Test
    public void thePlayersGuideShowsTitlesSentAsPlainTextAsSent() throws Exception {
        tv = new TvDriver();
        // A local HTTP server on a free port serves the guide with its title as plain text, to
        // check that the player shows the title unchanged.
        HttpServer guide = TvDriver.plainTextGuide();
        try {
            String url = "http://127.0.0.1:" + guide.getAddress().getPort() + "/live/demo/demo123/101.ts";
            JSONArray channels = new JSONArray().put(new JSONObject().put("id", "101").put("title", "World News 24").put("url", url));
            // The player is built directly from a live intent that points at that server, without
            // MainActivity; from here tv.keys goes to the player.
            tv.player = Robolectric.buildActivity(InternalPlayerActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), InternalPlayerActivity.class).putExtra("url", url)
                            .putExtra("media_type", 3).putExtra("live_channels_json", channels.toString())).setup();
            // ENTER on the Guide icon opens the guide, which fetches the channel's programmes.
            tv.keys(KeyEvent.KEYCODE_DPAD_CENTER);
            TvDriver.waitFor(new Callable<Boolean>() {
                @Override public Boolean call() {
                    // Waits until the guide has been fetched and the loading line is gone.
                    return !tv.playerScreen().contains("Loading guide");
                }
            });
            assertTrue(tv.playerScreen().contains("Late News"));
        } finally {
            // The server is stopped in finally so its port is freed even when an assertion fails.
            guide.stop(0);
        }
    }

    @Test
    public void aRestedFocusPlaysThePreviewInItsCardAndMovingOnStopsIt() throws Exception {
        tv = new TvDriver().start().home();
        final PlayerView preview = (PlayerView) tv.child(PlayerView.class);
        // Focus resting on Home's first card, 203, starts its preview once the looper has run.
        TvDriver.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return preview.getPlayer() != null;
            }
        });
        assertEquals(tv.portal.address() + "/movie/demo/demo123/203.mp4",
                preview.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        // The Home shelf's feature card at half scale on a 960x540 screen.
        FrameLayout.LayoutParams window = (FrameLayout.LayoutParams) preview.getLayoutParams();
        assertEquals(Math.round(FlexTVModernView.FEATURE_W * 0.5f), window.width);
        assertEquals(Math.round(FlexTVModernView.FEATURE_Y * 0.5f), window.topMargin);

        // Moving to the next card drops the player within 300 ms; after one more second, the
        // preview of 201 has started.
        tv.keys(KeyEvent.KEYCODE_DPAD_RIGHT);
        TvDriver.idle(300);
        assertNull(preview.getPlayer());
        TvDriver.idle(1000);
        assertNotNull(preview.getPlayer());
        assertEquals(tv.portal.address() + "/movie/demo/demo123/201.mp4",
                preview.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
    }
}
