/*
 * Holds what the product page shows. The constructor sets the id, and parse fills the fields from
 * a reply object, keeping that id when the reply has no "id". The files and sources come from
 * parseFiles, with only the sources filtered by the stream policy, and the genres and tags from
 * parseTags. parse assigns new lists rather than appending, so parsing again leaves no old
 * entries. buyType is not touched by parse.
 */
package app.util.ui.market.models;

import android.content.Context;

import com.welmenex.irib.market.models.ProductTag;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Everything the product page shows about one product. */
public class ProductData {
    public int id;
    public String name;
    public String imageUrl;
    public String thumbImage;
    /** The preview sprite image URL of the stream. */
    public String previewSpriteUrl;
    /** The subtitle (.srt) URL of the stream. */
    public String subtitleUrl;
    /** The demo stream of a paid product ("" when none). */
    public String streamUrl;
    /** The live stream of a ticket product, given once the user holds a ticket. */
    public String ticketStreamUrl;
    public boolean ticketStream;
    public boolean ticketSale;
    public int price;
    public String priceLabel;
    public boolean purchased;
    public boolean pack;
    public int type;
    /** Set from the reply's top level: "product" allows downloads. */
    public String buyType;
    public boolean fullChannel;
    public List<ProductFile> files = new ArrayList<>();
    public List<ProductFile> sources = new ArrayList<>();
    /** How long a ticket is valid, in hours. */
    public int duration;
    /** Minutes. */
    public int length;
    public String categoryId;
    public String categoryName;
    public int providerId;
    public boolean hd;
    public long visits;
    public String teaser;
    public String year;
    public String description;
    public String imdbRate;
    public boolean hasSub;
    public ArrayList<ProductTag> genres = new ArrayList<>();
    public ArrayList<ProductTag> tags = new ArrayList<>();
    public String summary;
    public String productCode;

    public ProductData(int productId) {
        id = productId;
    }

    /**
     * streamPolicy limits the play sources: "hls" keeps only HLS playlists, "file" only the other files,
     * anything else ("all") keeps every source.
     */
    public void parse(Context context, JSONObject json, String streamPolicy) {
        // The constructor's id is the fallback for a reply without "id".
        id = json.optInt("id", id);
        name = json.optString("name");
        imageUrl = json.optString("image");
        thumbImage = json.optString("thumb");
        previewSpriteUrl = json.optString("sprite");
        subtitleUrl = json.optString("subtitle");
        streamUrl = json.optString("stream");
        ticketStreamUrl = json.optString("ticket_stream_url");
        ticketStream = json.optBoolean("ticket_stream");
        ticketSale = json.optBoolean("ticket_sale");
        price = json.optInt("price");
        priceLabel = json.optString("price_label");
        purchased = json.optBoolean("purchased");
        pack = json.optBoolean("pack");
        type = json.optInt("type");
        duration = json.optInt("duration");
        length = json.optInt("length");
        categoryId = json.optString("category_id");
        categoryName = json.optString("category_name");
        providerId = json.optInt("provider_id");
        hd = json.optBoolean("hd");
        visits = json.optLong("visits");
        teaser = json.optString("teaser");
        year = json.optString("year");
        description = json.optString("description");
        imdbRate = json.optString("imdb");
        hasSub = json.optBoolean("has_sub");
        summary = json.optString("summary");
        productCode = json.optString("product_code");
        // Files are never filtered; only sources follow the stream policy.
        files = parseFiles(context, json.optJSONArray("files"), "all");
        sources = parseFiles(context, json.optJSONArray("sources"), streamPolicy);
        genres = parseTags(json.optJSONArray("genres"));
        tags = parseTags(json.optJSONArray("tags"));
    }

    public boolean isTicketStream() {
        return ticketStream;
    }

    public boolean isTicketSale() {
        return ticketSale;
    }

    /**
     * A null array gives an empty list.
     */
    public static List<ProductFile> parseFiles(Context context, JSONArray array, String policy) {
        List<ProductFile> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            ProductFile file = new ProductFile();
            file.parse(context, array.optJSONObject(i));
            // HLS is recognised by the ".m3u8" ending alone.
            boolean hls = file.url.endsWith(".m3u8");
            // With "hls", "a.mp4" fails the first clause and is skipped. With "file", "b.m3u8"
            // fails the second and is skipped. Any other policy matches neither clause and keeps
            // every file.
            if (!("hls".equals(policy) && !hls || "file".equals(policy) && hls))
                list.add(file);
        }
        return list;
    }

    /**
     * A null array gives an empty list.
     */
    public static ArrayList<ProductTag> parseTags(JSONArray array) {
        ArrayList<ProductTag> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject tag = array.optJSONObject(i);
            // Missing ids or names become empty strings.
            list.add(new ProductTag(tag.optString("id"), tag.optString("name")));
        }
        return list;
    }
}
