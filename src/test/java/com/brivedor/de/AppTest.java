package com.brivedor.de;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The app's tests run under Robolectric with the stand-in server on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Shared by every test in the class, and started only when no server is already listening.
        server = StandInServer.startUnlessRunning();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }
}
