/*
 * A SeekBar fixed to a 0 to 100 range. It forwards only moves made by the user to a one-method
 * listener, so progress set by code fires no callback.
 */
package com.alvatra.wantedpostermaker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The text-size seek bar, from 0 to 100, that reports each move the user makes.
 */
public class seekBaarCustom extends SeekBar {

    public interface OnProgressChangedListener {
        void onProgressChanged(int progress);
    }

    public seekBaarCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(100);
    }

    /**
     * Replaces any OnSeekBarChangeListener set earlier; the start and stop of tracking are
     * ignored.
     */
    public void setOnProgressChangedListener(final OnProgressChangedListener listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    listener.onProgressChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
