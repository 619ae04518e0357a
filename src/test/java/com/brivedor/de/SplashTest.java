package com.brivedor.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.startUnlessRunning();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void servedListIsStoredAndMainActivityOpens() {
        AppHost host = new AppHost();
        MainActivity main = host.launch();
        assertTrue(new SleepTimer(main).getJson().contains("Alexandria Live"));
        RecyclerView list = main.findViewById(R.id.rvSong1);
        AppHost.idle(500);
        assertEquals(4, list.getAdapter().getItemCount());
        PlayerView video = host.splash.get().findViewById(R.id.SimVid2);
        assertEquals(View.GONE, video.getVisibility());
    }
}
