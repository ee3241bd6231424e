package app.util.ui.market.models;

import org.json.JSONObject;

/** The average stars (0-5) and the number of ratings of a product. */
public class RatingsInfo {
    public float average;
    public int count;

    public void parse(JSONObject rates) {
        average = (float) rates.optDouble("average", 0);
        count = rates.optInt("count");
    }
}
