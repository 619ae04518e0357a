package com.warkiz.widget;

import android.content.Context;

/**
 * Stand-in for the IndicatorSeekBar library's builder: min, max and the start progress, and the
 * track progress, thumb and track background colours.
 */
public class Builder {
    private final Context context;
    private float min = 0, max = 100, progress = 0;
    private int trackColor, thumbColor, backgroundColor;

    Builder(Context context) {
        this.context = context;
    }

    public Builder min(float min) {
        this.min = min;
        return this;
    }

    public Builder max(float max) {
        this.max = max;
        return this;
    }

    public Builder progress(float progress) {
        this.progress = progress;
        return this;
    }

    public Builder trackProgressColor(int trackColor) {
        this.trackColor = trackColor;
        return this;
    }

    public Builder thumbColor(int thumbColor) {
        this.thumbColor = thumbColor;
        return this;
    }

    public Builder trackBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    /**
     * Yields a plain SeekBar that truncates min, max and progress to whole numbers, unlike the
     * library, which keeps float progress.
     */
    public IndicatorSeekBar build() {
        return new IndicatorSeekBar(context, min, max, progress, trackColor, thumbColor, backgroundColor);
    }
}
