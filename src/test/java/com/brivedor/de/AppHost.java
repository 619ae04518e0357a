package com.brivedor.de;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.MediaSessionManager;
import android.os.Process;
import android.os.Looper;

import com.brivedor.de.player.RadioService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.Supplier;

/**
 * Does the host's part for the app under Robolectric, as a device would: starts SplashActivity as
 * the launcher does and follows it into MainActivity, delivers RadioService's binder to
 * bindService, started-service intents to onStartCommand, transport controls to its media session
 * and fired alarms to their receivers.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<RadioService> service = Robolectric.buildService(RadioService.class).create();
    public ActivityController<SplashActivity> splash;
    public MainActivity main;
    private int startId;

    public AppHost() {
        // bindService for RadioService returns this binder instead of creating another instance,
        // so the activity and the tests share service.get().
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RadioService.class), service.get().onBind(new Intent()));
    }

    /** Starts SplashActivity and, once it starts MainActivity, opens that with the service bound. */
    public MainActivity launch() {
        splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // MainActivity may be started after some delay, so this polls instead of reading once.
        Intent next = waitFor(() -> shadowOf(splash.get()).getNextStartedActivity());
        // Built from the splash's intent, so MainActivity receives whatever extras it carries.
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(100);
        // Robolectric only records startService calls; this passes them on to onStartCommand.
        deliverStartedServices();
        return main;
    }

    /** Lets the main looper run for ms of its clock, in small steps, with the real threads. */
    public static void idle(long ms) {
        // For example, ms 100 runs 10 steps of 10 ms. The 2 ms sleeps let player and network
        // threads post their results between steps.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(2);
        }
    }

    /** Idles until value gives non-null or true; fails after 20 seconds of real time. */
    public static <T> T waitFor(Supplier<T> value) {
        // Wall-clock time, not looper time, because the awaited work runs on real threads.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            T result = value.get();
            // Boolean.FALSE counts as not yet, so a condition works as well as a value.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(10);
        }
        throw new AssertionError("timed out waiting");
    }

    public void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // startId rises with each intent, as it would on a device.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Delivers a transport control ("Play", "Pause", "Stop") to the service's media session. */
    public void sendToSession(String control) {
        // Calls the session's dispatch method by reflection, with this app as the calling
        // controller.
        ReflectionHelpers.callInstanceMethod(service.get().getMediaSession().getMediaSession(), "dispatch" + control,
                ReflectionHelpers.ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                        new MediaSessionManager.RemoteUserInfo(app.getPackageName(), Process.myPid(), Process.myUid())));
        idle(50);
    }

    /** Fires the next scheduled alarm, as the clock reaching it would. */
    public void fireNextAlarm() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
