/*
 * Wraps one private preferences file named "mymusic" that holds flags, a cached JSON string, a
 * click count and sleep-timer state. Each setter writes one or more keys through a single shared
 * editor and applies them asynchronously. Each getter reads with a default, so keys never written
 * read as false, 0, an empty string or "MO".
 */
package com.brivedor.de;

import android.content.Context;
import android.content.SharedPreferences;

public class SleepTimer {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    public SleepTimer(Context c) {
        prefs = c.getSharedPreferences("mymusic", Context.MODE_PRIVATE);
        // One editor is created here and reused by every setter, and each apply() commits whatever
        // it has pending.
        editor = prefs.edit();
    }


    public void setMyEnd(Boolean b) {
        editor.putBoolean("isMyEnd", b);
        editor.apply();
    }

    public void setOneAds(Boolean b) {
        editor.putBoolean("isOneAds", b);
        editor.apply();
    }

    public void setOneTime(Boolean b) {
        editor.putBoolean("isOneTime", b);
        editor.apply();
    }

    public void setAds(String ads) {
        editor.putString("my_Ads", ads);
        editor.apply();
    }

    public String getAds() {
        try {
            return prefs.getString("my_Ads", "MO");
        } catch (Exception _x) {
            return null;
        }
    }

    /**
     * Writes the three timer keys in one apply. sleepTime is later compared against
     * System.currentTimeMillis in clearExpiredTimer.
     */
    public void setTimer(Boolean on, long sleepTime, int sleepTimeId) {
        editor.putBoolean("isTimerOn", on);
        editor.putLong("sleepTime", sleepTime);
        editor.putInt("sleepTimeID", sleepTimeId);
        editor.apply();
    }

    public void setJson(String json) {
        editor.putString("my_json", json);
        editor.apply();
    }

    public String getJson() {
        try {
            return prefs.getString("my_json", "");
        } catch (Exception _x) {
            return null;
        }
    }

    public void setClickCount(int c) {
        editor.putInt("Clicked", c);
        editor.apply();
    }

    public int getClickCount() {
        return prefs.getInt("Clicked", 0);
    }

    public Boolean isMyEnd() {
        try {
            return prefs.getBoolean("isMyEnd", false);
        } catch (Exception _x) {
            return false;
        }
    }

    public Boolean isOneAds() {
        try {
            return prefs.getBoolean("isOneAds", false);
        } catch (Exception _x) {
            return false;
        }
    }

    public Boolean isOneTime() {
        try {
            return prefs.getBoolean("isOneTime", false);
        } catch (Exception _x) {
            return false;
        }
    }

    public Boolean isTimerOn() {
        try {
            return prefs.getBoolean("isTimerOn", false);
        } catch (Exception _x) {
            return false;
        }
    }

    public int getSleepTimeId() {
        return prefs.getInt("sleepTimeID", 0);
    }

    public long getSleepTime() {
        return prefs.getLong("sleepTime", 0);
    }

    /**
     * Resets the timer to off, with time 0 and id 0, when the stored time is not in the future. An
     * unset time reads as 0, so it also counts as expired.
     */
    public void clearExpiredTimer() {
        if (getSleepTime() <= System.currentTimeMillis()) {
            setTimer(false, 0, 0);
        }
    }
}
