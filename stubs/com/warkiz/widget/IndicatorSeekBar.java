package com.warkiz.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.SeekBar;

/**
 * Stand-in for the IndicatorSeekBar library, which no registry here serves: a plain working seek
 * bar from min to max with three colours, built through {@link Builder}, that reports start,
 * seeking and stop to an {@link OnSeekChangeListener}.
 */
public class IndicatorSeekBar extends SeekBar {

    IndicatorSeekBar(Context context, float min, float max, float progress,
                     int trackColor, int thumbColor, int backgroundColor) {
        super(context);
        // Bounds and progress are cut to int here, unlike the library's float values: 9.7 becomes
        // 9.
        setMax((int) max);
        setMin((int) min);
        setProgress((int) progress);
        setProgressTintList(ColorStateList.valueOf(trackColor));
        setThumbTintList(ColorStateList.valueOf(thumbColor));
        setProgressBackgroundTintList(ColorStateList.valueOf(backgroundColor));
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public void setOnSeekChangeListener(final OnSeekChangeListener listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onSeeking(new SeekParams(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(IndicatorSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(IndicatorSeekBar.this);
            }
        });
    }
}
