package com.Ralvatro.gid.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.Ralvatro.gid.GoogleImageBean;
import com.Ralvatro.gid.R;

import java.util.ArrayList;

/**
 * Shows each result's thumbnail with a checkbox. The checkbox shows and writes the entry of the
 * selection array that the activity gave, which the activity reads when downloading.
 */
public class ImageAdapter extends GridViewImageAdapter {
    /**
     * The activity's own array, so its length must be at least the number of images or getView
     * throws.
     */
    private boolean[] selection;

    public ImageAdapter(ArrayList<GoogleImageBean> images, Activity activity, boolean[] selection) {
        super(images, activity);
        this.selection = selection;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.galleryitem, parent, false);
        }
        final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);
        checkBox.setChecked(selection[position]);
        // A new listener is set on every bind, so a recycled checkbox writes the position it shows
        // now, not the one it was first made for.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selection[position] = checkBox.isChecked();
            }
        });
        showThumb(position, (ImageView) convertView.findViewById(R.id.thumbImage));
        return convertView;
    }
}
