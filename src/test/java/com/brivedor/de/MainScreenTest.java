package com.brivedor.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brivedor.de.player.MediaPlayerManager;
import com.brivedor.de.radio.PlayerFragment;
import com.brivedor.de.radio.RadioFragment;
import com.brivedor.de.radio.RadioFragment2;
import com.google.android.exoplayer2.Player;
import com.google.android.gms.ads.AdView;

import org.junit.Test;

/** The main screen: its pages, the service, messages, the controls bar and the ad banners. */
public class MainScreenTest extends AppTest {

    @Test
    public void theSplashLeadsToThreePagesWithTheServiceBound() {
        MainActivity main = new AppHost().launch();
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        // All three pages are added at once because of the offscreen limit of 2.
        assertTrue(PlayerFragment.getInstance().isAdded());
        assertTrue(RadioFragment.getInstance().isAdded());
        assertTrue(RadioFragment2.getInstance().isAdded());
        // True only once the binder has been delivered to the connection.
        assertTrue(MediaPlayerManager.getInstance().isReady());
        assertTrue(main.isNetworkAvailable());
    }

    @Test
    public void aMessageShowsForAWhileAndTheControlsBarPausesAndResumes() {
        MainActivity main = new AppHost().launch();
        main.showMessage("Hello", Color.WHITE, Color.BLUE);
        TextView message = main.findViewById(R.id.messageText);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("Hello", message.getText().toString());
        // 3500 ms passes the 3000 ms hide delay.
        AppHost.idle(3500);
        assertEquals(View.GONE, message.getVisibility());

        assertEquals(View.GONE, main.findViewById(R.id.controls).getVisibility());
        MediaPlayerManager.getInstance().setMode(1);
        MainActivity.getPlaybackController().playUrl("https://raw.githubusercontent.com/example-user/n/main/alex.mp3", 1);
        // Waits until ready so the pause and resume below act on a loaded player.
        AppHost.waitFor(() -> MediaPlayerManager.getInstance().getPlayer().getPlaybackState() == Player.STATE_READY);
        main.showControls();
        assertEquals(View.VISIBLE, main.findViewById(R.id.controls).getVisibility());
        int clicks = new SleepTimer(main).getClickCount();
        main.findViewById(R.id.controlButton).performClick();
        // While playing, the controls button pauses; the second tap resumes.
        assertFalse(MediaPlayerManager.getInstance().getPlayer().getPlayWhenReady());
        main.findViewById(R.id.controlButton).performClick();
        assertTrue(MediaPlayerManager.getInstance().getPlayer().getPlayWhenReady());
        main.findViewById(R.id.btn_random).performClick();
        // btn_random leaves the click count unchanged.
        assertEquals(clicks, new SleepTimer(main).getClickCount());
        main.findViewById(R.id.btn_forward).performClick();
        // The button and the station it starts each count once.
        assertEquals(clicks + 2, new SleepTimer(main).getClickCount());
    }

    @Test
    public void theStoredAdNetworkPicksWhereTheBannerShows() {
        AppHost host = new AppHost();
        MainActivity main = host.launch();
        // MO is the value when nothing is stored.
        assertEquals("MO", main.getAdNetwork());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView1).getVisibility());

        // The running activity does not reread this; only the next launch does.
        new SleepTimer(host.app).setAds("LO");
        // A new host and launch, so the new activity reads LO at start.
        main = new AppHost().launch();
        assertEquals(View.GONE, main.findViewById(R.id.adView1).getVisibility());
        // LO puts the banner into adIron1 instead of showing adView1.
        assertTrue(((LinearLayout) main.findViewById(R.id.adIron1)).getChildAt(0) instanceof AdView);
    }
}
