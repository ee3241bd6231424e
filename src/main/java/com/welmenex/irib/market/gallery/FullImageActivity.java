package com.welmenex.irib.market.gallery;

import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welmenex.filmaa.Firouzeh.R;

import ir.yrajabi.BetterActivity;

/**
 * Shows the image at the "url" extra on its own, titled with the "caption" extra.
 */
public class FullImageActivity extends BetterActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_image);
        setTitle(getIntent().getStringExtra("caption"));
        ImageView image = findViewById(R.id.full_image);
        Glide.with(this).load(getIntent().getStringExtra("url"))
                .placeholder(R.drawable.image_placeholder)
                .into(image);
    }
}
