package com.Ralvatro.gid;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Shows the full-size image at the "Url" extra, with the placeholder while loading and on error.
 */
public class FullImageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullimage);
        ImageView image = (ImageView) findViewById(R.id.fullImage);
        // The same drawable serves as placeholder and error image, so a failed load looks like one
        // still under way.
        Picasso.with(this).load(getIntent().getStringExtra("Url")).error(R.drawable.placeholder)
                .placeholder(R.drawable.placeholder).into(image);
    }
}
