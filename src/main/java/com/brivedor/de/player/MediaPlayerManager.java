package com.brivedor.de.player;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * The pages' link to the RadioService that MainActivity binds. It keeps no playback state of its
 * own: every call goes to the service.
 */
public class MediaPlayerManager {
    private static MediaPlayerManager instance;
    /**
     * Every method except isReady() needs this set. Before binding, or after a disconnect, they
     * throw NullPointerException.
     */
    private RadioService service;

    public static MediaPlayerManager getInstance() {
        if (instance == null) {
            instance = new MediaPlayerManager();
        }
        return instance;
    }

    public void setService(RadioService service) {
        this.service = service;
    }

    public SimpleExoPlayer getPlayer() {
        return service.getPlayer();
    }

    /**
     * True from the start or resume of playback until it is paused or stopped, before the player
     * is ready too, so the pages show it playing and keep their progress ticks from the tap on.
     */
    public boolean isPlaying() {
        return service.isActive();
    }

    /**
     * True while the player page's bundled clip is loaded.
     */
    public boolean isPrepared() {
        return service.isRadioMode();
    }

    public boolean isReady() {
        return service != null;
    }

    /**
     * True when nothing is loaded: after stop() the station has to be loaded again, after pause()
     * it can resume.
     */
    public boolean isStopped() {
        return service.getPlayer().getPlaybackState() == Player.STATE_IDLE;
    }

    public void pause() {
        service.suspendPlayback();
    }

    public void resume() {
        service.resume();
    }

    public void stop() {
        service.stopPlayback();
    }

    public void setMuted(boolean muted) {
        service.setMuted(muted);
    }

    public void setRadioMode(boolean radioMode) {
        service.setRadioMode(radioMode);
    }

    /**
     * Picks the page the service updates: 0 player page, 1 station list, 2 live radio.
     */
    public void setMode(int mode) {
        service.setStreamType(mode);
    }

    /**
     * Loads the url in the given source mode (0 bundled clip, 1 HTTP file, 2 live stream) and
     * plays it.
     */
    public void playUrl(String url, int mode) {
        // The source is switched first, so the url is loaded through that mode's source.
        service.switchSource(mode);
        service.startPlayback(url);
    }

    public void playVideo(int mode) {
        // Always targets the player page, mode 0, and passes no url.
        setMode(0);
        playUrl(null, mode);
    }

    public void updateNotification(String status, String title) {
        service.showNotification(status, title);
    }
}
