package com.warkiz.widget;

/**
 * Stand-in for the IndicatorSeekBar library's listener: onStartTrackingTouch when a drag starts,
 * onSeeking with the progress, onStopTrackingTouch when the drag stops.
 */
public interface OnSeekChangeListener {
    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onSeeking(SeekParams seekParams);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
