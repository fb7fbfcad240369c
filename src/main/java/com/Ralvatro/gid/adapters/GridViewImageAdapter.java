package com.Ralvatro.gid.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.Ralvatro.gid.GoogleImageBean;
import com.Ralvatro.gid.R;
import com.Ralvatro.gid.utils.AssortedUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Shows the thumbnail of each result in a square cell a third of the screen wide. It reads the
 * list that it is given, so the screens change that list and call notifyDataSetChanged.
 */
public class GridViewImageAdapter extends BaseAdapter {
    /**
     * The caller's list itself is kept, so its changes show here once notifyDataSetChanged is
     * called.
     */
    private ArrayList<GoogleImageBean> images;
    protected Activity activity;

    public GridViewImageAdapter(ArrayList<GoogleImageBean> images, Activity activity) {
        this.images = images;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public GoogleImageBean getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as id, so ids do not stay with a result when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Picasso cancels a recycled view's earlier request and shows the placeholder, so an old
        // thumbnail does not stay in a reused cell.
        ImageView imageView = convertView == null ? new ImageView(activity) : (ImageView) convertView;
        // Example: a 1080-pixel-wide screen gives 360-pixel cells; integer division drops any
        // remainder.
        int size = AssortedUtils.GetScreenWidth(activity) / 3;
        imageView.setLayoutParams(new GridView.LayoutParams(size, size));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        showThumb(position, imageView);
        return imageView;
    }

    /** Loads the result's thumbnail into the view, with the placeholder while loading and on error. */
    protected void showThumb(int position, ImageView imageView) {
        Picasso.with(activity).load(getItem(position).getThumbUrl()).error(R.drawable.placeholder)
                .placeholder(R.drawable.placeholder).into(imageView);
    }
}
