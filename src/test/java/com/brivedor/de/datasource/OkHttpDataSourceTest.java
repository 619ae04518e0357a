/*
 * Tests OkHttpDataSource, TrackInfo and BufferedInput directly, without a player. spec() builds a
 * DataSpec for a named file, and each data source gets a new OkHttpClient.
 */
package com.brivedor.de.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.brivedor.de.AppTest;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InterruptedIOException;

import okhttp3.OkHttpClient;

/** The data source's error paths, the StreamTitle rule and the buffered reads under it. */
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
        // A StreamTitle is split at the dash into artist and title, without the spaces around it.
        // With no dash, the artist is empty and the whole text is the title.
        TrackInfo both = new TrackInfo("Fairuz - Kifak Inta");
        assertEquals("Fairuz", both.getArtist());
        assertEquals("Kifak Inta", both.getTitle());
        TrackInfo titleOnly = new TrackInfo("News at noon");
        assertEquals("", titleOnly.getArtist());
        assertEquals("News at noon", titleOnly.getTitle());
    }

    @Test
    public void bytesThatTryReadFullyBufferedAreReadBackWholeAndInOrder() throws Exception {
        BufferedInput input = new BufferedInput(new ByteArrayInputStream(new byte[] {0, (byte) 0xFF, (byte) 0x80, 5}));
        // With false, tryReadFully is expected to fill its buffer without consuming, so read()
        // still returns all four bytes from the start. 0xFF and 0x80 come back as 255 and 128, and
        // -1 marks the end.
        assertTrue(input.tryReadFully(new byte[3], 0, 3, false));
        assertEquals(0, input.read());
        assertEquals(0xFF, input.read());
        assertEquals(0x80, input.read());
        assertEquals(5, input.read());
        assertEquals(-1, input.read());
    }

    @Test
    public void anInterruptedReadThrowsAndKeepsTheInterrupt() {
        BufferedInput input = new BufferedInput(new ByteArrayInputStream(new byte[] {7, 8}));
        try {
            // With the interrupt flag set, both read forms must throw and leave it set.
            // Thread.interrupted() reports the flag and clears it, so it is set again before the
            // second read.
            Thread.currentThread().interrupt();
            assertThrows(InterruptedIOException.class, input::read);
            assertTrue(Thread.interrupted());
            Thread.currentThread().interrupt();
            assertThrows(InterruptedIOException.class, () -> input.read(new byte[2], 0, 2));
            assertTrue(Thread.interrupted());
        } finally {
            // Clears the flag even after a failure, so the interrupt does not reach later tests on
            // this thread.
            Thread.interrupted();
        }
    }
}
