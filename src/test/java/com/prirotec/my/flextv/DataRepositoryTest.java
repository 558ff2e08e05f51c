/*
 * Exercises DataRepository, XtreamSession and ImageLoader over HTTP against a StandInPortal opened
 * on port 0 for each test, with a session built from a real login. Repository loads finish
 * asynchronously and report through onDone, which sets a one-slot flag. waitForDone polls that
 * flag through TvDriver.waitFor and then resets it, so a test can await several loads in turn. The
 * tests cover typed catalog parsing, URL building, episode ordering, guide decoding, behaviour
 * after a failed request, and the image loader's single load, redraw count and one-minute retry
 * delay.
 */
package com.prirotec.my.flextv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInPortal;

/** The catalog, details, guide and pictures, against the stand-in portal. */
@RunWith(RobolectricTestRunner.class)
public class DataRepositoryTest {
    private StandInPortal portal;
    private DataRepository repository;
    /**
     * One-element array shared by onDone and waitForDone as the completion flag.
     */
    private final boolean[] done = new boolean[1];
    private final Runnable onDone = new Runnable() {
        @Override public void run() {
            done[0] = true;
        }
    };

    @Before
    public void setUp() throws Exception {
        portal = new StandInPortal(0);
        repository = new DataRepository(XtreamSession.fromLoginJson(portal.address(), "demo", "demo123",
                DataRepository.requestLogin(portal.address(), "demo", "demo123")));
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    private void waitForDone() throws Exception {
        TvDriver.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return done[0];
            }
        });
        // Without this reset, a second waitForDone in the same test would return at once, before
        // its own load had finished.
        done[0] = false;
    }

    @Test
    public void theCatalogArrivesTypedWithCategoryNames() throws Exception {
        repository.loadCatalog(onDone);
        waitForDone();
        assertEquals(2, repository.liveCategories.size());
        assertEquals("Sports", repository.liveCategories.get(1).name);
        assertEquals(5, repository.live.size());
        MediaItem channel = repository.live.get(0);
        assertEquals(MediaItem.TYPE_LIVE, channel.type);
        assertEquals("101", channel.id);
        assertEquals("News", channel.categoryName);
        assertEquals("worldnews.us", channel.epgChannelId);
        // Image paths from the catalog come back as absolute addresses on the portal.
        assertEquals(portal.address() + "/images/logo-101.png", channel.image);

        assertEquals(4, repository.movies.size());
        MediaItem movie = repository.movies.get(0);
        assertEquals(MediaItem.TYPE_MOVIE, movie.type);
        assertEquals("Harbor Run", movie.title);
        assertEquals("Action", movie.categoryName);
        assertEquals("7.8", movie.rating);
        assertEquals(1718000000L, movie.addedTimestamp);
        assertEquals("mp4", movie.containerExtension);

        MediaItem series = repository.series.get(1);
        assertEquals(MediaItem.TYPE_SERIES, series.type);
        assertEquals("302", series.id);
        assertEquals("Comedy", series.categoryName);
        assertEquals("2021", series.year);
        assertEquals(portal.address() + "/images/series-302-wide.png", series.backdrop);
        assertEquals(1718900000L, series.addedTimestamp);
        assertEquals("Four strangers, one lease.", series.plot);
    }

    @Test
    public void anHttpsServerIsNotTurnedIntoPlainHttpByTheServerInfo() throws Exception {
        // The server_info names a different host and port, an empty https_port and plain http; the
        // session must still keep the https scheme and port 8443 it was given.
        JSONObject login = new JSONObject().put("server_info", new JSONObject().put("url", "tv.example")
                .put("port", "8080").put("https_port", "").put("server_protocol", "http"));
        XtreamSession session = XtreamSession.fromLoginJson("https://tv.example:8443/", "demo", "demo123", login);
        assertEquals("https://tv.example:8443/player_api.php?username=demo&password=demo123", session.playerApiUrl(""));
        MediaItem channel = new MediaItem(MediaItem.TYPE_LIVE);
        channel.id = "101";
        // Live stream addresses follow base/live/username/password/id.ts.
        assertEquals("https://tv.example:8443/live/demo/demo123/101.ts", session.streamUrl(channel));
    }

    @Test
    public void detailsFillAMovieAndASeriesInfoBecomesSeasonsAndEpisodesInOrder() throws Exception {
        repository.loadCatalog(onDone);
        waitForDone();
        MediaItem movie = repository.movies.get(1);
        repository.loadDetails(movie, onDone);
        waitForDone();
        assertTrue(movie.detailsLoaded);
        assertEquals("2019", movie.year);
        assertEquals("Two pilots chase a stolen prototype across the desert.", movie.plot);
        assertEquals(portal.address() + "/images/movie-202-wide.png", movie.backdrop);

        // The stand-in sends this series' season 2 first and season 1's episodes backwards.
        MediaItem series = repository.series.get(1);
        repository.loadDetails(series, onDone);
        waitForDone();
        // The seasons come back sorted by season number, and the episodes by episode number:
        // season 1 lists 3111 then 3112, and season 2 starts with 3121.
        assertEquals(2, series.seasons.size());
        assertEquals(1, series.seasons.get(0).seasonNum);
        MediaItem.SeriesEpisode first = series.seasons.get(0).episodes.get(0);
        assertEquals("3111", first.id);
        assertEquals(1, first.episodeNum);
        assertEquals(1, first.seasonNum);
        assertEquals("00:24:00", first.duration);
        assertEquals("Boxes everywhere.", first.plot);
        assertEquals("3112", series.seasons.get(0).episodes.get(1).id);
        assertEquals("3121", series.seasons.get(1).episodes.get(0).id);
    }

    @Test
    public void aChannelsGuideIsDecodedIntoWhatIsOnNow() throws Exception {
        repository.loadCatalog(onDone);
        waitForDone();
        MediaItem channel = repository.live.get(0);
        repository.loadEpg(channel, onDone);
        // epgRequested is already set when loadEpg returns, before the guide arrives, and is
        // cleared once it has loaded.
        assertTrue(channel.epgRequested);
        waitForDone();
        assertTrue(channel.epgLoaded);
        assertFalse(channel.epgRequested);
        long now = System.currentTimeMillis() / 1000L;
        // The current programme is chosen by the clock: its start is at or before now, in seconds,
        // and its end is after it. The title therefore depends on when the test runs, and only the
        // set of three possible titles is asserted.
        assertTrue(channel.epgStartSeconds <= now && now < channel.epgEndSeconds);
        assertEquals(channel.epgPrograms.get(0).title, channel.epgTitle);
        assertTrue(channel.epgTitle.equals("Morning Briefing") || channel.epgTitle.equals("Market Watch")
                || channel.epgTitle.equals("Weather Desk"));
        // The current programme is first in the list, and its startMs is the start in seconds
        // times 1000.
        assertEquals(channel.epgStartSeconds * 1000L, channel.epgPrograms.get(0).startMs);
        assertEquals(8, channel.epgPrograms.size());
        assertEquals(19, channel.epgStart.length());
    }

    @Test
    public void guideTitlesSentAsPlainTextAreKeptAsSent() throws Exception {
        HttpServer guide = TvDriver.plainTextGuide();
        try {
            DataRepository plain = new DataRepository(XtreamSession.fromLoginJson(
                    "http://127.0.0.1:" + guide.getAddress().getPort(), "demo", "demo123", new JSONObject()));
            MediaItem channel = new MediaItem(MediaItem.TYPE_LIVE);
            channel.id = "101";
            plain.loadEpg(channel, onDone);
            waitForDone();
            assertEquals("Late News", channel.epgTitle);
        } finally {
            guide.stop(0);
        }
    }

    @Test
    public void aFailedRequestLeavesTheListsAsTheyWereWithoutAThrow() throws Exception {
        String address = portal.address();
        // With the portal stopped, every request fails; requestLogin answers null instead of
        // throwing.
        portal.stop();
        assertNull(DataRepository.requestLogin(address, "demo", "demo123"));
        repository.loadCatalog(onDone);
        // onDone still runs after a failure; otherwise this wait would never return.
        waitForDone();
        assertTrue(repository.live.isEmpty() && repository.movies.isEmpty() && repository.series.isEmpty());
        assertTrue(repository.liveCategories.isEmpty());

        MediaItem series = new MediaItem(MediaItem.TYPE_SERIES);
        series.id = "301";
        repository.loadDetails(series, onDone);
        waitForDone();
        assertFalse(series.detailsLoaded);
        // detailsRequested is cleared after the failure, so a later loadDetails can try again.
        assertFalse(series.detailsRequested);
        assertTrue(series.seasons.isEmpty());
    }

    @Test
    public void imagesLoadInTheBackgroundAndAFailedAddressIsNotRetriedAtOnce() throws Exception {
        final int[] redraws = new int[1];
        View view = new View(RuntimeEnvironment.getApplication()) {
            @Override public void invalidate() {
                redraws[0]++;
            }
        };
        final ImageLoader loader = new ImageLoader(view);
        final String poster = portal.address() + "/images/movie-201.png";
        // The first get starts the one background load and answers null; the polling gets that
        // follow also answer null while that load is running.
        assertNull(loader.get(poster));
        TvDriver.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return loader.get(poster) != null;
            }
        });
        Bitmap bitmap = loader.get(poster);
        assertEquals(200, bitmap.getWidth());
        // Exactly one redraw, so the repeated polling did not start extra loads.
        assertEquals(1, redraws[0]);

        // An address with no server yet fails; it is not tried again until a minute has passed.
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        // Opening and closing a ServerSocket on port 0 yields a free port with nothing listening,
        // so the first load of this address fails.
        probe.close();
        final String later = "http://127.0.0.1:" + port + "/images/logo-101.png";
        assertNull(loader.get(later));
        Thread.sleep(300L);
        // Idling the main looper runs the posted failure, which records when this address failed.
        shadowOf(Looper.getMainLooper()).idle();
        StandInPortal second = new StandInPortal(port);
        try {
            // The server is now up, but the address failed less than 60000 ms ago, so get answers
            // null without starting a load, and the same holds after another wait.
            assertNull(loader.get(later));
            Thread.sleep(300L);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(loader.get(later));
            // Moving the clock past the 60000 ms retry delay lets the next get start a fresh load,
            // which now succeeds.
            TvDriver.idle(61000L);
            TvDriver.waitFor(new Callable<Boolean>() {
                @Override public Boolean call() {
                    return loader.get(later) != null;
                }
            });
        } finally {
            second.stop();
        }
        // A failed load does not redraw, so only the two successful loads count.
        assertEquals(2, redraws[0]);
    }
}
