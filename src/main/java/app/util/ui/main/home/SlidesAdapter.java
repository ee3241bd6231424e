/*
 * PagerAdapter that builds one full-size ImageView per slide on demand. instantiateItem adds the
 * view to the container and returns it as the page's key, isViewFromObject compares by identity,
 * and destroyItem removes the same view. The slide list is kept by reference, and taps go to the
 * listener with the slide shown.
 */
package app.util.ui.main.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.util.List;

import app.util.ui.main.models.Slide;

/**
 * One image page per slide, on the slide's background colour; a tap goes to the listener.
 */
public class SlidesAdapter extends PagerAdapter {
    public Context context;
    public List<Slide> slides;
    public Listener listener;

    public interface Listener {
        void onSlideClick(Slide slide);
    }

    public SlidesAdapter(Context context, List<Slide> slides, Listener listener) {
        this.context = context;
        this.slides = slides;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return slides.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the view itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Slide slide = slides.get(position);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The colour shows while the image loads, and alone when there is none.
        image.setBackgroundColor(slide.bgColor);
        // A null or empty URL skips Glide, leaving only the colour.
        if (slide.background != null && !slide.background.isEmpty())
            Glide.with(context).load(slide.background).into(image);
        image.setOnClickListener(v -> listener.onSlideClick(slide));
        // Each page fills the pager.
        container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the ImageView that instantiateItem returned.
        container.removeView((View) object);
    }
}
