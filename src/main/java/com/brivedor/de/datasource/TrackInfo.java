package com.brivedor.de.datasource;

/**
 * Artist and title of a stream's "Artist - Title" StreamTitle. A title without " - " is all title,
 * with an empty artist.
 */
public class TrackInfo {
    private final String artist;
    private final String title;

    TrackInfo(String streamTitle) {
        // Splits at the first " - ": "A - B - C" gives artist "A" and title "B - C".
        int separator = streamTitle.indexOf(" - ");
        artist = separator < 0 ? "" : streamTitle.substring(0, separator);
        title = separator < 0 ? streamTitle : streamTitle.substring(separator + 3);
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }
}
