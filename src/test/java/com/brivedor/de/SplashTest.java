/*
 * Launches the app from SplashActivity under different stored-list, network and server conditions.
 * It checks which list MainActivity shows and how often it is started. firstStation() idles so the
 * list can lay out, then reads row 0's title; if row 0 is not laid out, findViewByPosition gives
 * null and this throws. SleepTimer reads and writes the stored JSON and the ended flag.
 */
package com.brivedor.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** The splash: the served list, the stored copy offline, the bundled list, the ended flag, one MainActivity. */
public class SplashTest extends AppTest {

    private static String firstStation(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.rvSong1);
        AppHost.idle(100);
        return ((TextView) list.getLayoutManager().findViewByPosition(0).findViewById(R.id.titleSong1)).getText().toString();
    }

    @Test
    public void theServedListIsStoredAndMainActivityOpens() {
        AppHost host = new AppHost();
        MainActivity main = host.launch();
        // The served list is expected to be stored and shown, and the splash to finish.
        assertTrue(new SleepTimer(main).getJson().contains("Alexandria Live"));
        assertEquals("Alexandria Live", firstStation(main));
        assertTrue(host.splash.get().isFinishing());
    }

    @Test
    public void offlineTheStoredCopyIsUsed() {
        AppHost host = new AppHost();
        new SleepTimer(host.app).setJson("[{\"H_index\": 5, \"H_name\": \"Stored Station\", \"H_url\": \"cairo\"}]");
        // A null active network makes the app look offline, so the stored JSON must supply the
        // rows.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("Stored Station", firstStation(host.launch()));
    }

    @Test
    public void offlineWithNothingStoredTheRetriedRequestStoresTheListButOpensNoSecondMainActivity() {
        AppHost host = new AppHost();
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity main = host.launch();
        AppHost.waitFor(() -> new SleepTimer(main).getJson().contains("Alexandria Live"));
        AppHost.idle(100);
        // Null means the splash queued no further activity start, even though the retried fetch
        // stored the list.
        assertNull(shadowOf(host.splash.get()).getNextStartedActivity());
    }

    @Test
    public void aFetchThatEndsAfterTheFallbackOpensNoSecondMainActivity() {
        List<Runnable> fetches = new ArrayList<>();
        // Collecting the AsyncTask runnables holds the fetch back until after 9 s of idling, by
        // which time the splash has started an activity without it.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppHost.idle(9000);
        assertNotNull(shadowOf(splash).getNextStartedActivity());
        fetches.forEach(Runnable::run);
        AppHost.idle(100);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void withNothingStoredAndNoServerTheBundledListIsUsed() throws Exception {
        // With the server down and nothing stored, the three bundled stations are shown. The
        // finally block restarts the server even if an assertion fails.
        stopServer();
        try {
            MainActivity main = new AppHost().launch();
            assertEquals("Cairo Classics", firstStation(main));
            assertEquals(3, ((RecyclerView) main.findViewById(R.id.rvSong1)).getAdapter().getItemCount());
        } finally {
            startServer();
        }
    }

    @Test
    public void theEndedFlagShowsTheLoopingVideoInsteadOfTheSplash() {
        AppHost host = new AppHost();
        // With the ended flag set, SimVid2 plays in place of myshab1 and no activity starts, even
        // after 10 s.
        new SleepTimer(host.app).setMyEnd(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        PlayerView video = splash.findViewById(R.id.SimVid2);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.myshab1).getVisibility());
        assertTrue(video.getPlayer().getPlayWhenReady());
        AppHost.idle(10000);
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }
}
