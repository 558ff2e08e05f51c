/*
 * Opens the Live page with remote keys and checks what the canvas draws and what intent ENTER on a
 * channel starts, including the category's channel list packed as JSON for the player. onNow
 * fetches guide titles straight from the portal and decodes them the way the screen shows them, so
 * the expected Now line matches whatever the portal sends. Two tests look at the preview
 * PlayerView behind the canvas: one reads a pixel of the drawn canvas, the other asks for a
 * preview again while the current one is being stopped.
 */
package com.prirotec.my.flextv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The Live page: categories, channels with what is on now, playing with the category's channels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class LivePageTest {
    private TvDriver tv;

    @After
    public void tearDown() {
        tv.stop();
    }

    /**
     * UP to the bar, three RIGHTs and ENTER reach the Live page from Home.
     */
    private void openLive() {
        tv.keys(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    @Test
    public void enterOnAChannelPlaysItWithTheCategorysChannelsInOrder() throws Exception {
        tv = new TvDriver().start().home();
        openLive();
        // RIGHT moves from the categories to their channels, and DOWN moves to the second channel,
        // 102.
        tv.keys(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN);
        // Waiting for the Now line makes sure the guide for 102 has loaded before ENTER, since the
        // intent carries its programmes.
        tv.waitForScreen("Now: " + onNow("102"));
        tv.keys(KeyEvent.KEYCODE_DPAD_CENTER);
        Intent intent = tv.started();
        assertEquals(tv.portal.address() + "/live/demo/demo123/102.ts", intent.getStringExtra("url"));
        assertEquals("City Report", intent.getStringExtra("title"));
        assertEquals(3, intent.getIntExtra("media_type", 0));
        assertEquals("102", intent.getStringExtra("item_id"));
        assertEquals("3:102", intent.getStringExtra("favorite_key"));
        // Every channel of the category travels in live_channels_json in the category's order,
        // each with its url, its category name as subtitle, its guide programmes and epgStartMs.
        JSONArray channels = new JSONArray(intent.getStringExtra("live_channels_json"));
        String[] ids = {"101", "102", "103"};
        assertEquals(ids.length, channels.length());
        for (int i = 0; i < ids.length; i++) assertEquals(ids[i], channels.getJSONObject(i).getString("id"));
        JSONObject city = channels.getJSONObject(1);
        assertEquals(tv.portal.address() + "/live/demo/demo123/102.ts", city.getString("url"));
        assertEquals("News", city.getString("subtitle"));
        assertTrue(city.getJSONArray("programs").length() > 1);
        // The epg_start_ms extra equals the epgStartMs of the playing channel in the list.
        assertEquals(city.getLong("epgStartMs"), intent.getLongExtra("epg_start_ms", 0L));
    }

    @Test
    public void theFocusedChannelShowsTheProgrammeOnNow() throws Exception {
        tv = new TvDriver().start().home();
        openLive();
        tv.waitForScreen("Now: " + onNow("101"));
        assertTrue(tv.screen().contains("World News 24"));
    }

    @Test
    public void theRememberedCategoryAndChannelAreFocusedOnOpening() throws Exception {
        // Category 11 and channel 112 are stored as the last ones seen, so the page opens with
        // focus on 112 and a single ENTER plays it.
        TvDriver.prefs().edit().putString("last_live_grid_category_id", "11")
                .putString("last_live_grid_channel_id", "112").commit();
        tv = new TvDriver().start().home();
        openLive();
        tv.keys(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("112", tv.started().getStringExtra("item_id"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theFocusedChannelPreviewsInTheHeroCardWhichClearsOnceItIsReady() throws Exception {
        tv = new TvDriver().start().home();
        openLive();
        final PlayerView preview = (PlayerView) tv.child(PlayerView.class);
        final View canvas = tv.canvasView();
        final Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        // A point in the hero card, centred across and 30% down, in the design space at half scale.
        final int x = Math.round((FlexTVModernView.FEATURE_X + FlexTVModernView.FEATURE_W * 0.5f) * 0.5f);
        final int y = Math.round((FlexTVModernView.FEATURE_Y + FlexTVModernView.FEATURE_H * 0.3f) * 0.5f);
        canvas.draw(new Canvas(bitmap));
        // Before the preview is ready, the card's area is drawn fully opaque, which hides the
        // PlayerView behind the canvas.
        assertEquals(255, Color.alpha(bitmap.getPixel(x, y)));
        // Each round redraws the canvas into a cleared bitmap until that point turns see-through,
        // letting the playing preview show.
        TvDriver.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                bitmap.eraseColor(Color.TRANSPARENT);
                canvas.draw(new Canvas(bitmap));
                return Color.alpha(bitmap.getPixel(x, y)) < 255;
            }
        });
        assertEquals(tv.portal.address() + "/live/demo/demo123/101.ts",
                preview.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void aPreviewAskedForAgainWhileItFadesOutStaysShown() throws Exception {
        tv = new TvDriver().start().home();
        openLive();
        final PlayerView preview = (PlayerView) tv.child(PlayerView.class);
        // Waits for the preview to be fully shown with a player before asking for it again.
        TvDriver.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return preview.getPlayer() != null && preview.getAlpha() == 1f;
            }
        });
        Player player = preview.getPlayer();
        String url = player.getCurrentMediaItem().localConfiguration.uri.toString();
        // stopPreview begins removing the preview; asking at once for the same url must leave the
        // same Player instance in place at full alpha 300 ms later.
        tv.activity.stopPreview();
        tv.activity.startPreviewStream(url, true);
        TvDriver.idle(300);
        assertSame(player, preview.getPlayer());
        assertEquals(1f, preview.getAlpha(), 0f);
    }

    /** The stand-in's programme on now, as its guide sends it. */
    private String onNow(String streamId) throws Exception {
        // Asks the portal's get_short_epg for one listing of the stream with the demo login; the
        // title comes back as base64 and is decoded here as UTF-8 to compare with the drawn text.
        JSONObject guide = new JSONObject(DataRepository.httpGet(tv.portal.address()
                + "/player_api.php?username=demo&password=demo123&action=get_short_epg&stream_id=" + streamId + "&limit=1"));
        String title = guide.getJSONArray("epg_listings").getJSONObject(0).getString("title");
        return new String(Base64.getDecoder().decode(title), StandardCharsets.UTF_8);
    }
}
