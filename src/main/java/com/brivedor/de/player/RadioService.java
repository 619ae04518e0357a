/*
 * Runs radio and media playback in a bound Android service that owns one ExoPlayer instance, a
 * media session, a Wi-Fi lock and listeners for audio focus, noisy audio and call state. Clients
 * bind through LocalBinder, choose a source with switchSource and setStreamType, then call
 * startPlayback. onStartCommand turns play, pause, resume and stop intents into media-session
 * transport calls, whose callback drives resume, suspendPlayback and stopPlayback.
 * onPlayerStateChanged maps player states into the playbackStatus string, which isPlaying,
 * onUnbind and the call handlers read. streamType picks which fragment singletons get UI updates,
 * and sourceMode picks how the next startPlayback builds its media source.
 */
package com.brivedor.de.player;

import static android.Manifest.permission.READ_PHONE_STATE;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.brivedor.de.MainActivity;
import com.brivedor.de.R;
import com.brivedor.de.datasource.OkHttpDataSourceFactory;
import com.brivedor.de.datasource.TrackInfo;
import com.brivedor.de.datasource.TrackInfoListener;
import com.brivedor.de.radio.PlayerFragment;
import com.brivedor.de.radio.RadioFragment;
import com.brivedor.de.radio.RadioFragment2;
import com.safedk.android.utils.Logger;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.PlaybackParameters;

import okhttp3.OkHttpClient;

