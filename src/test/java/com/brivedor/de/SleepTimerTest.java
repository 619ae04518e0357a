/*
 * Works the sleep timer through its dialog and checks the outcome in a new SleepTimer built on the
 * activity and in Robolectric's alarm manager. openTimerDialog() clicks the timer icon and returns
 * the dialog it opened. setTimer() opens it, picks a minute count and confirms.
 */
package com.brivedor.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The sleep timer on the live radio page: set, fire, cancel, and an expired timer. */
public class SleepTimerTest extends AppTest {
    private AppHost host;
    private MainActivity main;
    private ShadowAlarmManager alarms;

    @Before
    public void launch() {
        host = new AppHost();
        main = host.launch();
        alarms = shadowOf(main.getSystemService(AlarmManager.class));
    }

    private AlertDialog openTimerDialog() {
        main.findViewById(R.id.img_timer).performClick();
        AppHost.idle(50);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void setTimer(int minutes) {
        AlertDialog dialog = openTimerDialog();
        // The minute picker is the first child of frameLayout. Setting it must update the
        // txt_minutes label.
        SeekBar minutePicker = (SeekBar) ((android.view.ViewGroup) dialog.findViewById(R.id.frameLayout)).getChildAt(0);
        minutePicker.setProgress(minutes);
        assertEquals(minutes + " دقائق", ((TextView) dialog.findViewById(R.id.txt_minutes)).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(50);
    }

    @Test
    public void setSchedulesAnExactAlarmAndFiringItClearsTheTimer() {
        long before = System.currentTimeMillis();
        setTimer(95);
        SleepTimer settings = new SleepTimer(main);
        assertTrue(settings.isTimerOn());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // 95 minutes is 95 × 60,000 = 5,700,000 ms after the click. The 2 s tolerance covers the
        // time between reading before and scheduling the alarm.
        assertEquals(before + 5_700_000, alarm.getTriggerAtMs(), 2000);
        assertEquals(alarm.getTriggerAtMs(), settings.getSleepTime());

        host.fireNextAlarm();
        AppHost.idle(50);
        assertFalse(settings.isTimerOn());
    }

    @Test
    public void cancelClearsTheTimerAndItsAlarm() {
        setTimer(30);
        AlertDialog dialog = openTimerDialog();
        // Reopened while a timer runs, the dialog shows the time left: a few ms after setting 30
        // minutes it reads 00:29:5x. Its positive button now cancels rather than sets.
        assertTrue(((TextView) dialog.findViewById(R.id.txt_time)).getText().toString().startsWith(" 00:29:"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(50);
        assertFalse(new SleepTimer(main).isTimerOn());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void anExpiredTimerIsClearedAndTheSetDialogOpens() {
        // Stores a running timer that ended one second ago, so opening the dialog finds it
        // expired.
        new SleepTimer(main).setTimer(true, System.currentTimeMillis() - 1000, 7);
        AlertDialog dialog = openTimerDialog();
        assertNotNull(dialog.findViewById(R.id.frameLayout));
        assertFalse(new SleepTimer(main).isTimerOn());
    }
}
