package com.brivedor.de.datasource;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.common.base.Predicate;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

/**
 * An HttpDataSource over OkHttp that asks for ICY metadata. When the response names an
 * icy-metaint, only the audio bytes reach the player, and each StreamTitle in the metadata blocks
 * goes to the TrackInfoListener.
 */
public class OkHttpDataSource extends BaseDataSource implements HttpDataSource {
    /**
     * The lazy match stops at the first "';", so a title that contains "';" is cut there.
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    private final Call.Factory callFactory;
    private final String userAgent;
    @Nullable
    private final Predicate<String> contentTypePredicate;
    @Nullable
    private final TrackInfoListener trackInfoListener;
    @Nullable
    private final CacheControl cacheControl;
    /**
     * The DataSpec's own headers are applied after these and replace any of the same name.
     */
    private final RequestProperties requestProperties = new RequestProperties();
    /**
     * read() runs on the player's loading thread, so listener calls are posted here to the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private DataSpec dataSpec;
    @Nullable
    private Response response;
    private BufferedInput input;
    private boolean opened;
    /** Audio bytes between two metadata blocks; 0 when the stream has no metadata. */
    private int metaInterval;
    /**
     * Audio bytes still to pass before the next metadata block. read() counts it down to 0.
     */
    private int audioBytesLeft;

    public OkHttpDataSource(Call.Factory callFactory, String userAgent,
                            @Nullable Predicate<String> contentTypePredicate,
                            @Nullable TransferListener transferListener,
                            @Nullable TrackInfoListener trackInfoListener,
                            @Nullable CacheControl cacheControl) {
        super(/* isNetwork= */ true);
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.contentTypePredicate = contentTypePredicate;
        this.trackInfoListener = trackInfoListener;
        this.cacheControl = cacheControl;
        if (transferListener != null) {
            addTransferListener(transferListener);
        }
    }

    @Nullable
    @Override
    public Uri getUri() {
        return response == null ? null : Uri.parse(response.request().url().toString());
    }

    @Override
    public int getResponseCode() {
        return response == null ? -1 : response.code();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return response == null ? Collections.emptyMap() : response.headers().toMultimap();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        requestProperties.set(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        requestProperties.remove(name);
    }

    @Override
    public void clearAllRequestProperties() {
        requestProperties.clear();
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        transferInitializing(dataSpec);
        Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString());
        if (cacheControl != null) {
            builder.cacheControl(cacheControl);
        }
        for (Map.Entry<String, String> property : requestProperties.getSnapshot().entrySet()) {
            builder.header(property.getKey(), property.getValue());
        }
        for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        // A Range header is sent only when part of the resource is asked for. Position 100 with
        // length 50 gives bytes=100-149; position 100 with an unset length gives bytes=100-.
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
            String range = "bytes=" + dataSpec.position + "-";
            if (dataSpec.length != C.LENGTH_UNSET) {
                range += dataSpec.position + dataSpec.length - 1;
            }
            builder.header("Range", range);
        }
        // These two are set after all other headers, so they override any caller value of the same
        // name.
        builder.header("User-Agent", userAgent);
        // Asks the server to interleave metadata. A server that does so answers with icy-metaint.
        builder.header("Icy-MetaData", "1");
        try {
            response = callFactory.newCall(builder.build()).execute();
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri, e, dataSpec,
                    HttpDataSourceException.TYPE_OPEN);
        }
        if (!response.isSuccessful()) {
            // The exception is built before closeResponse, which nulls response and would make
            // getResponseHeaders return empty.
            InvalidResponseCodeException exception = new InvalidResponseCodeException(response.code(),
                    response.message(), getResponseHeaders(), dataSpec);
            closeResponse();
            throw exception;
        }
        MediaType mediaType = response.body().contentType();
        // A missing Content-Type is tested as the empty string.
        String contentType = mediaType == null ? "" : mediaType.toString();
        if (contentTypePredicate != null && !contentTypePredicate.apply(contentType)) {
            closeResponse();
            throw new InvalidContentTypeException(contentType, dataSpec);
        }
        String metaint = response.header("icy-metaint");
        // A non-numeric icy-metaint throws NumberFormatException out of open().
        metaInterval = metaint == null ? 0 : Integer.parseInt(metaint.trim());
        audioBytesLeft = metaInterval;
        input = new BufferedInput(response.body().byteStream());
        opened = true;
        transferStarted(dataSpec);
        long contentLength = response.body().contentLength();
        // With metadata interleaved, Content-Length also counts the metadata bytes, so the length
        // is reported as unset.
        return metaInterval == 0 && contentLength != -1 ? contentLength : C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        // A request for 0 bytes returns 0 without touching the stream.
        if (readLength == 0) {
            return 0;
        }
        try {
            // At each interval boundary, exactly one metadata block is consumed before the next
            // audio byte.
            if (metaInterval > 0 && audioBytesLeft == 0) {
                readMetadata();
                audioBytesLeft = metaInterval;
            }
            int read = input.read(buffer, offset,
                    metaInterval > 0 ? Math.min(readLength, audioBytesLeft) : readLength);
            if (read == -1) {
                return C.RESULT_END_OF_INPUT;
            }
            // Reaches 0 exactly at the boundary, which the next call detects.
            audioBytesLeft -= read;
            bytesTransferred(read);
            return read;
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
        } catch (InterruptedException e) {
            // An interrupt surfaces as an InterruptedIOException inside the usual read error.
            throw new HttpDataSourceException(new InterruptedIOException(), dataSpec,
                    HttpDataSourceException.TYPE_READ);
        }
    }

    /**
     * Reads one metadata block: a length byte L, then L x 16 bytes, and reports its StreamTitle.
     */
    private void readMetadata() throws IOException, InterruptedException {
        // A length of 0 means the block is empty and there is nothing to parse.
        int length = input.read();
        if (length <= 0) {
            return;
        }
        // For example, L = 3 gives a 48-byte block.
        byte[] block = new byte[length * 16];
        input.readFully(block, 0, block.length);
        // readFully leaves the block buffered for the next read(); take it out of the audio.
        input.skip(block.length);
        Matcher matcher = STREAM_TITLE.matcher(new String(block, StandardCharsets.UTF_8));
        if (matcher.find() && trackInfoListener != null) {
            // The listener shows the title in a view, so it hears on the main thread.
            TrackInfo trackInfo = new TrackInfo(matcher.group(1));
            mainHandler.post(() -> trackInfoListener.onTrackInfo(trackInfo));
        }
    }

    @Override
    public void close() {
        // transferEnded is called only after a successful open, pairing with the single
        // transferStarted.
        if (opened) {
            opened = false;
            transferEnded();
        }
        closeResponse();
    }

    private void closeResponse() {
        if (response != null) {
            response.close();
            response = null;
        }
        // input wraps the response body, so it is dropped together with the response.
        input = null;
    }
}
