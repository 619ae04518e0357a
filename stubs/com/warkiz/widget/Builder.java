package com.warkiz.widget;

import android.content.Context;

/**
 * Stand-in for the IndicatorSeekBar library's builder: b/a/c(float) set min, max and the start
 * progress; b/a/c(int) set the track, thumb and background colours.
 */
public class Builder {
    private final Context context;
    private float min = 0, max = 100, progress = 0;
    private int trackColor, thumbColor, backgroundColor;

    Builder(Context context) {
        this.context = context;
    }

    public Builder b(float min) {
        this.min = min;
        return this;
    }

    public Builder a(float max) {
        this.max = max;
        return this;
    }

    public Builder c(float progress) {
        this.progress = progress;
        return this;
    }

    public Builder b(int trackColor) {
        this.trackColor = trackColor;
        return this;
    }

    public Builder a(int thumbColor) {
        this.thumbColor = thumbColor;
        return this;
    }

    public Builder c(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public IndicatorSeekBar build() {
        return new IndicatorSeekBar(context, min, max, progress, trackColor, thumbColor, backgroundColor);
    }
}
