package com.warkiz.widget;

/**
 * Stand-in for the IndicatorSeekBar library's listener: a(bar) when a drag starts, onSeeking with
 * the progress, b(bar) when the drag stops.
 */
public interface OnSeekChangeListener {
    void a(IndicatorSeekBar seekBar);

    void onSeeking(SeekParams seekParams);

    void b(IndicatorSeekBar seekBar);
}
