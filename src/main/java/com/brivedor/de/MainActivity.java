package com.brivedor.de;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.room.Room;
import androidx.viewpager.widget.ViewPager;

import com.brivedor.de.fav.FavoriteDatabase;
import com.brivedor.de.player.MediaPlayerManager;
import com.brivedor.de.player.RadioService;
import com.brivedor.de.radio.PlayerFragment;
import com.brivedor.de.radio.RadioFragment;
import com.brivedor.de.radio.RadioFragment2;
import com.google.android.gms.ads.AdView;

import analytics.Tracker;

/**
 * The main screen: the player page, the station list and the live radio in a ViewPager, a message
 * line, a small controls bar and the favourites toggle. It binds RadioService and hands it to
 * MediaPlayerManager, through which the pages play.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Assigned in every onCreate; the pages and StationAdapter read it statically, so it is null
     * until the first onCreate.
     */
    public static FavoriteDatabase database;
    private static MainActivity instance;
    private static final Tracker tracker = new Tracker();

    public TextView messageText;
    public boolean adsDisabled = false;
    /** Lets the pages send the service's stop action only once. */
    public int playbackState = 0;

    /**
     * Created with the activity on the main thread, so hideMessage runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private final Runnable hideMessage = () -> messageText.setVisibility(View.GONE);
    private View controls;
    private ImageButton controlButton;

    /**
     * Bound in onCreate and unbound in onDestroy. Until onServiceConnected runs,
     * MediaPlayerManager has no service and isReady() is false.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            MediaPlayerManager.getInstance().setService(((RadioService.LocalBinder) binder).getService());
            // Before this point updatePlayerUi shows the play icon because isReady() is false.
            // Refresh it now that the state can be read.
            updatePlayerUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here on isReady() is false, so updatePlayerUi shows play instead of asking a
            // service that is gone.
            MediaPlayerManager.getInstance().setService(null);
        }
    };

    public static MainActivity getInstance() {
        return instance;
    }

    public static MediaPlayerManager getPlaybackController() {
        return MediaPlayerManager.getInstance();
    }

    public static Tracker getTracker() {
        return tracker;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // StationAdapter reads the favourites while it binds its rows, on the UI thread.
        database = Room.databaseBuilder(getApplicationContext(), FavoriteDatabase.class, "favorites")
                .allowMainThreadQueries().build();
        setContentView(R.layout.activity_main);
        messageText = findViewById(R.id.messageText);
        controls = findViewById(R.id.controls);
        controlButton = findViewById(R.id.controlButton);

        // The pages and the service reach each other through getInstance(), so all three stay alive.
        PagerFragmentAdapter adapter = new PagerFragmentAdapter(getSupportFragmentManager());
        adapter.addFragment(new PlayerFragment());
        adapter.addFragment(new RadioFragment());
        adapter.addFragment(new RadioFragment2());
        ViewPager pager = findViewById(R.id.pager);
        // With three pages, a limit of 2 keeps every page's view alive whichever page is shown.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(adapter);

        ToggleButton favourites = findViewById(R.id.favourites);
        // Each toggle reloads the whole favourites list. The query runs on the UI thread, which
        // allowMainThreadQueries permits.
        favourites.setOnCheckedChangeListener((button, checked) ->
                RadioFragment.getInstance().setStations(database.getMusicDao().getAll(), checked));

        controlButton.setOnClickListener(v -> {
            if (MediaPlayerManager.getInstance().isPlaying()) {
                MediaPlayerManager.getInstance().pause();
            } else {
                MediaPlayerManager.getInstance().resume();
            }
            updatePlayerUi();
        });

        Intent service = new Intent(this, RadioService.class);
        // Started as well as bound, so the service outlives the unbind in onDestroy and playback
        // can go on without the activity.
        startService(service);
        bindService(service, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Unbinding alone does not end the service, because startService started it.
        unbindService(connection);
        super.onDestroy();
    }

    public void showMessage(String text, int textColor, int backgroundColor) {
        messageText.setText(text);
        messageText.setTextColor(textColor);
        messageText.setBackgroundColor(backgroundColor);
        messageText.setVisibility(View.VISIBLE);
        // A newer message restarts the 3000 ms timer so an older timer cannot hide it early. For
        // example, messages at 0 s and 2 s leave the line visible until 5 s.
        handler.removeCallbacks(hideMessage);
        handler.postDelayed(hideMessage, 3000);
    }

    /** The stored ad network code, "MO" when none is stored. */
    public String getAdNetwork() {
        return new SleepTimer(this).getAds();
    }

    // The ad networks' banners all come from the ad stand-in here; the flag is the SDK's option,
    // which the stand-in has no use for.
    public void loadLoBanner(LinearLayout container, boolean option) {
        showBanner(container);
    }

    public void loadMoBanner(AdView adView, boolean option, LinearLayout container) {
        adView.setVisibility(View.VISIBLE);
    }

    public void loadIrBanner(LinearLayout container) {
        showBanner(container);
    }

    public void loadCoBanner(LinearLayout container) {
        showBanner(container);
    }

    public void loadFbBanner(LinearLayout container) {
        showBanner(container);
    }

    private void showBanner(LinearLayout container) {
        // Replaces any earlier banner, so repeated loads leave exactly one AdView.
        container.removeAllViews();
        container.addView(new AdView(this));
        container.setVisibility(View.VISIBLE);
    }

    public boolean isNetworkAvailable() {
        NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, for example when offline.
        return network != null && network.isAvailable() && network.isConnected();
    }

    /** Counts the action in the stored click count. */
    public void onUserAction() {
        SleepTimer settings = new SleepTimer(this);
        // Read, add one, write back. For example, a stored 4 becomes 5.
        settings.setClickCount(settings.getClickCount() + 1);
    }

    public void showControls() {
        controls.setVisibility(View.VISIBLE);
        updatePlayerUi();
    }

    /** Shows the playing state on the controls bar's button. */
    public void updatePlayerUi() {
        // isReady is checked first because isPlaying() dereferences the service, which is null
        // before binding.
        boolean playing = MediaPlayerManager.getInstance().isReady()
                && MediaPlayerManager.getInstance().isPlaying();
        controlButton.setImageResource(playing ? R.drawable.stopbutton : R.drawable.playbutton);
    }
}
