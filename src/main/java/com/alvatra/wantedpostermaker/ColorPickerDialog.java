/*
 * Builds in code a dialog whose content is a grid of 48dp square colour swatches, four to a row,
 * with the caller's current colour first and the fixed palette after it. Each swatch's click
 * listener holds its own colour, hands it to the listener and dismisses the dialog.
 */
package com.alvatra.wantedpostermaker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.alvatra.wantedpostermaker.util.ImageUtils;

/**
 * A palette of colour swatches under a title, starting with the initial colour. Tapping a swatch
 * hands its colour to the listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {
    /**
     * Twelve colours; with the initial colour in front they make 13 swatches.
     */
    private static final int[] PALETTE = {
            Color.BLACK, 0xff3c1f11, 0xff062827, Color.DKGRAY, Color.GRAY, Color.WHITE,
            Color.RED, 0xffff8800, Color.YELLOW, Color.GREEN, Color.BLUE, Color.MAGENTA
    };
    private static final int COLUMNS = 4;

    private final OnColorChangedListener listener;
    private final int initialColor;
    private final String title;

    public interface OnColorChangedListener {
        void onTextColorSelected(int color);
    }

    public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor,
            String title) {
        super(context);
        this.listener = listener;
        this.initialColor = initialColor;
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(title);
        LinearLayout palette = new LinearLayout(getContext());
        palette.setOrientation(LinearLayout.VERTICAL);
        palette.setBackgroundColor(Color.LTGRAY);
        // Both sizes go from dp to pixels, so the swatches keep their physical size on screens of
        // any density.
        int size = ImageUtils.dpToPx(getContext(), 48);
        int margin = ImageUtils.dpToPx(getContext(), 4);
        LinearLayout row = null;
        // Runs PALETTE.length + 1 times: index 0 is the initial colour and index i is PALETTE[i -
        // 1]. Rows start at 0, 4, 8 and 12, so the last row holds a single swatch. For example,
        // row 1, position 3 is index 7, which is PALETTE[6], red.
        for (int i = 0; i <= PALETTE.length; i++) {
            final int color = i == 0 ? initialColor : PALETTE[i - 1];
            // This is true at i = 0, so row is set before the first addView below.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                palette.addView(row);
            }
            View swatch = new View(getContext());
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTextColorSelected(color);
                    dismiss();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatch, params);
        }
        setContentView(palette);
    }
}
