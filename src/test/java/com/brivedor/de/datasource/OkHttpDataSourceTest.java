package com.brivedor.de.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.net.Uri;

import com.brivedor.de.AppTest;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import org.junit.Test;

import okhttp3.OkHttpClient;

/** The data source's error paths and the StreamTitle rule. */
public class OkHttpDataSourceTest extends AppTest {
    private static final String FILES = "https://raw.githubusercontent.com/example-user/n/main/";

    private static DataSpec spec(String code) {
        return new DataSpec(Uri.parse(FILES + code + ".mp3"));
    }

    @Test
    public void anUnknownFileOrAnUnwantedContentTypeFailsToOpen() {
        HttpDataSource.InvalidResponseCodeException notFound = assertThrows(HttpDataSource.InvalidResponseCodeException.class,
                () -> new OkHttpDataSource(new OkHttpClient(), "test", null, null, null, null).open(spec("none")));
        assertEquals(404, notFound.responseCode);
        HttpDataSource.InvalidContentTypeException notText = assertThrows(HttpDataSource.InvalidContentTypeException.class,
                () -> new OkHttpDataSource(new OkHttpClient(), "test", type -> type.startsWith("text/"), null, null, null).open(spec("cairo")));
        assertEquals("audio/mpeg", notText.contentType);
    }

    @Test
    public void aStreamTitleWithoutASeparatorIsAllTitle() {
        TrackInfo both = new TrackInfo("Fairuz - Kifak Inta");
        assertEquals("Fairuz", both.getArtist());
        assertEquals("Kifak Inta", both.getTitle());
        TrackInfo titleOnly = new TrackInfo("News at noon");
        assertEquals("", titleOnly.getArtist());
        assertEquals("News at noon", titleOnly.getTitle());
    }
}
