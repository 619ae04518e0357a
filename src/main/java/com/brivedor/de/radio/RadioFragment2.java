/*
 * Drives a single-stream radio screen: a play/stop button, a mute toggle, a sleep-timer button and
 * an ad area loaded on the first play tap. onCreateView must run first, because it stores this
 * instance and the activity in static fields and binds every view the other methods use. The play
 * button's tag holds a Boolean playing flag that togglePlayback, updatePlayButton, resetPlayer and
 * the set-timer dialog all read or write. The sleep timer state lives in SleepTimer, while
 * AlarmManager and SleepTimerReceiver fire it, and the two timer dialogs share the handler for the
 * countdown.
 */
package com.brivedor.de.radio;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.AdView;
import com.brivedor.de.MainActivity;
import com.brivedor.de.R;
import com.brivedor.de.SleepTimer;
import com.brivedor.de.SleepTimerReceiver;
import com.brivedor.de.player.RadioService;
import com.brivedor.de.player.MediaPlayerManager;
import com.warkiz.widget.Builder;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RadioFragment2 extends Fragment {
    /**
     * Set in onCreateView to the fragment whose view was created last, and null until the first
     * onCreateView runs.
     */
    private static RadioFragment2 current;
    /**
     * The hosting activity, captured in onCreateView and used for toasts, dialogs, alarms and
     * service intents.
     */
    private static Context context;
    private ImageButton playButton;
    private LottieAnimationView equalizer;
    private TextView nowPlayingText;
    private ImageButton timerButton;
    SleepTimer sleepTimer;
    /**
     * Runs the once-a-second countdown ticks. The cancel dialog's dismiss listener clears every
     * pending message on it.
     */
    Handler handler = new Handler();
    private ImageButton volumeButton;
    /**
     * Passed to the playback controller with mode 2 when playback starts from the play button or
     * from the set-timer dialog.
     */
    public String streamUrl = "http://stream.zeno.fm/tw6mt3k414zuv";
    private AdView adView;
    private LinearLayout adContainer;
    /**
     * Keeps ad loading to the first play tap after the view is created. onCreateView sets it to
     * true up front when ads are disabled.
     */
    private boolean adShown = false;

    /**
     * Writes the time left until finishTime as " HH:MM:SS" and schedules the next tick. For
     * example, a delta of 3,725,000 ms is 3,725 s and shows " 01:02:05".
     */
    private void updateCountdown(final TextView countdownText, final long finishTime) {
        final long delta = finishTime - System.currentTimeMillis();
        // Once finishTime is reached or passed, nothing is written and no further tick is
        // scheduled, so the label keeps its last value.
        if (delta > 0) {
            countdownText.setText(String.format(" %02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(delta),
                    TimeUnit.MILLISECONDS.toMinutes(delta) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(delta) % TimeUnit.MINUTES.toSeconds(1)));

            // Each tick reads the finish time again from sleepTimer instead of reusing finishTime.
            // A tick only runs while sleepTimer.isTimerOn() holds, so cancelling through the dialog's
            // positive button stops the loop.
            handler.postDelayed(() -> {
                if (sleepTimer.isTimerOn())
                    updateCountdown(countdownText, sleepTimer.getSleepTime());
            }, 1000);

        }
    }

    /**
     * Turns an "HH:MM" style string into milliseconds and returns 0 when the string does not
     * match.
     */
    private long parseTime(final String timeString) {
        final String splitPattern;
        // The literal checked here is a backslash followed by a colon. A string such as "01:30"
        // from the set dialog has no backslash, so it takes the second pattern, where the dot
        // matches any one character, the colon included.
        if (timeString.contains("\\:"))
            splitPattern = "(\\d+):(\\d+)";
        else
            splitPattern = "(\\d+).(\\d+)";
        Matcher m = Pattern.compile(splitPattern).matcher(timeString);

        if (m.matches()) {
            int hours = Integer.parseInt(m.group(1));
            int minutes = Integer.parseInt(m.group(2));

            // For example, "02:05" gives 2 × 3,600,000 + 5 × 60,000 = 7,500,000 ms. The set dialog
            // only passes minutes in 0–59, so the int product stays small.
            return (hours * 60L * 60L * 1000L) + (minutes * 60 * 1000);
        }
        return 0;
    }

    /**
     * Handles a play-button tap. It loads an ad on the first tap, then uses the button's tag to
     * either stop the stream or start it, and in both cases updates the notification with the
     * current title.
     */
    private void togglePlayback(View v) {

        // After this block adShown is true whenever ads are enabled, so later taps skip straight
        // to playback.
        if (adShown == false) {
            if (MainActivity.getInstance().adsDisabled) {
                //hide ads
                adView.setVisibility(View.GONE);
                adContainer.setVisibility(View.GONE);
            } else {
                adShown = true;
                // The string from MainActivity.getInstance().getAdNetwork() picks which of its calls fills the ad
                // container. Any value not listed here leaves the container untouched.
                if(MainActivity.getInstance().getAdNetwork().equals("LO"))
                    MainActivity.getInstance().loadLoBanner(adContainer,false);
                else if (MainActivity.getInstance().getAdNetwork().equals("MO"))
                    MainActivity.getInstance().loadMoBanner(adView,true,adContainer);
                else if (MainActivity.getInstance().getAdNetwork().equals("IR"))
                    MainActivity.getInstance().loadIrBanner(adContainer);
                else if (MainActivity.getInstance().getAdNetwork().equals("CO"))
                    MainActivity.getInstance().loadCoBanner(adContainer);
                else if (MainActivity.getInstance().getAdNetwork().equals("FB"))
                    MainActivity.getInstance().loadFbBanner(adContainer);
            }
        }


        // With no network, the playing flag and the UI stay as they were and only a toast is
        // shown.
        if (MainActivity.getInstance().isNetworkAvailable()) {
            // The tag is set to a Boolean in onCreateView before the listener can fire, so this
            // cast has a value to unbox.
            if ((Boolean) playButton.getTag()) {

                equalizer.pauseAnimation();
                playButton.setImageResource(R.drawable.playbutton);
                playButton.setTag(new Boolean(false));
                MediaPlayerManager.getInstance().stop();
                MediaPlayerManager.getInstance().updateNotification("PlaybackStatus_PAUSED", (String) nowPlayingText.getText());
            } else {
                playButton.setImageResource(R.drawable.stopbutton);
                playButton.setTag(new Boolean(true));
                equalizer.clearAnimation();
                equalizer.playAnimation();

                // Mode 2 is set on the manager and passed to playUrl together, the same pair the
                // set-timer dialog uses.
                MediaPlayerManager.getInstance().setMode(2);
                MainActivity.getPlaybackController().playUrl(streamUrl, 2);
                MainActivity.getInstance().updatePlayerUi();

                MediaPlayerManager.getInstance().updateNotification("PlaybackStatus_PLAYING", (String) nowPlayingText.getText());
            }
        } else {
            Toast.makeText(context, "لا يوجد اتصال بالانترنت حاول وقت لاحق..", Toast.LENGTH_LONG).show();
        }
        // Reported after every tap, whether or not playback changed.
        MainActivity.getInstance().onUserAction();

    }


    /**
     * Lets other classes reach the visible radio screen. Callers get null before the first
     * onCreateView.
     */
    public static RadioFragment2 getInstance() {

        return current;
    }

    public CharSequence getNowPlaying() {
        return nowPlayingText.getText();
    }

    /**
     * Depends on nowPlayingText, which is bound only in onCreateView. The same holds for
     * getNowPlaying.
     */
    public void setNowPlaying(String nowPlaying) {

        nowPlayingText.setText(nowPlaying);
    }

    /**
     * Syncs the button icon, tag and equalizer animation to a playback state reported from
     * elsewhere, without starting or stopping the stream itself.
     */
    public void updatePlayButton(boolean isPlaying) {
        if (!isPlaying) {
            equalizer.pauseAnimation();
            playButton.setImageResource(R.drawable.playbutton);
            playButton.setTag(new Boolean(false));
        } else {
            playButton.setImageResource(R.drawable.stopbutton);
            playButton.setTag(new Boolean(true));
            equalizer.clearAnimation();
            equalizer.playAnimation();
        }
    }

    /**
     * Returns the screen to idle: play icon, unmuted audio, default timer icon and the app name as
     * title. It then asks RadioService to stop if the player is still running.
     */
    public void resetPlayer() {

        playButton.setImageResource(R.drawable.playbutton);
        playButton.setTag(new Boolean(false));
        volumeButton.setImageResource(R.drawable.ic_unmute);
        volumeButton.setTag(new Boolean(false));
        MediaPlayerManager.getInstance().setMuted(false);
        timerButton.setImageResource(R.drawable.ic_timer);
        nowPlayingText.setText(getResources().getString(R.string.app_name));
        equalizer.pauseAnimation();

        // The playbackState field guards the stop request, so the stop action goes to RadioService
        // at most once until playbackState is changed again.
        if (MainActivity.getInstance().playbackState != 1) {
            if (!MediaPlayerManager.getInstance().isStopped()) {
                MediaPlayerManager.getInstance().stop();
                Intent stopIntent = new Intent(context, RadioService.class);
                stopIntent.setAction("com.brivedor.de.player.ACTION_STOP");
                context.startService(stopIntent);
                MainActivity.getInstance().playbackState = 1;
            }
        }
    }

    /**
     * Shows the remaining sleep time with a live countdown. The positive button cancels the
     * pending alarm and clears the timer state.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void showCancelTimerDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        dialog.setTitle("وقت النوم");
        View viewInflated = getLayoutInflater().inflate(R.layout.lyt_dialog_time, null);
        dialog.setView(viewInflated);

        final TextView time = viewInflated.findViewById(R.id.txt_time);

        dialog.setNegativeButton("لا", (dialogInterface, which) -> {

        });

        dialog.setPositiveButton("ايقاف", (dialogInterface, which) -> { // cancels the running timer
            Intent intent = new Intent(context, SleepTimerReceiver.class);

            // Rebuilt with the same receiver class and the request code read back from sleepTimer,
            // so Android resolves it to the PendingIntent that the set dialog scheduled with that
            // code.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sleepTimer.getSleepTimeId(), intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // Both the PendingIntent and the alarm are cancelled before setTimer(false, …) clears
            // the stored state, which also ends the next countdown tick.
            pendingIntent.cancel();
            alarmManager.cancel(pendingIntent);

            sleepTimer.setTimer(false, 0, 0);
        });
        // The first countdown tick is written before the dialog is shown, so the label is filled
        // from the start.
        final long finishTime = sleepTimer.getSleepTime();
        updateCountdown(time, finishTime);

        Dialog alertDialog = dialog.create();
        // The countdown loop ends when the dialog closes, whichever way it closes.
        alertDialog.setOnDismissListener(d -> handler.removeCallbacksAndMessages(null));
        // Both buttons get the same text color once the dialog is shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog thisDialog = (AlertDialog) dialog;
                Button negBtn = thisDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                Button posBtn = thisDialog.getButton(AlertDialog.BUTTON_POSITIVE);


                negBtn.setTextColor(ContextCompat.getColor(context, R.color.seekbarPrimary));
                posBtn.setTextColor(ContextCompat.getColor(context, R.color.seekbarPrimary));
                negBtn.invalidate();
                posBtn.invalidate();

            }
        });
        alertDialog.show();


    }

    /**
     * Lets the user pick 1 to 120 minutes on a seek bar. Confirming schedules an exact wake-up
     * alarm to SleepTimerReceiver and starts the stream if it is stopped.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void showSetTimerDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        dialog.setTitle("وقت النوم");
        View viewInflated = getLayoutInflater().inflate(R.layout.lyt_dialog_select_time, null);
        dialog.setView(viewInflated);

        final TextView minutesText = viewInflated.findViewById(R.id.txt_minutes);
        minutesText.setText("1 دقائق");


        FrameLayout frame = viewInflated.findViewById(R.id.frameLayout);

        // The seek bar range is 1 to 120 minutes and starts at 1, which matches the label set just
        // above.
        Builder builder = IndicatorSeekBar.with(context);
        builder.min(1F);
        builder.max(120F);
        builder.progress(1F);

        builder.trackProgressColor(ContextCompat.getColor(context, R.color.seekbarPrimary));
        builder.thumbColor(ContextCompat.getColor(context, R.color.seekbarPrimaryDark));
        builder.trackBackgroundColor(ContextCompat.getColor(context, R.color.seekbarPrimaryDark));
        final IndicatorSeekBar seeker = builder.build();

        seeker.setOnSeekChangeListener(
                new OnSeekChangeListener() {
                    @Override
                    public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

                    }

                    @Override
                    public void onSeeking(SeekParams seekParams) {
                        // Updates the minutes label while the thumb moves.
                        minutesText.setText(seekParams.progress + " دقائق");
                    }

                    @Override
                    public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

                    }
                });
        frame.addView(seeker);

        dialog.setPositiveButton("ضبط", (dialogInterface, which) -> {
            // The minutes are split into hours and remainder and zero-padded into "HH:MM". For
            // example, 95 becomes "01:35", which parseTime turns into 5,700,000 ms.
            String h = String.valueOf(seeker.getProgress() / 60);
            String m = String.valueOf(seeker.getProgress() % 60);

            if (h.length() == 1)
                h = "0" + h;

            if (m.length() == 1)
                m = "0" + m;

            // An absolute wall-clock time, which suits RTC_WAKEUP and is also what the cancel
            // dialog's countdown reads back.
            long timeLeft = parseTime(h + ":" + m) + System.currentTimeMillis();

            // The request code is in the range 0 to 99. It is stored through sleepTimer.setTimer so the
            // cancel dialog can build a matching PendingIntent.
            int id = new Random().nextInt(100);

            sleepTimer.setTimer(true, timeLeft, id);

            Intent intent = new Intent(context, SleepTimerReceiver.class);

            // FLAG_ONE_SHOT lets the PendingIntent be sent only once. The cancel dialog must use
            // the same code to match it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // setExact is used where available so the alarm time is not shifted. Older versions
            // fall back to set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeLeft, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, timeLeft, pendingIntent);
            }

            // Setting a timer also starts the stream if it is not playing yet. Unlike a tap on the
            // play button, this path does not call MainActivity.getInstance().updatePlayerUi().
            if (MainActivity.getInstance().isNetworkAvailable()) {
                // Playback starts only when the button's tag shows it stopped, so an already
                // playing stream is left running.
                if (!((Boolean) playButton.getTag())) {

                    playButton.setImageResource(R.drawable.stopbutton);
                    playButton.setTag(new Boolean(true));
                    equalizer.clearAnimation();
                    equalizer.playAnimation();
                    MediaPlayerManager.getInstance().setMode(2);
                    MainActivity.getPlaybackController().playUrl(streamUrl, 2);

                    MediaPlayerManager.getInstance().updateNotification("PlaybackStatus_PLAYING", (String) nowPlayingText.getText());
                }
            } else {
                Toast.makeText(context, "لا يوجد اتصال بالانترنت حاول وقت لاحق..", Toast.LENGTH_LONG).show();
            }

        });


        // Only closes the dialog, and no timer is stored.
        dialog.setNegativeButton("اغلاق", (dialogInterface, which) -> {
        });
        Dialog alertDialog = dialog.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog thisDialog = (AlertDialog) dialog;
                Button negBtn = thisDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                Button posBtn = thisDialog.getButton(AlertDialog.BUTTON_POSITIVE);


                negBtn.setTextColor(ContextCompat.getColor(context, R.color.seekbarPrimary));
                posBtn.setTextColor(ContextCompat.getColor(context, R.color.seekbarPrimary));
                negBtn.invalidate();
                posBtn.invalidate();

            }
        });
        alertDialog.show();


    }

    /**
     * Inflates the screen and publishes this instance and the activity through the static fields.
     * It also sets the play and mute tags to false before their listeners can read them, and wires
     * the timer button.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_radio, container, false);
        current = this;
        context = getActivity();
        adView = root.findViewById(R.id.adView2);
        adContainer = root.findViewById(R.id.adIron3);
        // With ads disabled, the ad views are hidden here and adShown is set to true, so
        // togglePlayback never tries to load one.
        if (MainActivity.getInstance().adsDisabled) {
            adView.setVisibility(View.GONE);
            adContainer.setVisibility(View.GONE);
            adShown = true;
        } else adShown=false;
        playButton = root.findViewById(R.id.btn_play_pause);
        playButton.setTag(new Boolean(false));
        playButton.setImageResource(R.drawable.playbutton);
        playButton.setOnClickListener(v -> togglePlayback(v));

        equalizer = root.findViewById(R.id.equalizeR4);
        equalizer.pauseAnimation();

        nowPlayingText = root.findViewById(R.id.now_playing);
        // Built with the application context, so the timer store does not hold on to the activity.
        sleepTimer = new SleepTimer(this.getActivity().getApplicationContext());
        // clearExpiredTimer() is called again on each timer-button tap, before isTimerOn() chooses between the cancel
        // dialog and the set dialog.
        sleepTimer.clearExpiredTimer();
        timerButton = root.findViewById(R.id.img_timer);
        // An expired timer is cleared first, so a finished timer opens the set dialog instead of a
        // cancel dialog showing a countdown already at zero.
        timerButton.setOnClickListener(v -> {
            sleepTimer.clearExpiredTimer();
            if (sleepTimer.isTimerOn()) {
                showCancelTimerDialog();
            } else {
                showSetTimerDialog();
            }
        });

        volumeButton = root.findViewById(R.id.img_volume);
        volumeButton.setTag(new Boolean(false));
        volumeButton.setImageResource(R.drawable.ic_unmute);
        // The tag holds the muted flag. Each tap flips the flag, the icon and the manager's mute
        // state together.
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!((Boolean) volumeButton.getTag())) {

                    volumeButton.setImageResource(R.drawable.ic_mute);
                    volumeButton.setTag(new Boolean(true));
                    MediaPlayerManager.getInstance().setMuted(true);
                } else {
                    volumeButton.setImageResource(R.drawable.ic_unmute);
                    volumeButton.setTag(new Boolean(false));
                    MediaPlayerManager.getInstance().setMuted(false);
                }
            }
        });
        return root;
    }
}
