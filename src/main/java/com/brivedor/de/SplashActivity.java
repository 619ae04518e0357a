/*
 * Shows a splash screen, makes sure a JSON document is stored as the cached JSON, and then opens
 * MainActivity. If the isMyEnd flag is set, it plays a bundled raw video in a loop and does not
 * navigate. Otherwise, after 3 seconds a background task fetches the JSON over HTTP, or takes the
 * cached copy when offline or on a non-OK reply. After 9 seconds a fallback stores the bundled
 * asset JSON and navigates. The task, an OkHttp callback and the fallback race to navigate, and
 * claimNavigation lets only the first of them start MainActivity.
 */
package com.brivedor.de;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SplashActivity extends AppCompatActivity {

    /**
     * Static reference set in onCreate. The task, the callbacks and isNetworkAvailable use it as
     * the Context after onCreate has returned.
     */
    private static SplashActivity instance;
    private SleepTimer settings;
    /**
     * Set by whichever path starts MainActivity. Every other path checks it so that it does not
     * start MainActivity a second time.
     */
    private boolean navigated = false;

    /**
     * The JSON address, used both by FetchJsonTask and by the OkHttp retry in onPostExecute.
     */
    private String jsonUrl = "https://files.example/u/main/hexak.json";


    /**
     * Reads the bundled asset "haweh.json" as text, joining lines with '\n' and adding no trailing
     * newline, so lines "a" and "b" give "a\nb". Returns null if the asset can't be opened or
     * read, and the reader is closed in every case.
     */
    private String readAssetJson(Context context) {
        BufferedReader reader = null;
        try {
            StringBuilder builder = new StringBuilder();
            InputStream inputStream = context.getAssets().open("haweh.json");
            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            boolean first = true;
            while ((line = reader.readLine()) != null) {
                if (first) {
                    first = false;
                } else {
                    builder.append('\n');
                }
                builder.append(line);
            }
            return builder.toString();
        } catch (IOException e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
    /**
     * Counts the device as online only when an active network exists and reports itself both
     * available and connected. Any exception gives false.
     */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
            return connectivityManager.getActiveNetworkInfo() != null
                    && connectivityManager.getActiveNetworkInfo().isAvailable()
                    && connectivityManager.getActiveNetworkInfo().isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Appends lines with no separator, so line breaks are dropped, unlike readAssetJson. When store
     * is true, the result is also stored as the cached JSON. A failure to store is ignored and the
     * text is still returned. Returns null on IOException.
     */
    protected String readReader(Reader in, boolean store) {
        try {
            BufferedReader reader = new BufferedReader(in);
            StringBuilder stringBuilder = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            if (store){
                try {
                    settings.setJson(stringBuilder.toString());
                } catch (Exception e){}
            }
            return stringBuilder.toString();
        } catch (IOException ignored) {}
        return null;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Must be set before the delayed runnables and the task run, because they build Intents
        // and read assets through it.
        instance = this;

        settings = new SleepTimer(this);


        // With isMyEnd set, the splash layout is hidden and a looping video fills the screen.
        // Nothing in this branch starts MainActivity.
        if (settings.isMyEnd()) {

            LinearLayout splashLayout = findViewById(R.id.myshab1);
            PlayerView playerView = findViewById(R.id.SimVid2);
            playerView.setVisibility(View.VISIBLE);
            splashLayout.setVisibility(View.GONE);

            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                    new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
            com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector =
                    new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(videoTrackSelectionFactory);

            // The player is built with an adaptive track selector. The view hides the playback
            // controls and stretches the video to fill.
            final SimpleExoPlayer player = new SimpleExoPlayer.Builder(getApplicationContext()).setTrackSelector(trackSelector).build();
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            playerView.setUseController(false);
            playerView.setPlayer(player);
            Uri videoUri;



            // The raw resource source is opened once here, and the factory below hands back this
            // same opened instance. That is why getUri can supply the URI the media source needs.
            final RawResourceDataSource rawDataSource = new RawResourceDataSource(this);
            DataSpec dataSpec = new DataSpec(RawResourceDataSource.buildRawResourceUri(R.raw.yarab));
            try {
                rawDataSource.open(dataSpec);
                DataSource.Factory factory =
                        new DataSource.Factory() {
                            @Override
                            public DataSource createDataSource() {
                                return rawDataSource;
                            }
                        };
                videoUri = rawDataSource.getUri();
                // the raw video is played in a loop
                LoopingMediaSource mediaSource = new LoopingMediaSource(new ProgressiveMediaSource.Factory(factory).createMediaSource(videoUri));


                player.prepare(mediaSource);
            } catch (RawResourceDataSource.RawResourceDataSourceException e) {
                // If the resource can't be opened, no media is prepared, but playWhenReady is
                // still set.
                e.printStackTrace();
            }
            player.setPlayWhenReady(true);
        } else {
            try {


                // The fetch starts 3 seconds after creation and the fallback below fires 9 seconds
                // after creation, so the fetch path has roughly 6 seconds to navigate first.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new FetchJsonTask().execute();
                    }
                }, 3000);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Fallback: if no other path has navigated yet, this replaces the cached
                        // JSON with the bundled asset and opens MainActivity.
                        if (claimNavigation()) {
                            settings.setJson(readAssetJson(instance));
                            Intent intent = new Intent(instance, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                }, 9000);
            }catch (Exception e) {
                // If scheduling throws, MainActivity opens at once and no JSON is stored on this
                // path.
                Intent intent = new Intent(instance, MainActivity.class);
                navigated = true;
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Sets navigated and tells whether it was still clear, so that of the main thread and the
     * OkHttp callback only one starts MainActivity.
     */
    private synchronized boolean claimNavigation() {
        // Being synchronized makes the read and the set one step, so two threads calling at once
        // can't both see false.
        boolean first = !navigated;
        navigated = true;
        return first;
    }

    /**
     * Runs the HTTP fetch off the main thread and returns JSON text, a cached copy or null.
     * onPostExecute then stores the result and navigates on the main thread.
     */
    private class FetchJsonTask extends AsyncTask<String, String, String> {
        HttpURLConnection urlConnection;
        URL url = null;
        @Override
        protected String doInBackground(String... args) {
            if (isNetworkAvailable()) {
                try {
                    url = new URL(jsonUrl);
                } catch (MalformedURLException e) {
                    return null;
                }

                // Both timeouts are 10 seconds. A failure to open the connection returns null
                // without trying the cache.
                try {
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setRequestMethod("GET");
                } catch (IOException e) {
                    return null;
                }

                try {
                    String ret = null;
                    // An HTTP 200 body is read with its line breaks dropped and is stored as the
                    // cache. Any other status returns the cached JSON instead. An IOException
                    // returns null, and the connection is disconnected in every case.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = urlConnection.getInputStream();
                        ret = readReader(new InputStreamReader(inputStream), true);
                    } else {
                        ret = settings.getJson();
                    }

                    return ret;
                } catch (IOException e) {
                    return null;
                } finally {
                    urlConnection.disconnect();
                }
            } else {
                try {
                    // Offline, the cached JSON is returned. If nothing was stored it is the empty
                    // string, which onPostExecute treats as a cue to retry with OkHttp.
                    return settings.getJson();
                }catch (Exception e) {
                    return null;
                }
            }
        }

        @Override
        protected void onPostExecute(String resp) {
            // The 9-second fallback may have opened MainActivity already.
            if (navigated) {
                return;
            }
            Intent intent = new Intent(instance, MainActivity.class);
            try {
                // A non-empty result replaces the cache. An empty one starts an asynchronous
                // OkHttp request for the same address. Its callbacks run later on a background
                // thread, while this method goes on to navigate without waiting.
                if (!resp.isEmpty()) {
                    settings.setJson(resp);
                } else {
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder().url(jsonUrl).build();
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // On a network failure, and if nothing has navigated yet, this stores
                            // the bundled asset JSON and opens MainActivity.
                            if (!claimNavigation()) {
                                return;
                            }
                            settings.setJson(readAssetJson(instance));
                            Intent intent = new Intent(instance, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // A non-success response leaves the stored JSON and the screen as they
                            // are. A success is stored, and opens MainActivity unless onPostExecute
                            // has opened it already.
                            if (response.isSuccessful()) {
                                settings.setJson(response.body().string());
                                if (!claimNavigation()) {
                                    return;
                                }
                                Intent intent = new Intent(instance, MainActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                // Closing releases the unread body of the non-success response.
                                response.close();
                            }
                        }
                    });
                }
            } catch (Exception e) {}
            // An empty cache is filled from the bundled asset before navigating. A later
            // successful OkHttp reply can still overwrite it.
            if (settings.getJson().isEmpty()) {
                settings.setJson(readAssetJson(instance));
            }
            // If the OkHttp callback or the fallback has already claimed navigation, this returns
            // without starting MainActivity a second time.
            if (!claimNavigation()) {
                return;
            }
            startActivity(intent);
            finish();
        }
    }
}
