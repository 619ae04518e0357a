/*
 * Drives the player page of a launched MainActivity with real view clicks and checks the shared
 * ExoPlayer that MediaPlayerManager holds. launch() starts the app and adds a listener that counts
 * each change to STATE_ENDED, so a test can wait for the clip to end once or twice. click() idles
 * 50 ms after each click so its effects land before the next assertion.
 */
package com.brivedor.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivedor.de.player.MediaPlayerManager;
import com.brivedor.de.radio.PlayerFragment;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;

/** The player page: the bundled clip, its end in both repeat modes, seek, timer, fullscreen, lyrics. */
public class PlayerPageTest extends AppTest {
    private MainActivity main;
    private SimpleExoPlayer player;
    /**
     * Counts the player's ends since launch(). JUnit builds a new instance for each test, so the
     * count starts at 0 every time.
     */
    private int ends;

    @Before
    public void launch() {
        main = new AppHost().launch();
        player = MediaPlayerManager.getInstance().getPlayer();
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) ends++;
            }
        });
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        AppHost.idle(50);
    }

    private int visibility(int id) {
        return main.findViewById(id).getVisibility();
    }

    @Test
    public void playLoadsTheBundledClipAndPlayOnceRewindsToThePlaceholderAtTheEnd() {
        SeekBar seekBar = main.findViewById(R.id.seekbar2);
        // Calls the listener as if the user dragged to 1500 while nothing is loaded. The bar is
        // expected to stay at 0.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        assertEquals(0, seekBar.getProgress());

        click(R.id.playit1);
        assertTrue(player.getCurrentMediaItem().playbackProperties.uri.toString().startsWith("rawresource:"));
        assertSame(player, ((PlayerView) main.findViewById(R.id.SimVid1)).getPlayer());

        TextView timer = main.findViewById(R.id.textTimer1);
        // The timer reads position / duration, so "00:01 / 00:02" is one second into a clip of
        // about two. By then the bar's max must equal the player's duration.
        AppHost.waitFor(() -> timer.getText().toString().equals("00:01 / 00:02") && seekBar.getMax() == player.getDuration());
        AppHost.waitFor(() -> ends == 1);
        // In play-once mode the end is expected to rewind to 0 and pause, show vd2 and hide
        // myadw1.
        assertEquals("00:00 / 00:02", timer.getText());
        assertFalse(player.getPlayWhenReady());
        assertEquals(0, player.getCurrentPosition());
        assertEquals(View.VISIBLE, visibility(R.id.vd2));
        assertEquals(View.INVISIBLE, visibility(R.id.myadw1));

        click(R.id.vidplay1);
        assertEquals(View.VISIBLE, visibility(R.id.vd1));
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void thePagesTimerStopsWithItsView() {
        click(R.id.playit1);
        TextView timer = main.findViewById(R.id.textTimer1);
        AppHost.waitFor(() -> timer.getText().toString().equals("00:00 / 00:02"));
        main.getSupportFragmentManager().beginTransaction().remove(PlayerFragment.getInstance()).commitNow();
        AppHost.waitFor(() -> player.getCurrentPosition() >= 1000);
        // Playback is past one second, plus 510 ms more. A timer that was still updating would no
        // longer read 00:00.
        AppHost.idle(510);
        assertEquals("00:00 / 00:02", timer.getText().toString());
    }

    @Test
    public void repeatOnePlaysTheClipAgain() {
        // One click on btn_random2 is expected to set repeat-one before play. In that mode ends
        // reaches 2 and playback is still on afterwards, unlike play-once.
        click(R.id.btn_random2);
        assertTrue(((TextView) main.findViewById(R.id.messageText)).getText().toString().contains("إعادة"));
        click(R.id.playit1);
        AppHost.waitFor(() -> ends == 2);
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void theVideoButtonShowsTheControlsAndFullscreenAsksForARating() {
        click(R.id.vidplay1);
        assertEquals(View.VISIBLE, visibility(R.id.controls));
        // Fullscreen is expected to show a rating message and fill TextMusic1 with the song's
        // words.
        click(R.id.fullscreen);
        assertTrue(((TextView) main.findViewById(R.id.messageText)).getText().toString().contains("تقييم"));
        assertTrue(((TextView) main.findViewById(R.id.TextMusic1)).getText().toString().contains("The words of the song"));
    }
}
