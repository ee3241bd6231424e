package app.product.model;

import android.content.Context;

import app.util.ui.AppHelper;

import org.json.JSONObject;

import java.util.Locale;

/** A user review of a product, with its stars and the sum of its votes. */
public class Comment {
    public int id;
    public int productId;
    public String productName;
    public String ownerName;
    public float rating;
    public int points;
    public String pointsText;
    public String time;
    public String text;

    public void parse(Context context, JSONObject json) {
        id = json.optInt("id");
        productId = json.optInt("product_id");
        productName = json.optString("product_name");
        ownerName = json.optString("owner");
        rating = (float) json.optDouble("rating", 0);
        points = json.optInt("points");
        // Signed, e.g. "+3" or "-1", in the app's digits.
        pointsText = AppHelper.localizeNumber(context, String.format(Locale.US, "%+d", points));
        time = json.optString("time");
        text = json.optString("text");
    }
}