public class RadioService extends Service implements Player.EventListener, AudioManager.OnAudioFocusChangeListener,
        TrackInfoListener {

    /**
     * Joins TelephonyCallback with its call-state interface, so that one anonymous instance can be
     * passed to registerTelephonyCallback on API level S and above.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    private static abstract class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
    }

    /**
     * Hands in-process clients this service instance itself, so bound callers call its public
     * methods on the same object.
     */
    public class LocalBinder extends Binder {
        public RadioService getService() {
            return RadioService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private Handler handler;
    private DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    private final OkHttpClient httpClient = new OkHttpClient.Builder().build();
    private SimpleExoPlayer player;
    /**
     * Created in onCreate. startPlayback acquires it only when it is not held, and releaseWifiLock
     * releases it only when it is held, so repeated calls keep at most one acquisition.
     */
    private WifiManager.WifiLock wifiLock;
    /**
     * Set only when a call interrupted playback that was running, so the end of the call resumes
     * just what the call stopped.
     */
    private boolean pausedByCall = false;
    /**
     * Controls of this service's own media session; calling them routes into mediaSessionCallback
     * below.
     */
    private MediaControllerCompat.TransportControls transportControls;
    private MediaSessionCompat mediaSession;
    /**
     * Holds one of the PlaybackStatus_ strings written by onPlayerStateChanged. onCreate sets it
     * to IDLE, so it is null only before onCreate.
     */
    private String playbackStatus;
    private MediaNotifier mediaNotifier;
    private TelephonyManager telephonyManager;

    private String appName;
    private String notificationTitle;
    /**
     * Takes 0, 1 or 2 and picks which fragments resumePlayback and pausePlayback update and what
     * happens when a track ends.
     */
    private int streamType = 0;
    /**
     * 0 plays the raw resource, 1 a plain HTTP stream, 2 an OkHttp stream with track info.
     * startPlayback reads it and switchSource changes it.
     */
    private int sourceMode = 0;
    /**
     * True from a start or resume until the next pause, suspend or stop; isActive reports it.
     */
    private boolean active = false;
    private boolean radioMode = false;

    private String streamUrl;

    /**
     * Type 0 also turns radio mode on, and any other value turns it off.
     */
    public void setStreamType(int type) {
        streamType = type;
        radioMode = type == 0;
    }

    /**
     * Receives metadata from the OkHttp source built in startPlayback mode 2. Example: artist "A"
     * and title "B; C=D" give "A B CD", because line separators are deleted and each run of =,
     * comma, apostrophe or semicolon is dropped. Any exception here, such as from the fragment
     * lookup, is caught and does not reach the caller.
     */
    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        try {
            String nowPlayingTitle = trackInfo.getArtist() + " " + trackInfo.getTitle();
            nowPlayingTitle = nowPlayingTitle.replaceAll(System.getProperty("line.separator"), "").replaceAll("[=,';]+", "");
            RadioFragment2.getInstance().setNowPlaying(nowPlayingTitle);
        } catch (Exception ignored) {

        }
    }

    /**
     * Only stores the URL; playback does not change until startPlayback, resume or restartPlayback
     * reads it.
     */
    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public void showNotification(String artistTag, String trackTag) {
        mediaNotifier.showNotification(artistTag, trackTag);
    }

    /**
     * Builds a media source for the current sourceMode, prepares the player and starts it. The URL
     * is stored first so that resume and restartPlayback can reload it, though mode 0 ignores it.
     * This method does not request audio focus; onStartCommand does. A sourceMode other than 0, 1
     * or 2 prepares nothing, yet still sets playWhenReady and active.
     */
    public void startPlayback(String mediaUrl) {
        streamUrl = mediaUrl;

        if (wifiLock != null && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }

        switch (sourceMode) {

            case 0: // bundled raw audio resource shown in the player view

                radioMode = true;

                // Shows the bundled audio through the fragment's player view, filling the view and
                // hiding the controls.
                PlayerFragment.getInstance().playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                PlayerFragment.getInstance().playerView.setUseController(false);
                PlayerFragment.getInstance().playerView.setPlayer(player);

                // The resource is opened here, before the factory exists. The factory then returns
                // this same opened instance on each request rather than creating new ones.
                final RawResourceDataSource song = new RawResourceDataSource(this);
                DataSpec spec = new DataSpec(RawResourceDataSource.buildRawResourceUri(R.raw.songt));
                try {
                    song.open(spec);
                    DataSource.Factory fileSource = new DataSource.Factory() {
                        @Override
                        public DataSource createDataSource() {
                            return song;
                        }
                    };
                    ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(fileSource).createMediaSource(song.getUri());
                    player.prepare(audioSource);
                } catch (RawResourceDataSource.RawResourceDataSourceException e) {
                    e.printStackTrace();
                }

                break;

            case 1: // plain HTTP stream

                radioMode = false;

                // Fixed user agent for the plain HTTP path; mode 2 derives one from the app
                // instead.
                String userAgent = "exoplayer_video";
                DefaultHttpDataSourceFactory mediaDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent);
                ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(mediaDataSourceFactory);
                mediaSourceFactory.setExtractorsFactory(new DefaultExtractorsFactory());
                ProgressiveMediaSource mediaSource = mediaSourceFactory.createMediaSource(Uri.parse(streamUrl));
                player.prepare(mediaSource);

                break;
            case 2: // OkHttp stream that reports track info

                radioMode = false;

                // Passing this service as the listener routes stream track info to onTrackInfo.
                // Each call builds a fresh OkHttp client and a fresh bandwidth meter, and the
                // meter serves as the transfer listener.
                OkHttpDataSourceFactory okHttpFactory = new OkHttpDataSourceFactory(
                        new OkHttpClient.Builder().build(), Util.getUserAgent(this, RadioService.class.getSimpleName()), new DefaultBandwidthMeter(), this);
                ProgressiveMediaSource.Factory directSourceFactory = new ProgressiveMediaSource.Factory(okHttpFactory);
                directSourceFactory.setExtractorsFactory(new DefaultExtractorsFactory());
                ProgressiveMediaSource mediaSource2 = directSourceFactory.createMediaSource(Uri.parse(streamUrl));
                player.prepare(mediaSource2);
                break;
        }

        // Shared by all modes: playback starts as soon as the prepared source is ready.
        player.setPlayWhenReady(true);
        active = true;

    }

    public boolean isActive() {
        return active;
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    /**
     * 0 mutes. Unmuting restores full volume 1.0, not the 0.8 that a focus gain sets.
     */
    public void setMuted(boolean muted) {
        player.setVolume(muted ? 0.0f : 1.0f);
    }

    /**
     * Updates only the active flag and the fragment UI for the current streamType. It does not
     * touch the player; onStartCommand starts the player through the session's play control.
     */
    public void resumePlayback() {

        active = true;

        switch (streamType) {
            case 0:
                radioMode = true;
                RadioFragment.getInstance().setPaused(false);
                RadioFragment2.getInstance().updatePlayButton(false);
                PlayerFragment.getInstance().setPlaybackState(true);
                break;
            case 1:
                radioMode = false;
                PlayerFragment.getInstance().setPlaybackState(false);
                RadioFragment2.getInstance().updatePlayButton(false);
                RadioFragment.getInstance().setPaused(true);
                break;
            case 2:
                radioMode = false;
                PlayerFragment.getInstance().setPlaybackState(false);
                RadioFragment.getInstance().setPaused(false);
                RadioFragment2.getInstance().updatePlayButton(true);
                break;
        }

    }

    /**
     * Stops first so the old source is unloaded; the new mode takes effect on the next
     * startPlayback.
     */
    public void switchSource(int mode) {
        stopPlayback();
        sourceMode = mode;
    }

    /**
     * Like resumePlayback, this changes only the flag and one fragment's UI per streamType. The
     * player itself is paused through the session callback.
     */
    public void pausePlayback() {

        active = false;

        switch (streamType) {
            case 0:
                radioMode = true;
                PlayerFragment.getInstance().setPlaybackState(false);
                break;
            case 1:
                radioMode = false;
                RadioFragment.getInstance().setPaused(false);
                break;
            case 2:
                radioMode = false;
                RadioFragment2.getInstance().updatePlayButton(false);
                break;
        }

    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    public String getPlaybackStatus() {
        return playbackStatus;
    }

    /**
     * True only when the player last reported READY with playWhenReady set; buffering counts as
     * not playing.
     */
    public boolean isPlaying() {
        return playbackStatus.equals("PlaybackStatus_PLAYING");
    }

    public boolean isRadioMode() {
        return radioMode;
    }

    public void setRadioMode(boolean radioMode) {
        this.radioMode = radioMode;
    }

    /**
     * The held check keeps a lock that was never acquired, or was already released, from being
     * released again.
     */
    private void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    // Starts the activity and logs the call for SafeDK.
    public static void safeStartActivity(Service service, Intent intent) {
        // Logged before the null check, so a null intent is still logged and then skipped.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Service;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        service.startActivity(intent);
    }

    /**
     * Pauses without player.stop(), so the media stays prepared and resume can restart it just by
     * setting playWhenReady. It also gives up audio focus and the Wi-Fi lock.
     */
    public void suspendPlayback() {
        player.setPlayWhenReady(false);
        audioManager.abandonAudioFocus(this);
        active = false;
        releaseWifiLock();
    }

    /**
     * With a saved URL it only restarts the loaded player; with none, or when stopPlayback has
     * unloaded the player, it loads the URL again through startPlayback.
     */
    public void resume() {
        if (streamUrl != null && player.getPlaybackState() != Player.STATE_IDLE) {
            player.setPlayWhenReady(true);
            active = true;
        } else {
            startPlayback(streamUrl);
        }
    }

    /**
     * Always rebuilds the source from the saved URL, even when the player still holds prepared
     * media.
     */
    public void restartPlayback() {
        this.startPlayback(streamUrl);
    }

    /**
     * player.stop() drops the prepared media and returns the player to STATE_IDLE, so a later
     * resume reloads through startPlayback. Radio mode is cleared as well.
     */
    public void stopPlayback() {
        player.stop();
        player.setPlayWhenReady(false);
        audioManager.abandonAudioFocus(this);
        radioMode = false;
        active = false;
        releaseWifiLock();
    }

    /**
     * Fires when audio output becomes noisy, for example when headphones are unplugged. It
     * suspends rather than stops, so resume can restart the loaded stream.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            suspendPlayback();
        }
    };

    /**
     * Example: after a duck the volume is 0.1, and a later gain sets it to 0.8 and resumes. A full
     * loss calls stopPlayback, which abandons focus, so no further changes arrive until
     * onStartCommand requests focus again.
     */
    @Override
    public void onAudioFocusChange(int focusState) {
        switch (focusState) {
            case AudioManager.AUDIOFOCUS_GAIN:
                player.setVolume(0.8f);
                resume();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Pauses but keeps the focus, unlike suspendPlayback, so that the gain arrives.
                if (isPlaying()) {
                    player.setPlayWhenReady(false);
                    active = false;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (isPlaying()) player.setVolume(0.1f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                stopPlayback();
                break;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder.
        return binder;
    }

    /**
     * Setup order matters: audioManager must exist before any suspend or stop call, and
     * playbackStatus is set to IDLE at the end so that isPlaying and onUnbind do not read null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        appName = getResources().getString(R.string.app_name);
        notificationTitle = "On Air";
        pausedByCall = false;

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (mediaNotifier == null) {
            mediaNotifier = new MediaNotifier(this);
        }

        wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "mcScPAmpLock");

        // Releases an earlier session before creating the new one.
        if (mediaSession != null) {
            mediaSession.release();
        }
        mediaSession = new MediaSessionCompat(this, RadioService.class.getSimpleName());
        transportControls = mediaSession.getController().getTransportControls();

        mediaSession.setActive(true);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Initial session metadata: artist "...", album the app name, title "On Air".
        MediaMetadataCompat.Builder metaDataBuilder = new MediaMetadataCompat.Builder();
        metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "...");
        metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, appName);
        metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, notificationTitle);
        mediaSession.setMetadata(metaDataBuilder.build());

        mediaSession.setCallback(mediaSessionCallback);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // On API level S and above, call state needs the TelephonyCallback, which is registered
        // only when READ_PHONE_STATE is granted. Older versions use the PhoneStateListener. The
        // field for the unused path is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                telephonyManager.registerTelephonyCallback(getMainExecutor(), telephonyCallback);
            }
        } else {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        if (handler == null) {
            handler = new Handler();
        }

        // Releases a previous player and unregisters its noisy receiver before building a new
        // player; the receiver is registered again just below.
        if (player != null) {
            unregisterReceiver(noisyReceiver);
            player.release();
            player.removeListener(this);
        }

        bandwidthMeter = new DefaultBandwidthMeter();
        com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        player = new SimpleExoPlayer.Builder(getApplicationContext()).setTrackSelector(trackSelector).build();
        player.addListener(this);
        // Set up front, so whatever is prepared next starts without a separate play call.
        player.setPlayWhenReady(true);

        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        playbackStatus = "PlaybackStatus_IDLE";

    }

    /**
     * Target of the transport controls used in onStartCommand. Pause keeps the media loaded, while
     * stop unloads it and removes the notification.
     */
    private MediaSessionCompat.Callback mediaSessionCallback
            = new MediaSessionCompat.Callback() {

        @Override
        public void onPause() {
            super.onPause();
            suspendPlayback();
            active = false;
        }

        @Override
        public void onPlay() {
            super.onPlay();
            resume();
        }

        @Override
        public void onStop() {
            super.onStop();
            stopPlayback();
            active = false;
            mediaNotifier.cancelNotification();
        }
    };

    /**
     * Created only below API level S, the only case in which onCreate registers it.
     */
    private PhoneStateListener phoneStateListener = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            switch (state) {
                // A ringing or answered call while playing stops playback and marks it as stopped
                // by the call.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    if (isPlaying()) {
                        pausedByCall = true;
                        stopPlayback();
                    }
                    break;
                // When the call ends, only playback that the call stopped is resumed. stopPlayback
                // left the player idle, so resume reloads the saved URL.
                case TelephonyManager.CALL_STATE_IDLE:
                    if (!pausedByCall) return;
                    pausedByCall = false;
                    resume();
                    break;
            }

        }
    } : null;

    /**
     * API level S counterpart of phoneStateListener with the same call handling; null on older
     * versions.
     */
    private CallStateCallback telephonyCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new CallStateCallback() {
        @Override
        public void onCallStateChanged(int state) {

            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    if (isPlaying()) {
                        pausedByCall = true;
                        stopPlayback();
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (!pausedByCall) return;
                    pausedByCall = false;
                    resume();
                    break;
            }

        }
    } : null;

    /**
     * Suspends before releasing the player so that focus and the Wi-Fi lock are given up, then
     * removes the registrations that onCreate made.
     */
    @Override
    public void onDestroy() {
        suspendPlayback();
        player.release();
        player.removeListener(this);
        // Undoes the registration that onCreate made for this API level.
        if (telephonyManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                telephonyManager.unregisterTelephonyCallback(telephonyCallback);
            } else {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }
        mediaNotifier.cancelNotification();
        mediaSession.release();
        unregisterReceiver(noisyReceiver);
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {

    }

    /**
     * The service stops itself on unbind only when the status is IDLE. A playing, paused, loading
     * or stopped status keeps it running.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (playbackStatus.equals("PlaybackStatus_IDLE")) {
            stopSelf();
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onSeekProcessed() {
    }

    @Override
    public void onRepeatModeChanged(int state) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
    }

    /**
     * Set in onCreate. onStartCommand uses it to request focus, and suspendPlayback and
     * stopPlayback use it to abandon focus.
     */
    private AudioManager audioManager;

    /**
     * Maps player states onto playbackStatus. Example: READY with playWhenReady false gives
     * PAUSED. ENDED gives STOPPED, after asking the fragment for the next item when streamType is
     * 1 or resetting the player view when it is 0; streamType 2 does nothing extra.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {

        switch (state) {
            case Player.STATE_IDLE:
                playbackStatus = "PlaybackStatus_IDLE";
                break;
            case Player.STATE_BUFFERING:
                playbackStatus = "PlaybackStatus_LOADING";
                break;
            case Player.STATE_READY:
                playbackStatus = playWhenReady ? "PlaybackStatus_PLAYING" : "PlaybackStatus_PAUSED";
                break;
            case Player.STATE_ENDED:
                switch (streamType) {
                    case 1:
                        RadioFragment.getInstance().playNext();
                        break;
                    case 0:
                        PlayerFragment.getInstance().resetPlayback();
                        break;
                }
                playbackStatus = "PlaybackStatus_STOPPED";
                break;
            default:
                playbackStatus = "PlaybackStatus_IDLE";
                break;
        }

        // Each status except IDLE goes to the notification, with the status string in the artist
        // slot and an empty track.
        if (!playbackStatus.equals("PlaybackStatus_IDLE")) {
            mediaNotifier.showNotification(playbackStatus, "");
        }

    }

    /**
     * Each non-empty action first requests lasting music focus, even pause and stop. If the
     * request is refused, playback stops and the action is ignored. START_NOT_STICKY keeps the
     * system from recreating the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        // An intent without an action returns before focus is requested, so it changes nothing.
        if (TextUtils.isEmpty(action)) {
            return START_NOT_STICKY;
        }

        int result = audioManager.requestAudioFocus(this,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            //Could not gain focus
            stopPlayback();
            return START_NOT_STICKY;
        }

        // Play goes through the session so that its callback runs resume, and then the fragment UI
        // is updated.
        if (action.equalsIgnoreCase("com.brivedor.de.player.ACTION_PLAY")) {

            transportControls.play();
            resumePlayback();

        } else if (action.equalsIgnoreCase("com.brivedor.de.player.ACTION_PAUSE")) {

            transportControls.pause();
            pausePlayback();

        } else if (action.equalsIgnoreCase("com.brivedor.de.player.ACTION_RESUME")) {

            // Brings the main activity forward, waits 250 ms, pauses through the session, then 10
            // ms later updates the UI and plays again, about 260 ms after the intent arrived.
            Intent intentActivity = new Intent(getApplicationContext(), MainActivity.class);
            intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            safeStartActivity(this, intentActivity);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    transportControls.pause();
                    new Handler()
                            .postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    resumePlayback();
                                    transportControls.play();
                                }
                            }, 10);
                }
            }, 250);

        } else if (action.equalsIgnoreCase("com.brivedor.de.player.ACTION_STOP")) {
            // Stops through the session, which also cancels the notification, then updates the UI
            // and resets the fragments' player and current item.
            transportControls.stop();
            pausePlayback();
            PlayerFragment.getInstance().resetPlayer();
            RadioFragment.getInstance().resetCurrentIndex();
        }
        return START_NOT_STICKY;
    }

}
