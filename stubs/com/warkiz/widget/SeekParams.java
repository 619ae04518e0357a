package com.warkiz.widget;

/**
 * Stand-in for the IndicatorSeekBar library's seek event: b is the progress.
 */
public class SeekParams {
    public final int b;

    SeekParams(int progress) {
        b = progress;
    }
}
