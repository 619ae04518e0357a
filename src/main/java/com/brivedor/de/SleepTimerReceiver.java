/*
 * When its broadcast arrives, turns the stored sleep timer off and zeroes its time and id, but
 * only if the timer was on.
 */
package com.brivedor.de;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SleepTimerReceiver extends BroadcastReceiver {
    SleepTimer settings;

    @Override
    public void onReceive(Context context, Intent intent) {
        settings = new SleepTimer(context);
        if(settings.isTimerOn()) {
            settings.setTimer(false, 0, 0);
        }
    }
}
