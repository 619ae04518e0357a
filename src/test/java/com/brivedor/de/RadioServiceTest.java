/*
 * Exercises RadioService's notification, media session, call-state, audio-focus and noisy handling
 * through the MediaPlayerManager singleton and its ExoPlayer. launch() grants the phone-state
 * permission before the app starts, then keeps the host, activity, manager and player. Station
 * tests call setMode(1) before playUrl, and the live radio page test uses setMode(2). Most tests
 * wait for STATE_READY first, so each command acts on a loaded item.
 */
package com.brivedor.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.brivedor.de.player.MediaPlayerManager;
import com.brivedor.de.player.RadioService;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

/** RadioService through MediaPlayerManager: sources, actions, notification, focus and noisy. */
public class RadioServiceTest extends AppTest {
    private static final String STATION = "https://raw.githubusercontent.com/example-user/n/main/sinai.mp3";
    private AppHost host;
    private MainActivity main;
    private MediaPlayerManager manager;
    private SimpleExoPlayer player;

    @Before
    public void launch() {
        // RadioService listens to the call state only when it may read the phone state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        host = new AppHost();
        main = host.launch();
        manager = MediaPlayerManager.getInstance();
        player = manager.getPlayer();
    }

    /**
     * Robolectric only records the intent given to startService, so host.deliverStartedServices
     * follows it. The action is the package prefix plus the suffix, e.g.
     * com.brivedor.de.player.ACTION_PLAY.
     */
    private void action(String action) {
        host.app.startService(new Intent(host.app, RadioService.class).setAction("com.brivedor.de.player." + action));
        host.deliverStartedServices();
        AppHost.idle(50);
    }

    private boolean tag(int id) {
        // Unboxing throws NullPointerException if the view has no tag, so call this only after the
        // page has set one.
        return (Boolean) main.findViewById(id).getTag();
    }

    @Test
    public void aStationAndTheBundledClipEachLoadAndPlayAndStopUnloads() {
        manager.setMode(1);
        manager.playUrl(STATION, 1);
        AppHost.waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        assertEquals(STATION, player.getCurrentMediaItem().playbackProperties.uri.toString());
        // A pause keeps the stream loaded, so only stop() makes isStopped true.
        manager.pause();
        assertFalse(manager.isStopped());
        manager.stop();
        assertTrue(manager.isStopped());

        // After the station is stopped, the same player is expected to load the bundled clip from
        // a rawresource URI.
        manager.playVideo(0);
        AppHost.waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        assertTrue(manager.isPrepared());
        assertTrue(player.getCurrentMediaItem().playbackProperties.uri.toString().startsWith("rawresource:"));
    }

    @Test
    public void theNotificationsStopActionStopsPlaybackAndResetsThePlayerPage() throws Exception {
        manager.setMode(1);
        manager.playUrl(STATION, 1);
        AppHost.waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        // While a station plays, the service is expected to be in the foreground with a
        // notification titled with the app name and two actions: Pause first, Stop second.
        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals(main.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals("Pause", notification.actions[0].title);
        assertEquals("Stop", notification.actions[1].title);

        // Tapping the notification body should start MainActivity. PendingIntent.send can throw
        // CanceledException, hence the throws Exception.
        notification.contentIntent.send();
        host.deliverStartedServices();
        assertEquals(MainActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        // The Stop action must both unload the player (STATE_IDLE) and put the page timer back to
        // its empty placeholder.
        notification.actions[1].actionIntent.send();
        host.deliverStartedServices();
        AppHost.idle(50);
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertEquals("--:-- / --:--", ((TextView) main.findViewById(R.id.textTimer1)).getText());
    }

    @Test
    public void playAndPauseActionsUpdateTheLiveRadioPage() {
        // In mode 2, ACTION_PLAY is expected to set btn_play_pause's tag true and btn_pause's
        // false, and ACTION_PAUSE to set btn_play_pause's tag back to false.
        manager.setMode(2);
        action("ACTION_PLAY");
        assertTrue(tag(R.id.btn_play_pause));
        assertFalse(tag(R.id.btn_pause));
        action("ACTION_PAUSE");
        assertFalse(tag(R.id.btn_play_pause));
    }

    @Test
    public void theMediaSessionsControlsPauseResumeAndStop() {
        manager.setMode(1);
        manager.playUrl(STATION, 1);
        AppHost.waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        // The session's Pause and Play only toggle playWhenReady. Its Stop unloads the player and
        // also takes the service out of the foreground.
        host.sendToSession("Pause");
        assertFalse(player.getPlayWhenReady());
        host.sendToSession("Play");
        assertTrue(player.getPlayWhenReady());
        host.sendToSession("Stop");
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());
    }

    @Test
    public void aCallStopsPlaybackAndItsEndPlaysAgainOnlyWhatTheCallStopped() {
        ShadowTelephonyManager phone = shadowOf(main.getSystemService(TelephonyManager.class));
        manager.playVideo(0);
        AppHost.waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        // A ringing call is expected to unload the clip, and the call's end to load it again.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        AppHost.idle(50);
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        AppHost.waitFor(() -> player.getPlaybackState() == Player.STATE_READY);

        // The clip is paused by hand before an off-hook call. When that call ends it must not
        // resume, because the call did not stop it.
        manager.pause();
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        AppHost.idle(50);
        assertFalse(player.getPlayWhenReady());

        manager.setMode(1);
        manager.playUrl(STATION, 1);
        AppHost.waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        // A station stopped by a call must come back both ready and playing when the call ends.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        AppHost.idle(50);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        AppHost.waitFor(() -> player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady());
    }

    @Test
    public void aDestroyedServiceNoLongerHearsTheCallState() {
        ShadowTelephonyManager phone = shadowOf(main.getSystemService(TelephonyManager.class));
        manager.setMode(1);
        manager.playUrl(STATION, 1);
        AppHost.waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        AppHost.idle(50);
        // The service is destroyed while a call is holding playback. The call's end afterwards
        // must not make it active again.
        host.service.destroy();
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        AppHost.idle(50);
        assertFalse(host.service.get().isActive());
    }

    @Test
    public void audioFocusAndTheNoisyBroadcastPauseStopAndResume() {
        manager.setMode(1);
        manager.playUrl(STATION, 1);
        action("ACTION_PLAY");
        AppHost.waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        ShadowAudioManager audio = shadowOf(main.getSystemService(AudioManager.class));
        // The last focus request's listener is called directly, standing for the system changing
        // focus.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;

        // Clearing Robolectric's record of the abandoned listener means the null checked below can
        // only show that the transient loss did not abandon focus.
        ReflectionHelpers.setField(audio, "lastAbandonedAudioFocusListener", null);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.getPlayWhenReady());
        // A short loss keeps the focus, so that its gain comes back to the service.
        assertNull(audio.getLastAbandonedAudioFocusListener());
        // Regaining focus is expected to resume playback at volume 0.8.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.getPlayWhenReady());
        assertEquals(0.8f, player.getVolume(), 0f);

        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppHost.idle(50);
        assertFalse(player.getPlayWhenReady());

        // A permanent loss goes further than a pause: it unloads the player.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }
}
