package analytics;

import android.util.Log;

/**
 * Stand-in for an analytics service, which is not here: each event is written to the log.
 */
public class Tracker {
    public void track(String event, int value) {
        Log.i("Tracker", event + " " + value);
    }
}
