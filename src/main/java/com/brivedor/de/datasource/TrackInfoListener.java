/*
 * Callback that a data source calls with track details taken from a stream.
 */
package com.brivedor.de.datasource;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
