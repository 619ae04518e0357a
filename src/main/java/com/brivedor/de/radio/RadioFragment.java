/*
 * Shows the radio station list and its player controls, and turns taps on rows and buttons into
 * calls on MediaPlayerManager and MainActivity's playback controller. onCreateView binds the
 * views, loads the stations from the JSON text held by SleepTimer and builds the StationAdapter,
 * so the other methods depend on it having run first. playAt, playNext and the button listeners
 * choose an index, and playStation starts the stream and loads a banner once per view. They share
 * currentIndex, currentUrl, repeatMode, filtered and paused. While a stream plays,
 * refreshPlayState re-posts itself every 500 ms to keep the seek bar and time labels current.
 */
package com.brivedor.de.radio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.AdView;
import com.brivedor.de.MainActivity;
import com.brivedor.de.R;
import com.brivedor.de.StationItem;
import com.brivedor.de.StationAdapter;
import com.brivedor.de.SleepTimer;
import com.brivedor.de.player.RadioService;
import com.brivedor.de.player.MediaPlayerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioFragment extends Fragment  {
    private RecyclerView songList;
    private StationAdapter adapter;
    /**
     * Set to the fragment whose view was created last, and returned by getInstance so that other
     * classes can call playNext, stopPlayback or setStations on it.
     */
    private static RadioFragment instance;

     private ImageButton randomButton;
     private ImageButton muteButton;
     private ImageButton backwardButton;
     private ImageButton forwardButton;
     private ImageButton playButton;
     private SeekBar progressBar;
     private TextView currentTimeView;
     private TextView totalTimeView;
     private LottieAnimationView equalizerView;
     /**
      * Static activity context taken in onCreateView; used for the adapters, the SleepTimer store
      * and the stop intent sent to RadioService.
      */
     private static Context context;
     private AdView adView;
     private LinearLayout adContainer;
     /**
      * Once true, playStation skips the banner block. onCreateView resets it for each new view, so
      * a banner is loaded at most once per view.
      */
     private boolean adShown = false;
    /**
     * Runs progressRunnable, which re-posts itself every 500 ms while a stream plays.
     */
    Handler handler = new Handler();
    Runnable progressRunnable;
    private List<StationItem> stations = new ArrayList<>();
    /**
     * The list last passed to setStations with filtered true; indexes refer to it only while
     * filtered is true.
     */
    private List<StationItem> filteredStations = new ArrayList<>();
    /**
     * The url String of the station last started by playAt. playStation compares the requested url
     * against it by reference, and callers set it to null to force a restart.
     */
    private String currentUrl = null;
    /**
     * currentIndex is -1 when no station has been chosen. repeatMode 0 moves to the next station
     * and wraps, 1 rewinds the current one and 2 picks a random one; the repeat button cycles
     * through them.
     */
    private int currentIndex = -1, repeatMode = 0;
    /**
     * paused stops refreshPlayState from rescheduling itself; filtered picks which list the
     * indexes refer to.
     */
    private boolean paused = false, filtered = false;
    /**
     * Index refers to filteredStations while a filter is active and to stations otherwise; an
     * index past the end of that list (0 when it is empty) plays nothing.
     */
    private void playAt(int index) {
        if (index >= (filtered ? filteredStations : stations).size()) {
            return;
        }
        // Redraws the old selected row before the selection moves, then redraws the new one, so
        // only one row shows as selected.
        adapter.notifyItemChanged(adapter.getSelectedPosition());
        currentIndex = index;
        songList.scrollToPosition(index);
        adapter.setSelectedPosition(currentIndex);
        adapter.notifyItemChanged(currentIndex);
        // currentUrl is written after playStation, so playStation still compares the new url with
        // the previous station's url.
        if (filtered)
        {
            playStation(-1, filteredStations.get(index).url, filteredStations.get(index).name);
            currentUrl = filteredStations.get(index).url;
        }
        else
        {
            playStation(-1, stations.get(index).url, stations.get(index).name);
            currentUrl = stations.get(index).url;
        }
        
    }



    /**
     * When the player is ready and not stopped, shows the stop button and equalizer, copies the
     * player's duration and position in milliseconds into the seek bar, and schedules itself plus
     * refreshTimers again after 500 ms unless paused is set. Otherwise it shows the play button
     * and updates the labels once, which ends the loop.
     */
    private void refreshPlayState() {
        if (MediaPlayerManager.getInstance().isReady() && !MediaPlayerManager.getInstance().isStopped()) {
            playButton.setImageResource(R.drawable.stopbutton);
            playButton.setTag(true);
            equalizerView.clearAnimation();
            equalizerView.playAnimation();
            progressBar.setMax((int)MediaPlayerManager.getInstance().getPlayer().getDuration());
            progressBar.setProgress((int)MediaPlayerManager.getInstance().getPlayer().getCurrentPosition());
            progressRunnable = new Runnable() {
                @Override
                public void run() {
                    refreshPlayState();
                    refreshTimers();
                }
            };
            if (!paused) {
                handler.postDelayed(progressRunnable, 500);
            }
        } else {
            playButton.setImageResource(R.drawable.playbutton);
            playButton.setTag(false);
            equalizerView.pauseAnimation();
            refreshTimers();
        }
    }
    public static RadioFragment getInstance() {
        return instance;
    }
    /**
     * Formats position and duration as mm:ss with the minutes taken modulo 60. For example,
     * 3,725,000 ms is 62 minutes, which becomes 02, plus 5 seconds, so it shows 02:05. Also keeps
     * the seek bar maximum equal to the duration, so seek bar values are milliseconds.
     */
    private void refreshTimers() {
        long current = MediaPlayerManager.getInstance().getPlayer().getCurrentPosition();
        long duration = MediaPlayerManager.getInstance().getPlayer().getDuration();
        String elapsedTime = String.format("%02d:%02d", current / 60000 % 60, current / 1000 % 60);
        String durationTime = String.format("%02d:%02d", duration / 60000 % 60, duration / 1000 % 60);
        currentTimeView.setText(elapsedTime);
        totalTimeView.setText(durationTime);
        if (progressBar.getMax() != duration) {
            progressBar.setMax((int)duration);
        }
    }
    public void playNext() {
        MainActivity.getInstance().onUserAction();

        // Re-reads the index from the adapter's selection, because the selected row can differ
        // from the last value stored here.
        currentIndex = adapter.getSelectedPosition();
        // Clearing currentUrl lets playStation start even when the chosen entry is the one already
        // playing, as in a one-station list that wraps back to index 0.
        currentUrl = null;
        switch (repeatMode) {
            case 0:
                // Mode 0 wraps: with 4 stations and row 3 selected, 3+1 >= 4, so playback goes to
                // index 0.
                if (filtered ? currentIndex+1 >= filteredStations.size() : currentIndex+1 >= stations.size()) {
                    playAt(0);
                } else {
                    playAt(currentIndex+1);
                }
                break;
            case 1:{
                // Mode 1 rewinds the current stream instead of choosing a station. setPaused(true)
                // then clears the paused flag and shows the stop button, so the progress loop
                // keeps running.
                MediaPlayerManager.getInstance().getPlayer().seekTo(0);
                progressBar.setProgress(0);
                setPaused(true);
                break;
            }
            case 2:
                // An empty list has no random station to pick.
                if ((filtered ? filteredStations : stations).isEmpty())
                    break;
                if (filtered)
                    playAt(new Random().nextInt(filteredStations.size()));
                else
                    playAt(new Random().nextInt(stations.size()));

                break;

        }
    }

    /**
     * An index other than -1 overwrites currentIndex. code is a station's url field, and title
     * goes to the notification. Any exception is printed and swallowed, and onUserAction still
     * runs afterwards.
     */
    public void playStation(int index, String code, String title) {
        try {

            // ======================= ADS
            if (!adShown)
            {
                if (MainActivity.getInstance().adsDisabled)
                {
                    adView.setVisibility(View.GONE);
                    adContainer.setVisibility(View.GONE);
                }
                else
                {
                    adShown = true;
                    // Chooses the banner loader by the network code from MainActivity. With an
                    // unmatched code nothing loads, but adShown stays true.
                    if (MainActivity.getInstance().getAdNetwork().equals("LO"))
                        MainActivity.getInstance().loadLoBanner(adContainer, false);
                    else if (MainActivity.getInstance().getAdNetwork().equals("MO"))
                        MainActivity.getInstance().loadMoBanner(adView, false, adContainer);
                    else if (MainActivity.getInstance().getAdNetwork().equals("IR"))
                        MainActivity.getInstance().loadIrBanner(adContainer);
                    else if (MainActivity.getInstance().getAdNetwork().equals("CO"))
                        MainActivity.getInstance().loadCoBanner(adContainer);
                    else if (MainActivity.getInstance().getAdNetwork().equals("FB"))
                        MainActivity.getInstance().loadFbBanner(adContainer);
                }
            }

            // This is a reference comparison, so it matches only the very String stored in
            // currentUrl. Returning here also skips the onUserAction call at the end of the
            // method.
            if (code == currentUrl) {
                return;
            }
            // Puts the seek bar back to a 0 to 100 range until refreshPlayState reads the new
            // duration.
            progressBar.setSecondaryProgress(0);
            progressBar.setProgress(0);
            progressBar.setMax(100);
            if(index!=-1)
                currentIndex = index;

            MediaPlayerManager.getInstance().setMode(1);
            // The station's url field serves as a file name: it is placed under a fixed base
            // address with an .mp3 suffix. The manager is switched to mode 1 first.
            MainActivity.getPlaybackController().playUrl("https://raw.githubusercontent.com/example-user/n/main/"+code+".mp3", 1);

                // paused is cleared before refreshPlayState, so the polling loop can start if the
                // player already reports ready.
                paused = false;
                refreshPlayState();
                MediaPlayerManager.getInstance().updateNotification("PlaybackStatus_PLAYING", title);

            // Sets the playing look whatever refreshPlayState found, because the stream may not be
            // ready yet.
            playButton.setImageResource(R.drawable.stopbutton);
            playButton.setTag(true);
            equalizerView.clearAnimation();
            equalizerView.playAnimation();
        } catch (Exception e) {
            e.printStackTrace();
        }
        MainActivity.getInstance().onUserAction();
    }
    /**
     * With filtered true, shows list and makes indexes refer to it. With false, the list argument
     * is ignored and the full stations list is shown again. Each call builds a new adapter, and a
     * null Boolean throws on unboxing.
     */
    public void setStations(List<StationItem> list, Boolean filtered)
    {
        if (filtered)
        {
            adapter = new StationAdapter(context, list, false);
            songList.setAdapter(adapter);
            songList.setLayoutManager(new GridLayoutManager(context, 1));
            filteredStations = list;
            this.filtered = true;
        }
        else
        {
            adapter = new StationAdapter(context, stations, false);
            songList.setAdapter(adapter);
            songList.setLayoutManager(new GridLayoutManager(context, 1));
            this.filtered = false;
        }
    }
    /**
     * true puts the controls in the playing state and clears the paused flag. false sets the
     * paused flag, which stops refreshPlayState from rescheduling, and shows the play button. The
     * player itself is not called; the labels and MainActivity's player UI are refreshed
     * afterwards.
     */
    public void setPaused(boolean paused) {

        if (!paused) {
            this.paused = true;
            playButton.setImageResource(R.drawable.playbutton);
            playButton.setTag(false);
            equalizerView.pauseAnimation();
        } else {
            this.paused = false;
            playButton.setImageResource(R.drawable.stopbutton);
            playButton.setTag(true);
            equalizerView.clearAnimation();
            equalizerView.playAnimation();
        }

        refreshPlayState();
        refreshTimers();
        MainActivity.getInstance().updatePlayerUi();
    }
    /**
     * Resets the controls, mute state and timers. It stops the player and sends the stop action to
     * RadioService only when MainActivity's playbackState is not already 2 and the player is not
     * stopped, and then sets playbackState to 2.
     */
    public void stopPlayback()
    {
        playButton.setImageResource(R.drawable.playbutton);
        playButton.setTag(false);
        randomButton.setImageResource(R.drawable.ic_repeat_all);
        muteButton.setImageResource(R.drawable.ic_unmute);
        muteButton.setTag(false);
        MediaPlayerManager.getInstance().setMuted(false);
        // Set before refreshPlayState, so that call schedules no further polling round.
        paused = true;
        refreshPlayState();
        equalizerView.pauseAnimation();
        progressBar.setSecondaryProgress(0);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        currentTimeView.setText("00:00");
        totalTimeView.setText("00:00");

        currentIndex = -1;

        if (MainActivity.getInstance().playbackState != 2)
        {
            if (!MediaPlayerManager.getInstance().isStopped()  ) {
                MediaPlayerManager.getInstance().stop();
                Intent stopIntent = new Intent(context, RadioService.class);
                stopIntent.setAction("com.brivedor.de.player.ACTION_STOP");
                context.startService(stopIntent);
                MainActivity.getInstance().playbackState = 2;
            }
        }
    }

    /**
     * The play button treats -1 as no earlier station, so its next press starts from index 0.
     */
    public void resetCurrentIndex()
    {
        currentIndex = -1;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The polling loop reschedules itself; it ends with the views it updates.
        handler.removeCallbacksAndMessages(null);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Binds the view fields, the adapter and instance that the other methods use.
        View view = inflater.inflate(R.layout.fragment_mhrjan, container, false);
        instance = this;
        context = getActivity();

        // ======================= ADS
        adView = view.findViewById(R.id.adView3);
        adContainer = view.findViewById(R.id.adIron2);
        // With ads disabled, both ad views are hidden and adShown is set, so playStation never
        // reaches the banner code.
        if (MainActivity.getInstance().adsDisabled)
        {
            adView.setVisibility(View.GONE);
            adContainer.setVisibility(View.GONE);
            adShown = true;
        }
        else
            adShown = false;

        // The JSON is an array of objects with H_index, H_name and H_url. Entries whose H_index is
        // 0 are skipped. On a JSONException the entries parsed before the error are kept and the
        // rest are dropped.
        String jsonLocal = new SleepTimer(context).getJson();
        if (!jsonLocal.equals("")) {
            try {
                stations.clear();
                JSONArray stationArray = new JSONArray(jsonLocal);
                for (int i = 0; i < stationArray.length(); i++) {
                    JSONObject stationObject = stationArray.getJSONObject(i);
                    StationItem item = new StationItem();
                    if (stationObject.getInt("H_index") != 0) {
                        item.id = stationObject.getInt("H_index");
                        item.name = stationObject.getString("H_name");
                        item.url = stationObject.getString("H_url");
                        item.downloaded = false;
                        stations.add(item);
                    }

                }
            } catch (JSONException e) {
            }
        }
        playButton = view.findViewById(R.id.btn_pause);
        // The listeners read these tags as Boolean state: playButton true means the stop image is
        // shown, and muteButton true means muted.
        playButton.setTag(false);
        muteButton = view.findViewById(R.id.btn_mute);
        muteButton.setTag(false);
        equalizerView = view.findViewById(R.id.equalizeT);
        equalizerView.pauseAnimation();
        randomButton = view.findViewById(R.id.btn_random);
        backwardButton = view.findViewById(R.id.btn_backward);
        forwardButton = view.findViewById(R.id.btn_forward);
        progressBar = view.findViewById(R.id.seekbar1);
        progressBar.setClickable(true);
        progressBar.setMax(100);
        progressBar.setSecondaryProgress(0);
        progressBar.setProgress(0);


        currentTimeView = view.findViewById(R.id.runTimer);
        totalTimeView = view.findViewById(R.id.fullTimer);
        repeatMode = 0;
        paused = false;

        // Acts only when a row after the first is selected, so on row 0 nothing plays, in random
        // mode as well. Mode 1 steps back just as mode 0 does.
        backwardButton.setOnClickListener(v -> {
            currentIndex = adapter.getSelectedPosition();
            if (currentIndex > 0) {
                switch (repeatMode) {
                    case 0: case 1: {playAt(currentIndex-1); break;}
                    case 2: {playAt(new Random().nextInt(filtered ? filteredStations.size() : stations.size()));break;}
                }
            }
            MainActivity.getInstance().onUserAction();
        });
        // At the last row it wraps to 0 in every mode. For example, with 3 stations and row 2
        // selected, 3 > 2, so index 0 plays. Otherwise mode 2 picks a random index, and modes 0
        // and 1 step forward.
        forwardButton.setOnClickListener(v -> {
            currentIndex = adapter.getSelectedPosition();

            if (filtered)
            {
                if (currentIndex+1 > filteredStations.size()-1)
                    playAt(0);
                else {
                    switch (repeatMode) {
                        case 0: case 1: {playAt(currentIndex+1); break;}
                        case 2: {playAt(new Random().nextInt(filteredStations.size()));break;}
                    }
                }
            }
            else
            {
                if (currentIndex+1 > stations.size()-1)
                    playAt(0);
                else {
                    switch (repeatMode) {
                        case 0: case 1: {playAt(currentIndex+1); break;}
                        case 2: {playAt(new Random().nextInt(stations.size()));break;}
                    }
                }
            }

            MainActivity.getInstance().onUserAction();
        });
        // Cycles repeatMode from 0 to 1 to 2 and back to 0, updating the icon and showing a
        // message through MainActivity for the new mode.
        randomButton.setOnClickListener(v -> {
            switch (repeatMode) {
                case 0:{
                    randomButton.setImageResource(R.drawable.ic_repeat_one);
                    MainActivity.getInstance().messageText.setTextSize(15);
                    MainActivity.getInstance().showMessage("تم تفعيل وضع إعادة هذه الأغنية أوتوماتيكياً", 0xF7000000, 0xFFECF0F1);
                    repeatMode = 1;
                    break;  }
                case 1:{
                    randomButton.setImageResource(R.drawable.ic_random);
                    MainActivity.getInstance().messageText.setTextSize(15);
                    MainActivity.getInstance().showMessage("تم تفعيل وضع الإنتقال العشوائي بين الأغاني", 0xF7000000, 0xFFECF0F1);
                    repeatMode = 2;
                    break;   }
                case 2:{
                    randomButton.setImageResource(R.drawable.ic_repeat_all);
                    MainActivity.getInstance().messageText.setTextSize(15);
                    MainActivity.getInstance().showMessage("تم الرجوع إلي وضع الإنتقال العادي بين الأغاني", 0xF7000000, 0xFFECF0F1);
                    repeatMode = 0;
                    break;   }
            }
        });
        muteButton.setOnClickListener(v -> {

            // The tag holds the current mute state, and the player is muted or unmuted to match
            // the new icon.
            if (!(Boolean) muteButton.getTag()) {
                muteButton.setImageResource(R.drawable.ic_mute);
                muteButton.setTag(true);
                MediaPlayerManager.getInstance().setMuted(true);
            } else {
                muteButton.setImageResource(R.drawable.ic_unmute);
                muteButton.setTag(false);    MediaPlayerManager.getInstance().setMuted(false);
            }
        });
        playButton.setOnClickListener(v -> {

            // To start with a known station, it replays that station when the player is stopped,
            // clearing currentUrl so playStation does not return early; otherwise it resumes. With
            // no station it plays index 0. Stopping calls stop on the player directly.
            if (!(Boolean) playButton.getTag()) {
                playButton.setImageResource(R.drawable.stopbutton);
                playButton.setTag(true);
                equalizerView.clearAnimation();
                equalizerView.playAnimation();
                if (currentIndex != -1)// There was previously selected station
                {
                    if (MediaPlayerManager.getInstance().isStopped())
                    {
                        currentUrl = null;
                        playAt(currentIndex);
                    }
                    else
                    {
                        MediaPlayerManager.getInstance().resume();
                    }
                }
                else
                {
                    currentUrl = null;
                    playAt(0);
                }
            } else {
                playButton.setImageResource(R.drawable.playbutton);
                playButton.setTag(false);
                equalizerView.pauseAnimation();
                MediaPlayerManager.getInstance().stop();
            }
            // paused is cleared in both branches. refreshPlayState then either starts the polling
            // loop or, after a stop, only shows the stopped state.
            paused = false;
            refreshPlayState();
            refreshTimers();    MainActivity.getInstance().updatePlayerUi();
            MainActivity.getInstance().onUserAction();
        });

        songList = view.findViewById(R.id.rvSong1);
        // Starts with the full stations list; setStations can replace this adapter later.
        adapter = new StationAdapter(context, stations, false);
        songList.setAdapter(adapter);
        songList.setLayoutManager(new GridLayoutManager(context, 1));

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek. With no station or a stopped player the thumb goes
                // back to 0. Otherwise progress is a position in milliseconds, since refreshTimers
                // keeps the maximum equal to the duration.
                if (fromUser) {
                    if (currentIndex == -1 || MediaPlayerManager.getInstance().isStopped()) {
                        progressBar.setProgress(0);
                    } else {
                        MediaPlayerManager.getInstance().getPlayer().seekTo(progress);
                        refreshTimers();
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
        return view;
    }
}
