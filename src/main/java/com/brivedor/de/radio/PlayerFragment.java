/*
 * Drives the video player screen: a play/stop button, a seek bar, a time label, a repeat toggle, a
 * fullscreen toggle, a lyrics panel loaded from assets and ad banners. onCreateView builds the
 * views, publishes the fragment through a static instance and wires every listener; the listeners
 * and the public methods then call into the shared MediaPlayerManager and MainActivity singletons.
 * While media plays, updatePlaybackUi reposts itself every 500 ms through the fragment's Handler
 * to keep the seek bar and timer in step. Tags on playButton and fullscreenButton hold Boolean
 * flags that the handlers read back to decide their next action.
 */
package com.brivedor.de.radio;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ui.PlayerView;
import com.brivedor.de.MainActivity;
import com.brivedor.de.R;
import com.brivedor.de.player.MediaPlayerManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PlayerFragment extends Fragment {

    /**
     * Assigned in onCreateView, so getInstance returns null until the first view has been created.
     */
    private static PlayerFragment instance;
    /**
     * The playButton tag is true while the stop icon shows (playback requested). The
     * fullscreenButton tag is true while its icon shows, and false once the icon has been cleared.
     */
    private ImageButton playButton, videoPlayButton, fullscreenButton, repeatButton;
    /**
     * resetPlayback acts only while this is false, and resetPlayer sets it back to false.
     */
    private boolean stopped = false;
    private TextView timerText;
    private SeekBar seekBar;
    /**
     * 0 stops at the end of the media and 1 restarts it; repeatButton toggles between the two
     * values.
     */
    private int repeatMode = 0;
    private RelativeLayout videoLayout, videoPlaceholder;
    public PlayerView playerView;
    private ImageView adImageView;
    Runnable progressUpdater;
    /**
     * Carries the self-reposting progress loop; onDestroyView clears everything queued on it.
     */
    Handler handler = new Handler();
    /**
     * When true, updatePlaybackUi still refreshes once but does not schedule the next tick.
     */
    private boolean updatesPaused = false;
    private LinearLayout adLayout;
    /**
     * Set to the hosting activity in onCreateView; the play listener uses it to look up the app
     * name for the notification.
     */
    private static Context appContext;

    private com.google.android.gms.ads.AdView adView;


    /**
     * Reads the real player state instead of the button tag, so calling it after any tag change
     * corrects the icon. While playing and prepared, it sets the seek bar range to the duration
     * and its position to the current time, both in milliseconds, then queues another tick 500 ms
     * later. The loop ends on the first tick that finds playback stopped, or when updatesPaused is
     * set.
     */
    private void updatePlaybackUi(){
        if (MediaPlayerManager.getInstance().isPlaying() && MediaPlayerManager.getInstance().isPrepared()) {
            playButton.setImageResource(R.drawable.stopbutton);
            playButton.setTag(new Boolean(true));
            // The seek bar works in milliseconds here, so dragging it seeks straight to the chosen
            // millisecond.
            seekBar.setMax((int) MediaPlayerManager.getInstance().getPlayer().getDuration());
            seekBar.setProgress((int) MediaPlayerManager.getInstance().getPlayer().getCurrentPosition());
            // A new Runnable is built on every tick. Only the latest one is kept in
            // progressUpdater, so older posts cannot be removed through this field;
            // onDestroyView removes them all from the handler.
            progressUpdater = new Runnable() {
                @Override
                public void run() {
                    updatePlaybackUi();
                    updateTimerText();
                }
            };
            if (!updatesPaused) {
                handler.postDelayed(progressUpdater, 500);
            }
        } else {
            playButton.setImageResource(R.drawable.playbutton);
            playButton.setTag(new Boolean(false));
            updateTimerText();
        }
    }

    /**
     * Returns the last fragment whose view was created, or null before that.
     */
    public static PlayerFragment getInstance(){
        return instance;
    }
    /**
     * Converts milliseconds to mm:ss for both values. Example: position 125000 and duration
     * 3725000 give 125 s → 02:05 and 3725 s → 62 min, which is kept modulo 60 → 02:05, so the
     * label reads "02:05 / 02:05". Lengths of an hour or more show only the minutes past the hour.
     */
    private void updateTimerText(){
        long currentTime = MediaPlayerManager.getInstance().getPlayer().getCurrentPosition();
        long totalTime = MediaPlayerManager.getInstance().getPlayer().getDuration();
        totalTime /= 1000;
        currentTime /= 1000;
        long seconds = currentTime % 60;
        currentTime /= 60;
        long minutes = currentTime % 60;
        long totalSeconds = totalTime % 60;
        totalTime /= 60;
        long totalMinutes = totalTime % 60;
        String totalText = String.format("%02d:%02d", totalMinutes, totalSeconds);
        String currentText = String.format("%02d:%02d", minutes, seconds);
        timerText.setText(currentText + " / " + totalText);
    }

    /**
     * Handles the end of the media according to repeatMode. It first reports user activity to
     * MainActivity, and does nothing while stopped is true.
     */
    public void resetPlayback(){

        MainActivity.getInstance().onUserAction();

        if (!stopped) {
            switch (repeatMode) {
                //Play once: stop at the end
                case 0: {
                    MediaPlayerManager.getInstance().pause();
                    MediaPlayerManager.getInstance().getPlayer().seekTo(0);
                    seekBar.setProgress(0);
                    playButton.setImageResource(R.drawable.playbutton);
                    playButton.setTag(new Boolean(false));
                    adImageView.setVisibility(View.INVISIBLE);
                    videoLayout.setVisibility(View.INVISIBLE);
                    videoPlaceholder.setVisibility(View.VISIBLE);
                    fullscreenButton.setImageResource(0);
                    fullscreenButton.setTag(new Boolean(false));
                    // Ends the progress loop so the stopped state is not refreshed again.
                    updatesPaused = true;
                    updateTimerText();
                    break;
                }
                //Repeat this song: start again from the beginning
                case 1: {
                    MediaPlayerManager.getInstance().getPlayer().seekTo(0);
                    seekBar.setProgress(0);
                    // Clears updatesPaused and sets the stop icon, then restarts the tick loop
                    // through updatePlaybackUi.
                    setPlaybackState(true);
                    break;
                }
            }
        }
    }

    /**
     * Sets only the UI and the loop flag to playState and leaves the player alone. Because
     * updatePlaybackUi runs afterwards and reads the player, the play icon wins whenever the
     * player is not actually playing. Passing false also returns the screen to the placeholder and
     * hides the fullscreen icon.
     */
    public void setPlaybackState(boolean playState){
        if(!playState){
            updatesPaused = true;
            playButton.setImageResource(R.drawable.playbutton);
            playButton.setTag(new Boolean(false));
            videoLayout.setVisibility(View.INVISIBLE);
            videoPlaceholder.setVisibility(View.VISIBLE);
            fullscreenButton.setImageResource(0);
            fullscreenButton.setTag(new Boolean(false));
        }else{
            updatesPaused = false;
            playButton.setImageResource(R.drawable.stopbutton);
            playButton.setTag(new Boolean(true));
        }
        updatePlaybackUi();
        updateTimerText();
        MainActivity.getInstance().updatePlayerUi();
    }

    /**
     * Shows the video area in place of the placeholder and ad image, and shows the fullscreen icon
     * for one second. If playback is not already requested, it starts playback by clicking the
     * play button.
     */
    public void enterFullscreen(){
        adImageView.setVisibility(View.INVISIBLE);
        videoLayout.setVisibility(View.VISIBLE);
        videoPlaceholder.setVisibility(View.INVISIBLE);
        fullscreenButton.setImageResource(R.drawable.fulscren);
        fullscreenButton.setTag(new Boolean(true));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fullscreenButton.setImageResource(0);
                fullscreenButton.setTag(new Boolean(false));
            }
        }, 1000);
        // The tag is set in onCreateView, so this method must only run after the view exists.
        boolean tagState = ((Boolean) playButton.getTag()).booleanValue();
        if(!tagState){
            playButton.callOnClick();
        }
    }

    /**
     * Clicks the play button when its tag already equals state, which flips it. Example: with the
     * tag true (playing), ensurePlayState(true) pauses, while ensurePlayState(false) does nothing.
     */
    public void ensurePlayState(boolean state){
        boolean tagState = ((Boolean) playButton.getTag()).booleanValue();

        if(tagState == state){
            playButton.callOnClick();
        }
    }

    /**
     * Stops the player, leaves radio mode and returns every control to its initial look, including
     * the placeholder timer text and the plain repeat icon.
     */
    public void resetPlayer(){
        MediaPlayerManager.getInstance().stop();


        playButton.setImageResource(R.drawable.playbutton);
        playButton.setTag(new Boolean(false));
        repeatButton.setImageResource(R.drawable.ic_repeat_all);
        MediaPlayerManager.getInstance().setRadioMode(false);
        updatesPaused = true;
        seekBar.setSecondaryProgress(0);
        seekBar.setProgress(0);
        seekBar.setMax(100);
        stopped = false;
        // With the player stopped, this takes the play-icon branch and schedules no tick. The
        // timer text that updateTimerText writes is then replaced by the placeholder text on the
        // next lines, so that order must stay.
        updatePlaybackUi();
        updateTimerText();
        timerText.setText("--:-- / --:--");
        videoLayout.setVisibility(View.INVISIBLE);
        videoPlaceholder.setVisibility(View.VISIBLE);
        fullscreenButton.setImageResource(0);
        fullscreenButton.setTag(new Boolean(false));

    }



    /**
     * Reverses enterFullscreen's layout: it shows the ad image and placeholder, hides the video
     * area and clears the fullscreen icon.
     */
    public void exitFullscreen(){
        adImageView.setVisibility(View.VISIBLE);
        videoLayout.setVisibility(View.INVISIBLE);
        videoPlaceholder.setVisibility(View.VISIBLE);
        fullscreenButton.setImageResource(0);
        fullscreenButton.setTag(new Boolean(false));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_first, container, false);

        // Both statics are set before any listener is attached, and the public methods and
        // listeners depend on them.
        instance = this;
        appContext = getActivity();



        adView = view.findViewById(R.id.adView1);
        adLayout = view.findViewById(R.id.adIron1);

        // Hide the banners or load one from the configured ad network
        if (MainActivity.getInstance().adsDisabled) {
            // No banner is requested when ads are off; an unmatched network code also loads
            // nothing.
            adLayout.setVisibility(View.GONE);
            adView.setVisibility(View.GONE);
        } else {
            if (MainActivity.getInstance().getAdNetwork().equals("LO")) {
                MainActivity.getInstance().loadLoBanner(adLayout, false);
            } else if (MainActivity.getInstance().getAdNetwork().equals("MO")) {
                MainActivity.getInstance().loadMoBanner(adView, true, adLayout);
            } else if (MainActivity.getInstance().getAdNetwork().equals("IR")) {
                MainActivity.getInstance().loadIrBanner(adLayout);
            } else if (MainActivity.getInstance().getAdNetwork().equals("CO")) {
                MainActivity.getInstance().loadCoBanner(adLayout);
            } else if (MainActivity.getInstance().getAdNetwork().equals("FB")) {
                MainActivity.getInstance().loadFbBanner(adLayout);
            }
        }

        TextView  txtLyrics = view.findViewById(R.id.TextMusic1);

        // try-with-resources closes the asset stream even when reading fails.
        try (InputStream is = getResources().getAssets().open("lyrics1.html")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF8"));
            StringBuilder content = new StringBuilder();
            String line;
            // Each line ends with a newline, which Html.fromHtml turns into a space, so words on
            // two lines stay apart.
            while ((line = reader.readLine()) != null) {
                content.append(line).append('\n');
            }
            txtLyrics.setText(Html.fromHtml(content.toString()));

        } catch (IOException e) {
            // If the lyrics asset is missing or unreadable, the panel is hidden instead of showing
            // partial text.
            txtLyrics.setVisibility(View.INVISIBLE);
        }

        playButton = view.findViewById(R.id.playit1);
        // Every tag is set before a listener or public method can cast it, since a missing tag
        // would fail the Boolean cast.
        playButton.setTag(new Boolean(false));
        videoPlayButton = view.findViewById(R.id.vidplay1);
        repeatButton = view.findViewById(R.id.btn_random2);
        fullscreenButton = view.findViewById(R.id.fullscreen);
        fullscreenButton.setImageResource(R.drawable.fulscren);
        // The fullscreen icon starts shown with its tag true, so the first tap on it shows the
        // rating message.
        fullscreenButton.setTag(new Boolean(true));
        adImageView = view.findViewById(R.id.myadw1);
        repeatButton.setImageResource(R.drawable.ic_repeat_all);
        videoLayout = view.findViewById(R.id.vd1);
        videoPlaceholder = view.findViewById(R.id.vd2);
        playerView = view.findViewById(R.id.SimVid1);

        videoLayout.setVisibility(View.INVISIBLE);
        videoPlaceholder.setVisibility(View.VISIBLE);

        timerText = view.findViewById(R.id.textTimer1);

        timerText.setText("--:-- / --:--");

        repeatMode = 0;
        updatesPaused = false;

        //Playback Controls
        seekBar = view.findViewById(R.id.seekbar2);

        seekBar.setClickable(true);
        seekBar.setMax(100);
        seekBar.setSecondaryProgress(0);
        seekBar.setProgress(0);

        // Toggles playback and decides which way from the button tag, not from the player.
        // Starting playback also reloads the banner for the configured network.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!((Boolean) playButton.getTag()).booleanValue()) {
                    if (MainActivity.getInstance().getAdNetwork().equals("LO")) {
                        MainActivity.getInstance().loadLoBanner(adLayout, false);
                    } else if (MainActivity.getInstance().getAdNetwork().equals("MO")) {
                        MainActivity.getInstance().loadMoBanner(adView, true, adLayout);
                    } else if (MainActivity.getInstance().getAdNetwork().equals("IR")) {
                        MainActivity.getInstance().loadIrBanner(adLayout);
                    } else if (MainActivity.getInstance().getAdNetwork().equals("CO")) {
                        MainActivity.getInstance().loadCoBanner(adLayout);
                    } else if (MainActivity.getInstance().getAdNetwork().equals("FB")) {
                        MainActivity.getInstance().loadFbBanner(adLayout);
                    }

                    playButton.setImageResource(R.drawable.stopbutton);
                    playButton.setTag(new Boolean(true));

                    // A prepared player continues from where it was paused. Otherwise radio
                    // playback is switched off in both radio fragments, the seek bar is reset and
                    // playVideo(0) starts fresh.
                    if(MediaPlayerManager.getInstance().isPrepared()){
                        MediaPlayerManager.getInstance().resume();
                    } else {
                        // Stop the radio players before starting the video
                        RadioFragment2.getInstance().updatePlayButton(false);
                        RadioFragment.getInstance().setPaused(false);
                        MediaPlayerManager.getInstance().setRadioMode(false);
                        seekBar.setSecondaryProgress(0);
                        seekBar.setProgress(0);
                        seekBar.setMax(100);
                        MediaPlayerManager.getInstance().playVideo(0);
                        MainActivity.getTracker().track("Play Video", 0);
                    }

                    // The notification is updated only on the start path; the pause path leaves it
                    // unchanged.
                    MediaPlayerManager.getInstance().updateNotification("PlaybackStatus_PLAYING", appContext.getString(R.string.app_name));
                } else {

                    playButton.setImageResource(R.drawable.playbutton);
                    playButton.setTag(new Boolean(false));
                    MediaPlayerManager.getInstance().pause();
                }
                // This is cleared on both paths. After a pause, updatePlaybackUi finds the player
                // not playing, so no tick is queued anyway.
                updatesPaused = false;
                updatePlaybackUi();
                updateTimerText();
                MainActivity.getInstance().updatePlayerUi();
                MainActivity.getInstance().onUserAction();


            }
        });

        // Reloads the banner, then either asks MainActivity to show its controls (when the ad
        // image is visible) or switches to the video view.
        videoPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (MainActivity.getInstance().getAdNetwork().equals("LO")) {
                    MainActivity.getInstance().loadLoBanner(adLayout, false);
                } else if (MainActivity.getInstance().getAdNetwork().equals("MO")) {
                    MainActivity.getInstance().loadMoBanner(adView, true, adLayout);
                } else if (MainActivity.getInstance().getAdNetwork().equals("IR")) {
                    MainActivity.getInstance().loadIrBanner(adLayout);
                } else if (MainActivity.getInstance().getAdNetwork().equals("CO")) {
                    MainActivity.getInstance().loadCoBanner(adLayout);
                } else if (MainActivity.getInstance().getAdNetwork().equals("FB")) {
                    MainActivity.getInstance().loadFbBanner(adLayout);
                }



                if(adImageView.getVisibility() == View.VISIBLE) {
                    MainActivity.getInstance().showControls();
                }else{
                    enterFullscreen();
                }

            }
        });

        // A tap while the icon shows (tag true) shows a rating message; a tap while it is hidden
        // brings the icon back. In both cases the icon and tag are cleared again after 2 s on a
        // fresh Handler, which onDestroyView does not clear.
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(((Boolean) fullscreenButton.getTag()).booleanValue()){
                    MainActivity.getInstance().messageText.setTextSize(13);
                    MainActivity.getInstance().showMessage("يرجي تقييم التطبيق حتي يتم اضافة مميزات جديدة", 0xf7ffffff, 0xb52869d1);
                }else {
                    fullscreenButton.setImageResource(R.drawable.fulscren);
                    fullscreenButton.setTag(new Boolean(true));
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fullscreenButton.setImageResource(0);
                        fullscreenButton.setTag(new Boolean(false));
                    }
                }, 2000);
            }
        });

        // Only user drags seek, because programmatic setProgress calls arrive with fromTouch
        // false. Without a prepared player the bar snaps back to 0, and that snap does not
        // re-enter this branch.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                if (fromTouch) {
                    if(MediaPlayerManager.getInstance().isPrepared()) {
                        MediaPlayerManager.getInstance().getPlayer().seekTo(progress);
                        updateTimerText();
                    }else{
                        seekBar.setProgress(0);
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // Switches repeatMode between 0 and 1, updates the icon and shows a matching message.
        // resetPlayback reads the new mode when the media ends.
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (repeatMode){
                    case 0:
                        repeatButton.setImageResource(R.drawable.ic_repeat_one);
                        MainActivity.getInstance().messageText.setTextSize(15);
                        MainActivity.getInstance().showMessage("تم تفعيل وضع إعادة هذه الأغنية أوتوماتيكياً", 0xf7000000, 0xffecf0f1);
                        repeatMode = 1;
                        break;
                    case 1:
                        repeatButton.setImageResource(R.drawable.ic_repeat_all);
                        MainActivity.getInstance().messageText.setTextSize(15);
                        MainActivity.getInstance().showMessage("تم تفعيل وضع تشغيل الاغنية مرة واحدة", 0xf7000000, 0xffecf0f1);
                        repeatMode = 0;
                        break;
                }
                MainActivity.getInstance().onUserAction();


            }
        });

        return view;
    }

    /**
     * Removes every pending progress tick, so no queued run touches the destroyed views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The tick loop reschedules itself; it ends with the views it updates.
        handler.removeCallbacksAndMessages(null);
    }
}
