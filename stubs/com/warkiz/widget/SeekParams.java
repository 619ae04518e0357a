package com.warkiz.widget;

/**
 * Stand-in for the IndicatorSeekBar library's seek event, with its progress.
 */
public class SeekParams {
    /**
     * Only progress is kept; the library's SeekParams also has fromUser, progressFloat and more.
     */
    public final int progress;

    SeekParams(int progress) {
        this.progress = progress;
    }
}
