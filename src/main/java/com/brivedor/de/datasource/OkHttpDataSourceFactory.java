package com.brivedor.de.datasource;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import okhttp3.CacheControl;
import okhttp3.Call;

/**
 * Builds data sources that fetch over the given OkHttp call factory and pass track info to a
 * listener; no cache control is set from the public constructor.
 */
public final class OkHttpDataSourceFactory extends HttpDataSource.BaseFactory {

    private final TransferListener transferListener;

    private final Call.Factory callFactory;
    private final String userAgent;
    private final CacheControl cacheControl;
    private final TrackInfoListener listener;


    /**
     * @param callFactory A {@link Call.Factory} (typically an {@link okhttp3.OkHttpClient}) for use by the sources created by the factory.
     * @param userAgent   The user agent that will be used.
     * @param transferListener  An optional listener.
     */
    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent, TransferListener transferListener,
                                   TrackInfoListener listener) {
        this(callFactory, userAgent, transferListener, listener, /* cacheControl= */ null);
    }

    private OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent, TransferListener transferListener,
                                    TrackInfoListener listener, CacheControl cacheControl) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.transferListener = transferListener;
        this.listener = listener;
        this.cacheControl = cacheControl;
    }

    @Override
    protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties requestProperties) {
        // Every created source shares the same call factory, transfer listener and track info
        // listener; the request properties argument is not used.
        return new OkHttpDataSource(callFactory, userAgent, /* contentTypePredicate= */ null,
                transferListener, listener, cacheControl);
    }

}
