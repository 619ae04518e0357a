package com.brivedor.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.widget.TextView;

import com.brivedor.de.player.MediaPlayerManager;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The live radio page: the ICY stream from the stand-in, its titles, pause and offline. */
public class LiveRadioTest extends AppTest {
    private MainActivity main;
    private SimpleExoPlayer player;
    private TextView nowPlaying;

    @Before
    public void launch() {
        main = new AppHost().launch();
        // Read after launch, once the service is bound.
        player = MediaPlayerManager.getInstance().getPlayer();
        nowPlaying = main.findViewById(R.id.now_playing);
    }

    @Test
    public void playShowsTheStreamsTitlesInTurnAndPauseStops() {
        main.findViewById(R.id.btn_play_pause).performClick();
        assertEquals("http://stream.zeno.fm/tw6mt3k414zuv", player.getCurrentMediaItem().playbackProperties.uri.toString());
        // The titles are awaited in the order the stream sends them, so both must appear.
        AppHost.waitFor(() -> nowPlaying.getText().toString().equals("Om Kalthoum Enta Omri"));
        AppHost.waitFor(() -> nowPlaying.getText().toString().equals("Fairuz Kifak Inta"));
        AppHost.waitFor(() -> player.getPlaybackState() == Player.STATE_READY);

        main.findViewById(R.id.btn_play_pause).performClick();
        // On this page pause stops playback: the player goes idle instead of keeping its buffer.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }

    @Test
    public void aStreamWithoutMetadataPlaysWithoutATitle() {
        // Mode 2 routes updates to the live radio page before the url plays.
        MediaPlayerManager.getInstance().setMode(2);
        MainActivity.getPlaybackController().playUrl("https://raw.githubusercontent.com/example-user/n/main/nile.mp3", 2);
        AppHost.waitFor(() -> player.getPlaybackState() == Player.STATE_ENDED);
        // Without icy-metaint no title reaches the page, which keeps showing the app name.
        assertEquals(main.getString(R.string.app_name), nowPlaying.getText().toString());
    }

    @Test
    public void offlineShowsTheToastAndPlaysNothing() {
        // With no active network, isNetworkAvailable() is false.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        main.findViewById(R.id.btn_play_pause).performClick();
        assertEquals("لا يوجد اتصال بالانترنت حاول وقت لاحق..", ShadowToast.getTextOfLatestToast());
        // Nothing was loaded, so the offline check ran before any media was set.
        assertNull(player.getCurrentMediaItem());
    }
}
