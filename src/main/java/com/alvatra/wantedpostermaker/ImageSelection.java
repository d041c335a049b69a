/*
 * Adapter for the picker dialog's ListView. It builds each row as an ImageView 64dp high and
 * records the chosen image in a static field, which outlives both the adapter and the dialog.
 */
package com.alvatra.wantedpostermaker;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.alvatra.wantedpostermaker.util.ImageUtils;

/**
 * The rows of the image picker: row i shows icons[i]. Tapping it selects images[i] and cancels
 * the picker, whose cancel listener applies the selection. resource is the picker's layout; the
 * rows are built here.
 */
public class ImageSelection extends BaseAdapter {
    /**
     * -1 means no image has been chosen.
     */
    private static int selectedImage = -1;

    private final Context context;
    private final int[] images;
    private final int[] icons;
    private final Dialog dialog;

    public ImageSelection(Context context, int resource, int[] images, int[] icons, Dialog dialog) {
        this.context = context;
        this.images = images;
        this.icons = icons;
        this.dialog = dialog;
    }

    public static int getSelectedImage() {
        return selectedImage;
    }

    public static void setSelectedImage(int image) {
        selectedImage = image;
    }

    @Override
    public int getCount() {
        // The count comes from icons, so images needs at least as many entries. getItem and the
        // click read images at the same position as the icon.
        return icons.length;
    }

    @Override
    public Object getItem(int position) {
        return images[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given. The click listener is set again on every bind,
        // so a reused row selects the image for its new position.
        ImageView row = convertView != null ? (ImageView) convertView : new ImageView(context);
        row.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ImageUtils.dpToPx(context, 64)));
        row.setImageResource(icons[position]);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedImage = images[position];
                dialog.cancel();
            }
        });
        return row;
    }
}
