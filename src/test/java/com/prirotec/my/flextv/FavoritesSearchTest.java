/*
 * Drives the Favorites and Search pages with remote keys through TvDriver against the local
 * portal, then reads the intents the app starts to learn which item each ENTER played. Favourites
 * are seeded as type:id pairs in the flextv preferences before start, and a pause and resume makes
 * the page read them again.
 */
package com.prirotec.my.flextv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Favorites and Search pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class FavoritesSearchTest {
    private TvDriver tv;

    @After
    public void tearDown() {
        tv.stop();
    }

    @Test
    public void favoritesOfEachTypeStandOnTheirShelvesNewestFirst() throws Exception {
        // Keys are type:id, where 1, 2 and 3 match the media_type the player gets for movies,
        // series and live channels; the two movies, 202 then 204, let the test show that a later
        // entry is shown first.
        TvDriver.prefs().edit().putString("favorite_keys", "1:202,3:102,1:204,2:302").commit();
        tv = new TvDriver().start().home();
        // UP to the bar, four RIGHTs and ENTER open the Favorites page.
        tv.keys(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        tv.keys(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("102", tv.started().getStringExtra("item_id"));
        tv.keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        // 204 is shown before 202 although it is stored after it, so later stored keys count as
        // newer.
        assertEquals("204", tv.started().getStringExtra("item_id"));
        tv.keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        // The series shelf is checked by its favorite_key, 2:302, rather than by item id.
        assertEquals("2:302", tv.started().getStringExtra("favorite_key"));

        // The player changed the favourites; back on the page they show.
        TvDriver.prefs().edit().putString("favorite_keys", "1:201").commit();
        // Pausing and resuming makes the page reload the favourites, so the replaced list of one
        // movie shows without a restart.
        tv.controller.pause().resume();
        tv.keys(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("201", tv.started().getStringExtra("item_id"));
    }

    @Test
    public void aTypedQueryFindsChannelsMoviesAndSeriesAndEnterPlaysAResult() throws Exception {
        tv = new TvDriver().start().home();
        tv.keys(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(tv.screen().contains("No live channels found."));
        tv.type("AR");
        String screen = tv.screen();
        assertTrue(screen.contains("AR"));
        assertTrue(!screen.contains("No live channels found.") && !screen.contains("No movies found.")
                && !screen.contains("No series found."));
        tv.keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(tv.portal.address() + "/live/demo/demo123/111.ts", tv.started().getStringExtra("url"));
        tv.keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("203", tv.started().getStringExtra("item_id"));
        tv.keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("2:302", tv.started().getStringExtra("favorite_key"));

        tv.keys(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL);
        assertTrue(tv.screen().contains("No series found."));
    }
}
