/*
 * Holds one catalog entry, which is a movie, series or live channel chosen by type. It carries
 * display text, image URLs, guide data and optional series seasons with episodes. All fields are
 * public and mutable, and strings start empty rather than null.
 */
package com.prirotec.my.flextv;

import java.util.ArrayList;
import java.util.List;

public class MediaItem {
    /**
     * type takes one of these values, set through the constructor.
     */
    public static final int TYPE_MOVIE = 1, TYPE_SERIES = 2, TYPE_LIVE = 3;
    public int type;
    public String id = "";
    public String title = "";
    public String plot = "";
    public String image = "";
    public String backdrop = "";
    public String categoryId = "";
    public String categoryName = "";
    public String year = "";
    public String rating = "";
    public String epgChannelId = "";
    public String epgTitle = "";
    public String epgDescription = "";
    public String epgStart = "";
    public String epgEnd = "";
    /**
     * The channel's own guide window is held in seconds, while EpgProgram times are in
     * milliseconds.
     */
    public long epgStartSeconds = 0L;
    public long epgEndSeconds = 0L;
    /**
     * Requested and loaded flag pairs start false and are never set within this class.
     */
    public boolean epgRequested = false;
    public boolean epgLoaded = false;
    public String tmdbTitle = "";
    public String tmdbBackdrop = "";
    public String tmdbPoster = "";
    public String tmdbClearLogo = "";
    public boolean tmdbRequested = false;
    public boolean tmdbLoaded = false;
    public boolean clearLogoRequested = false;
    public String containerExtension = "mp4";
    public long addedTimestamp = 0L;
    public boolean detailsRequested = false;
    public boolean detailsLoaded = false;
    /**
     * Final lists are created empty with the item and are filled in place rather than replaced.
     */
    public final List<SeriesSeason> seasons = new ArrayList<SeriesSeason>();
    public final List<EpgProgram> epgPrograms = new ArrayList<EpgProgram>();

    public static class EpgProgram {
        public String title = "";
        public String description = "";
        public long startMs = 0L;
        public long endMs = 0L;
    }

    public MediaItem(int type) { this.type = type; }

    public static class SeriesSeason {
        public int seasonNum = 0;
        public String name = "";
        public final List<SeriesEpisode> episodes = new ArrayList<SeriesEpisode>();
    }

    /**
     * An episode repeats its season number and container extension, defaulting to mp4, so it can
     * be handled apart from its season.
     */
    public static class SeriesEpisode {
        public String id = "";
        public String title = "";
        public String plot = "";
        public String image = "";
        public String duration = "";
        public int episodeNum = 0;
        public int seasonNum = 0;
        public String containerExtension = "mp4";
    }
}
