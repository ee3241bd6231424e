/*
 * Builds a product detail screen from its fragment arguments: year, running time, a language or
 * subtitle line, IMDb rate, HTML description, a teaser button, and clickable genre and tag chips.
 * Rows whose value is missing are hidden, and each chip row is filled only when its list is
 * present. A chip click opens ProductsListActivity filtered by that genre or tag, and onDestroy
 * detaches the fragment from both TagViews.
 */
package app.product.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.market.models.ListParams;
import com.welmenex.irib.market.models.ProductTag;
import com.welmenex.irib.market.product.ProductsListActivity;
import com.welmenex.irib.ui.widgets.TagView;
import com.welmenex.irib.ui.widgets.stv.SpannableTextView;

import java.util.ArrayList;
import java.util.List;

import app.util.ui.AppHelper;

/**
 * Shows the details of a product together with its genres and tags.
 */
public class ProductInfoFragment extends Fragment implements TagView.OnTagClickListener {
    public TagView genreTags;
    public TagView tagTags;

    /**
     * Kept as fields because the teaser button's click listener reads them after onCreateView
     * returns.
     */
    public String productName = "";
    public String productTeaser = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_product_info, container, false);
        // These start empty but are replaced by the bundle's lists, which may be null; the null
        // checks below then skip that chip row.
        List<ProductTag> genres = new ArrayList<>();
        List<ProductTag> tags = new ArrayList<>();

        String productDesc = "";
        String productYear = "";
        int productLength = 0;
        String productImdbRate = "";
        boolean productHasSub = false;

        Bundle b = getArguments();
        if (b != null) {
            productName = b.getString("productName");
            productTeaser = b.getString("productTeaser", "");

            productDesc = b.getString("productDesc", "");

            productYear = b.getString("productYear", "");
            productLength = b.getInt("productLength");
            // The teaser, description, year and IMDb rate default to empty, so the checks below
            // still work when a key is absent.
            productImdbRate = b.getString("productImdbRate", "");
            productHasSub = b.getBoolean("productHasSub");

            genres = b.getParcelableArrayList("productGenres");
            tags = b.getParcelableArrayList("productTags");
            b.getBoolean("productShowAd");
        }

        SpannableTextView yearView = v.findViewById(R.id.product_year);
        // The year goes through localizeNumber before formatting, and this row is never hidden,
        // even when the year is empty.
        AppHelper.setStyledText(yearView,
                getString(R.string.product_year,
                        AppHelper.localizeNumber(
                                getContext(),
                                productYear)), true);

        SpannableTextView lengthView = v.findViewById(R.id.product_length);
        AppHelper.setStyledText(lengthView,
                getString(R.string.product_minutes, productLength), true);
        // A length below 1 minute, including the default 0, hides the row.
        lengthView.setVisibility(productLength < 1?View.GONE:View.VISIBLE);

        SpannableTextView subView = v.findViewById(R.id.product_language_subtitle);
        // productHasSub picks the subtitle string; otherwise the language string is used.
        AppHelper.setStyledText(subView,
                getString(productHasSub?R.string.product_subtitle_persian:R.string.product_language_persian), true);

        SpannableTextView imdbView = v.findViewById(R.id.product_imdb_rate);
        AppHelper.setStyledText(imdbView, getString(R.string.product_imdb_rate, productImdbRate), true);
        // The row is hidden when no rate string was given.
        imdbView.setVisibility(productImdbRate.length() < 1?View.GONE:View.VISIBLE);

        TextView descriptionView = v.findViewById(R.id.product_description);
        // LinkMovementMethod makes the links in the HTML description tappable.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        AppHelper.setTextOrHide(descriptionView, Html.fromHtml(productDesc));
        v.findViewById(R.id.product_teaser_btn).setVisibility(
                productTeaser.isEmpty()?View.GONE:View.VISIBLE);
        v.findViewById(R.id.product_teaser_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plays the teaser URL under the product name; the remaining arguments are null,
                // empty, zero or false.
                AppHelper.openPlayer(requireActivity(),
                        null, productName, productTeaser, null, "", 0L, null, false, false);
            }
        });

        if (genres != null) {
            // Genre chips use the accent colour and tag chips the foreground colour; each chip
            // carries the ProductTag id that onTagClick sends.
            genreTags = v.findViewById(R.id.product_genres);
            ArrayList<TagView.Tag> tg = new ArrayList<>();
            for (ProductTag p : genres) {
                tg.add(new TagView.Tag(p.name, p.id, getResources().getColor(R.color.theme_accent_alt)));
            }
            genreTags.setTags(tg, " ", getString(R.string.product_genres_title),
                    getResources().getColor(R.color.secondary_text_dark));
            // Set after setTags, so clicks on these chips reach onTagClick.
            genreTags.listener = this;
        }
        if (tags != null) {
            tagTags = v.findViewById(R.id.product_tags);
            ArrayList<TagView.Tag> tg = new ArrayList<>();
            for (ProductTag p : tags) {
                tg.add(new TagView.Tag(p.name, p.id, getResources().getColor(R.color.theme_fg_dark)));
            }
            tagTags.setTags(tg, " ", getString(R.string.product_tags_title),
                    getResources().getColor(R.color.secondary_text_dark));
            tagTags.listener = this;
        }

        return v;
    }

    @Override
    public void onTagClick(TagView.Tag tag) {
        // A genre chip lists its genre, any other chip its tag, under the chip's name.
        ListParams params = new ListParams();
        // When genreTags was never set because the genre list was absent, every click is treated
        // as a tag.
        if (genreTags != null && genreTags.tags.contains(tag)) params.genre = tag.id;
        else params.tag = tag.id;
        Intent intent = new Intent(getActivity(), ProductsListActivity.class);
        intent.putExtra("productsParams", params);
        intent.putExtra("caption", tag.name);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // Either field is null when its list was absent; the catch lets onDestroy still reach
        // super.onDestroy.
        try {
            tagTags.listener = null;
            genreTags.listener = null;
        } catch (Exception ex) {
            // do nothing
        }
        super.onDestroy();
    }
}
