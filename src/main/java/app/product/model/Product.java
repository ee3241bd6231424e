package app.product.model;

import android.content.Context;

import app.util.ui.AppHelper;

import org.json.JSONObject;

/** A product card of a product list. */
public class Product {
    public int id;
    public String title;
    public String thumb;
    /** Drawable or colour resource behind the thumbnail and title, chosen by the list. */
    public int background;
    /** Above zero when the product is sold by subscription or purchase. */
    public int subscribed;
    /** The role of the listed person in this product (person lists only). */
    public CharSequence occupation;
    public CharSequence imdbRate;
    public boolean hd;
    public boolean multiple;
    public boolean onlineRelease;

    public void parse(Context context, JSONObject json) {
        id = json.optInt("id");
        title = json.optString("title");
        thumb = json.optString("thumb");
        subscribed = json.optInt("subscribed");
        occupation = json.optString("occupation");
        String rate = json.optString("imdb");
        imdbRate = rate.isEmpty() ? null : AppHelper.localizeNumber(context, rate);
        hd = json.optBoolean("hd");
        multiple = json.optBoolean("multiple");
        onlineRelease = json.optBoolean("online");
    }

    public boolean isOnlineRelease() {
        return onlineRelease;
    }
}
