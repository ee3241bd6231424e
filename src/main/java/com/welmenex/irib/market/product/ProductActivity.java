/*
 * Shows one market product page. The product id comes from intent extras or a deep link. A
 * provisional header is drawn first, then the product and its ratings are requested from the
 * server. Replies reach onResponse keyed by request number: 2 fills the header, buttons, tabs and
 * menu, 14 fills the rating block, and 28 or 29 (favorite changes) reload the product. The watch,
 * download and menu handlers branch on login, ticket type, price and purchase state. They rely on
 * product having been filled by a request 2 reply. Login screens return through onActivityResult,
 * which stores the pending action in the intent and recreates the page so the action replays after
 * the next product reply.
 */
package com.welmenex.irib.market.product;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners;
import com.google.android.material.appbar.AppBarLayout;
import com.welmenex.account.AccountUtils;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.App;
import com.welmenex.irib.market.PurchaseActivity;
import com.welmenex.irib.market.category.CategoryActivity;
import com.welmenex.irib.market.gallery.FullImageActivity;
import com.welmenex.irib.market.models.ListParams;
import com.welmenex.irib.market.provider.ProviderActivity;
import com.welmenex.irib.ui.TabbedActivity;
import com.willy.ratingbar.ScaleRatingBar;

import ir.yrajabi.BetterActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.util.ui.UiUtils;
import app.util.ui.AppHelper;
import app.util.ui.TabTitles;
import app.account.ui.ResumeAction;
import app.network.ApiRequest;
import app.util.ui.api.DialogHelper;
import app.util.ui.image.transform.BlurTransformation;
import app.util.ui.market.models.ProductData;
import app.util.ui.market.models.ProductFile;
import app.util.ui.market.models.RatingsInfo;
import app.product.ui.ProductDataFragment;
import app.product.ui.ProductFilesAdapter;
import app.product.ui.ProductInfoFragment;
import app.product.ui.ProductListFragment;
import app.product.ui.ProductReportDialog;
import app.product.ui.ProductReviewDialog;
import app.product.ui.ProductSourceAdapter;
import app.product.ui.ReviewListFragment;
import app.product.ui.TicketDialogFragment;
import app.util.ui.market.section.ProductSectionFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for one product page. It receives button clicks, API replies for requests 2, 14, 28 and
 * 29, file actions from the download list, and the purchase callback from the ticket dialog.
 */
public class ProductActivity extends TabbedActivity implements View.OnClickListener, ApiRequest.PagedApiListener,
        ProductFilesAdapter.FileActionListener, TicketDialogFragment.PurchaseListener {
    /**
     * Holds whichever list dialog was shown last, either the download file list or the source
     * chooser; the source chooser's item click and onStop both dismiss it.
     */
    public AlertDialog dialog;
    public ImageView productImage;
    public TextView toolbarProductName;
    /**
     * Zero when a deep link has a missing or non-numeric id; it is sent as the "product" parameter
     * of every request.
     */
    public int productId;
    /**
     * Starts empty; the intent's thumbnail extra replaces it when a bundle is present.
     */
    public String thumbImage;
    /**
     * Null until the first API reply, because onResponse creates it lazily for any request number.
     */
    public ProductData product;
    /**
     * Read from the "favorit" key of a request 2 reply; it picks the bookmark icon and is negated
     * when the menu item is tapped.
     */
    public boolean favorite;
    /**
     * Read from the request 2 reply and passed only to the info tab as "productShowAd".
     */
    public boolean showAd;
    /**
     * Action to replay once product data arrives; onActivityResult sets it through the intent
     * extra and the request 2 handler clears it.
     */
    public ResumeAction actionAfterLogin;
    /**
     * Passed as the reload flag of the first product request; a deep link without a "reload"
     * parameter turns it off.
     */
    public boolean shouldReload;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
        String caption = "";
        setTitle("");
        thumbImage = "";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            productId = bundle.getInt("productID");
            caption = bundle.getString("productName");
            thumbImage = bundle.getString("productThumbImage");
            // This extra is put back by onActivityResult before recreate(), which is how a login
            // result reaches the new instance.
            actionAfterLogin = (ResumeAction) bundle.get("actionAfterLogin");
        }
        // If launched from deep link
        shouldReload = true;
        Uri data = getIntent().getData();
        if (data != null) {
            String id = data.getQueryParameter("id");
            try {
                // A missing or non-numeric "id" in the link sets productId to 0.
                productId = Integer.parseInt(id);
            } catch (Exception e) {
                productId = 0;
            }
            // For example, a link with only id=5 loads product 5 with reload false, while id=5
            // together with a reload parameter keeps it true; the parameter's value is not read.
            if (data.getQueryParameter("reload") == null)
                shouldReload = false;
        }
        // Draws the header from intent data before the server replies; toolbarProductName is still
        // null here, so only the large title is set.
        bindHeader(caption, thumbImage);
        loadProduct(shouldReload);
        // Registers the page with the shared download controller that later receives startDownload
        // and pauseDownload calls.
        App.getDownloadController().register(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.product_watch_btn:
                onWatchClicked();
                break;
            case R.id.product_download_btn:
                // A signed-out user sees a dialog whose positive button starts login with request
                // code 100 and no resume action.
                if (!AccountUtils.isLoggedIn(this))
                    BetterActivity.showDialog(this, 0, R.string.dialog_login_needed_to_download,
                            R.string.dialog_cancel, R.string.dialog_login_to_download, 0, null, this::onLoginDialogClick,
                            null, true);
                else {
                    final List<ProductFile> files = product.files;
                    // Free products, or those with buy_type "product", list their files for
                    // download; every other case opens the ticket or purchase flow. For example, a
                    // price of 0 always lists files whatever the buy type.
                    if (product.price <= 0 || product.buyType.equals("product")) {
                        final ProductFilesAdapter adapter = new ProductFilesAdapter(files, this);
                        View view2 = getLayoutInflater().inflate(R.layout.list_rv_titled, null);
                        RecyclerView listView = view2.findViewById(R.id.base_list);
                        TextView listTitle = view2.findViewById(R.id.list_title);
                        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                        listView.setHasFixedSize(true);
                        listView.setAdapter(adapter);
                        listTitle.setText(R.string.product_dl_select);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
                        builder.setView(view2);
                        dialog = builder.create();
                        // Closing the file list stops the adapter's timer through
                        // cancelDownloadList.
                        dialog.setOnDismissListener(d -> cancelDownloadList(adapter, d));
                        dialog.show();
                    } else
                        showTicketDialog();
                }
                break;
            case R.id.product_category:
                intent = new Intent(this, CategoryActivity.class);
                intent.putExtra("catID", product.categoryId);
                startActivity(intent);
                break;
            case R.id.product_provider:
                if (product == null) break;
                intent = new Intent(this, ProviderActivity.class);
                intent.putExtra("providerID", product.providerId);
                intent.putExtra("providerRef", "ProductPage");
                startActivity(intent);
                break;
            case R.id.product_image_small:
                if (product == null) break;
                intent = new Intent(this, FullImageActivity.class);
                intent.putExtra("url", product.imageUrl);
                intent.putExtra("caption", product.name);
                // Shares the small image with the full-screen gallery as a scene transition, under
                // the transition name from resources.
                ActivityOptionsCompat sceneTransitionAnimation = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                        productImage, getString(R.string.transition_product_thumb_image));
                ContextCompat.startActivity(this, intent, sceneTransitionAnimation.toBundle());
                break;
            case R.id.product_rating_layout:
                // Opens the review dialog with no preset rating; signed-out users are sent to
                // login instead.
                showReviewDialog(0);
                break;
            case R.id.product_retry_btn:
                // Hides the retry button before reloading; onRetryFromError or onRequestDone shows
                // it again if request 2 fails again.
                view.setVisibility(View.GONE);
                loadProduct(true);
                break;
        }
    }

    /**
     * Cancels and purges the adapter's timer when the download file dialog is dismissed.
     */
    public static void cancelDownloadList(ProductFilesAdapter adapter, DialogInterface d) {
        adapter.timer.cancel();
        adapter.timer.purge();
    }

    @Override
    public void onFileClicked(ProductFile productFile) {
        // Copies the product image URL onto the file before handing it to the download controller.
        productFile.image = product.imageUrl;
        App.getDownloadController().startDownload(getSupportFragmentManager(), productFile, null);
    }

    public void onLoginDialogClick(DialogInterface d, int i) {
        // Request code 100 brings the login result back to onActivityResult; with POR_NONE nothing
        // replays afterwards.
        UiUtils.startLogin(this, ResumeAction.POR_NONE, null, 100);
    }

    @Override
    public void onStartDownload(ProductFile productFile) {
        // Same path as onFileClicked: the product image is attached, then the download controller
        // starts the download.
        productFile.image = product.imageUrl;
        App.getDownloadController().startDownload(getSupportFragmentManager(), productFile, null);
    }

    /**
     * Checks in this order: login, ticket stream, free or purchased, a direct stream URL, and
     * otherwise the ticket flow. For example, a signed-in user on a free, non-pack product with
     * one source plays that source at once.
     */
    public final void onWatchClicked() {
        if (!AccountUtils.isLoggedIn(this))
            UiUtils.startLogin(this, ResumeAction.POR_WATCH_PRODUCT, null, 100);
        else if (product.isTicketStream()) {
            // A ticket stream that already has a valid stream URL plays it directly, with the ad
            // decision from shouldShowAd.
            if (AppHelper.isValid(product.ticketStreamUrl))
                AppHelper.openPlayer(this, String.valueOf(product.id),
                        product.name, product.ticketStreamUrl, product.imageUrl, product.previewSpriteUrl, 0, product.subtitleUrl,
                        shouldShowAd(), false);
            else if (AccountUtils.getUserMobile(this).isEmpty())
                BetterActivity.showDialog(this, 0, R.string.dialog_ticket_mobile_required,
                        R.string.dialog_cancel, R.string.dialog_ticket_login_again, 0, null, (d, i) -> {
                            // Deletes the token and calls onWatchClicked again, so the branches
                            // are re-evaluated from the login check onward.
                            AccountUtils.deleteToken(this);
                            onWatchClicked();
                        }, null, true);
            else
                showTicketDialog();
        } else if (product.price <= 0 || product.purchased) {
            // Packs show a guide dialog instead of playing, since their content is reached through
            // the product list tab.
            if (product.pack)
                BetterActivity.showDialog(this, 0, R.string.product_pack_guide,
                        R.string.dialog_ok, 0, 0, null, null, null, true);
            else
                showSourceChooser(product.sources);
        } else if (product.streamUrl.length() > 0 && !product.pack)
            AppHelper.openPlayer(this, String.valueOf(product.id),
                    product.name, product.streamUrl, product.imageUrl, product.previewSpriteUrl, 0, product.subtitleUrl,
                    shouldShowAd(), true);
        else
            showTicketDialog();
    }

    public final void showTicketDialog() {
        // Ticket-sale products open TicketDialogFragment with title, price label and duration; its
        // purchase button comes back through onPurchase.
        if (product.isTicketSale()) {
            String name = product.name;
            String productPrice = product.priceLabel;
            int productDuration = product.duration;
            TicketDialogFragment frg = new TicketDialogFragment();
            Bundle args = new Bundle();
            args.putString("productTitle", name);
            args.putString("price", productPrice);
            args.putInt("duration", productDuration);
            frg.setArguments(args);
            frg.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme_Gray);
            frg.show(getSupportFragmentManager(), "ProductTicketDialog");
        } else
            UiUtils.startPurchase(this, 1554603, productId, 101);
    }

    /**
     * The rate argument is passed as "initialRate" to the review dialog.
     */
    public void showReviewDialog(float rate) {
        if (!AccountUtils.isLoggedIn(ProductActivity.this))
            UiUtils.startLogin(ProductActivity.this, ResumeAction.POR_WRITE_REVIEW, null
                    , 100);
        else {
            ProductReviewDialog frg = new ProductReviewDialog();
            frg.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogTheme_NoTitle);
            Bundle args = new Bundle();
            args.putInt("productID", productId);
            args.putFloat("initialRate", rate);
            frg.setArguments(args);
            frg.show(getSupportFragmentManager(), "reviewDialog");
        }
    }

    public final void loadProduct(boolean reload) {
        (findViewById(R.id.product_buttons_layout)).setVisibility(View.INVISIBLE);
        Map<String, String> map = new HashMap<>();
        map.put("product", String.valueOf(productId));
        map.put("callbackurl", "videoapp://product/?id=" + productId);
        // Two requests run together on one map, to which getUserAndToken adds the user and token.
        // Request 2 fills the page and request 14 the rating block. The callback URL uses
        // the same "id" query parameter that onCreate reads from a deep link.
        new ApiRequest(this, AccountUtils.getUserAndToken(this, map),
                2, this, findViewById(R.id.progress_view))
                .execute(BetterActivity.TAG, reload, 10);
        // Sends the same map, and the ratings request always asks for a reload, whatever flag
        // loadProduct received.
        new ApiRequest(this, map, 14, this, false)
                .execute(BetterActivity.TAG, true, 360);
    }

    /**
     * True sends request 28 and false sends request 29; both replies reload the product, which
     * refreshes favorite and the menu icon.
     */
    public final void toggleFavorite(boolean favorited) {
        if (!AccountUtils.isLoggedIn(this)) {
            UiUtils.startLogin(this, ResumeAction.POR_FAVORITE_PRODUCT, null, 100);
        } else {
            Map<String, String> map = new HashMap<>();
            map.put("product", String.valueOf(productId));
            ApiRequest request = new ApiRequest(this,
                    AccountUtils.getUserAndToken(this, map),
                    favorited ? 28 : 29, this, false);
            request.execute(BetterActivity.TAG, false, 10);
        }
    }

    /**
     * Called from onCreate with the caption and thumbnail from the intent, then on each product
     * reply with server data. The toolbar title exists only on the later calls.
     */
    public final void bindHeader(String caption, String url) {
        AppHelper.setText(findViewById(R.id.product_name), caption);
        // Set only after the first request 2 reply has looked up the toolbar view.
        if (toolbarProductName != null) toolbarProductName.setText(caption);
        productImage = findViewById(R.id.product_image_small);
        productImage.setOnClickListener(this);
        try {
            RequestBuilder<Drawable> fullRequest = Glide.with(this)
                    .asDrawable()
                    .load(url)
                    .placeholder(R.color.transparent);
            // Glide's corner order is top-left, top-right, bottom-right, bottom-left, so only the
            // top-right corner is rounded by 16 pixels.
            fullRequest
                    .fitCenter()
                    .transform(new GranularRoundedCorners(0, 16f, 0, 0))
                    .into(productImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The header background loads the same URL, center-cropped and blurred. Each load has its
        // own try, so one failing does not stop the other.
        try {
            ImageView imageView = findViewById(R.id.product_header_bg);
            RequestBuilder<Drawable> fullRequest = Glide.with(this)
                    .asDrawable()
                    .load(url)
                    .placeholder(R.color.transparent);
            fullRequest
                    .transform(new MultiTransformation<>(new CenterCrop(), new BlurTransformation(16, 2)))
                    .into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showRating(RatingsInfo info) {
        findViewById(R.id.product_rating_layout).setVisibility(View.VISIBLE);
        ScaleRatingBar ratingBar = findViewById(R.id.product_overall_rating);
        // Divides the average by five before passing it to the bar, so an average of 4.0 sets a
        // rating of 0.8.
        ratingBar.setRating(info.average / 5);
        ratingBar.setVisibility(View.VISIBLE);
        findViewById(R.id.product_rating_layout).setOnClickListener(this);
        String str;
        // Numbers are formatted in Locale.US before localizeNumber, so the format pattern always
        // receives ASCII digits.
        if (info.count < 1) str = getString(R.string.product_no_rating);
        else str = AppHelper.localizeNumber(this, String.format(Locale.US,
                getString(R.string.product_rating), info.average, info.count));
        AppHelper.setText(findViewById(R.id.product_rating_count), str);
        // The rating showcase appears only for unrated products whose id leaves remainder 2 when
        // divided by three, such as 14 but not 15, under the key "product_rate".
        if (info.count == 0 && productId % 3 == 2)
            showShowcase(this, ratingBar, R.string.showcase_product_rate, "product_rate");
    }

    public final void playStream(ProductFile source) {
        // Plays the chosen source from its own stored position, with the ad decision from
        // shouldShowAd.
        AppHelper.openPlayer(this, String.valueOf(product.id),
                product.name, source.url, product.imageUrl, product.previewSpriteUrl,
                source.position, product.subtitleUrl, shouldShowAd(), false);
    }

    public final boolean shouldShowAd() {
        // For example, a length of 90 on a product that is neither a full channel nor a ticket
        // sale shows ads, while a length of 2 never does.
        return product.length > 2 && !product.fullChannel && !product.isTicketSale();
    }

    public final void showSourceChooser(final List<ProductFile> sources) {
        // One source plays at once, none does nothing, and several open a list dialog whose item
        // click dismisses it and plays the picked source.
        if (sources.size() == 1)
            playStream(sources.get(0));
        else if (sources.size() > 1) {
            AdapterView.OnItemClickListener clickListener = (adapterView, view, i, l) -> {
                dialog.dismiss();
                playStream((ProductFile) adapterView.getItemAtPosition(i));
            };
            View view = getLayoutInflater().inflate(R.layout.base_list, null);
            final ListView listView = view.findViewById(R.id.base_list);
            final TextView title = view.findViewById(R.id.list_title);
            listView.setAdapter(new ProductSourceAdapter(this, sources));
            listView.setOnItemClickListener(clickListener);
            title.setText(R.string.product_play_select);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
            builder.setView(view);
            dialog = builder.create();
            dialog.show();
        }
    }

    /*TabbedActivity Impl*/

    public class ProductPagerAdapter extends FragmentPagerAdapter {
        /**
         * Built only in the request 2 handler, after product is parsed, because the tab titles and
         * pages 0 and 3 read product fields.
         */
        public ProductPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count always comes from productTabs, packs included, so packTabs must have
            // at least as many entries for getPageTitle to work.
            return TabTitles.productTabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(product.pack ? TabTitles.packTabs[position] : TabTitles.productTabs[position]);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frg;
            Bundle args = new Bundle();
            // Positions 1, 2 and 4 receive only the product id. Position 3 receives list
            // parameters, and position 0 and any unknown position get the info tab.
            switch (position) {
                case 1:
                    frg = new ProductSectionFragment();
                    args.putInt("productID", productId);
                    break;
                case 2:
                    frg = new ProductDataFragment();
                    args.putInt("productID", productId);
                    break;
                case 3:
                    frg = new ProductListFragment();
                    ListParams productsParams = new ListParams();
                    // A pack lists its own members by pack id. Other products list random related
                    // items by their first genre, and if the genre list is empty or missing the
                    // exception falls back to the product's category.
                    if (product.pack)
                        productsParams.packId = String.valueOf(product.id);
                    else {
                        productsParams.sort = "random";
                        try {
                            productsParams.genre = product.genres.get(0).id;
                        } catch (Exception ignore) {
                            productsParams.category = product.categoryId;
                        }
                    }
                    args.putParcelable("productsParams", productsParams);
                    break;
                case 4:
                    frg = new ReviewListFragment();
                    args.putInt("productID", productId);
                    break;
                case 0:
                default:
                    frg = new ProductInfoFragment();
                    args.putString("productName", product.name);
                    args.putString("productTeaser", product.teaser);
                    args.putInt("productLength", product.length);
                    // A year shorter than four characters, such as "98", is shown as "-".
                    args.putString("productYear", product.year.length() < 4 ? "-" : product.year);
                    args.putString("productDesc", product.description);
                    args.putString("productImdbRate", product.imdbRate);
                    args.putBoolean("productHasSub", product.hasSub);
                    args.putBoolean("productShowAd", showAd);
                    args.putParcelableArrayList("productGenres", product.genres);
                    args.putParcelableArrayList("productTags", product.tags);
                    break;
            }
            frg.setArguments(args);
            return frg;
        }
    }

    /*ApiListener Impl*/

    @Override
    public boolean onRetryFromError(int which) {
        // Only a product request failure shows the retry button; returning false is the value
        // handed back to ApiRequest.
        if (which == 2)
            findViewById(R.id.product_retry_btn).setVisibility(View.VISIBLE);
        return false;
    }

    @Override
    public void onResponse(int which, JSONObject result) {
        // Created for any reply, so a ratings reply arriving before the product reply still has an
        // object to work with.
        if (product == null) product = new ProductData(productId);
        switch (which) {
            case 2:
                try {
                    JSONObject json = result.getJSONObject("product");
                    // The stream policy defaults to "all" when the reply omits it.
                    product.parse(this, json, result.optString("streamPolicy", "all"));
                    favorite = result.optBoolean("favorit");
                    showAd = result.optBoolean("showAd");
                    product.buyType = result.optString("buy_type");
                    product.fullChannel = result.optBoolean("fullChannel");
                    // Reading this array throws when "chPr" is absent, which jumps to the catch;
                    // the fields above have already been set by then.
                    result.getJSONArray("chPr").length();
                } catch (JSONException ignore) {
                    ignore.printStackTrace();
                }
                final View view = getWindow().getDecorView().getRootView();
                if (view != null) {
                    AppBarLayout appBarLayout = findViewById(R.id.appbar);
                    if (appBarLayout != null) {
                        toolbarProductName = appBarLayout.findViewById(R.id.toolbar_product_name);
                        // Computed once, when the reply arrives. With a total scroll range of 400,
                        // range is 200: offset -100 keeps the toolbar name hidden, offset -300
                        // gives 100/400 times 2 = 0.5 alpha, and offset -400 gives full alpha.
                        int range = appBarLayout.getTotalScrollRange()/2;
                        appBarLayout.addOnOffsetChangedListener((appBarLayout1, verticalOffset) -> {
                            if(verticalOffset>-range) toolbarProductName.setAlpha(0);
                            else {
                                float alphaF = (float) Math.abs(verticalOffset+range)/appBarLayout1.getTotalScrollRange();
                                toolbarProductName.setAlpha(alphaF * 2);
                            }
                        });
                    }
                    // Rebinds the header with the server's name and thumbnail, and now the toolbar
                    // title is filled too.
                    bindHeader(product.name, product.thumbImage);

                    String cat = product.categoryName;
                    TextView catTv = view.findViewById(R.id.product_category);
                    AppHelper.setText(catTv, cat);
                    catTv.setOnClickListener(this);

                    boolean hdlabel = product.hd;
                    findViewById(R.id.product_hd_badge).setVisibility(hdlabel ? View.VISIBLE : View.GONE);

                    if (UiUtils.isStatsEnabled(this)) {
                        // A visit count of 12345 is formatted as "12,345" in Locale.US, then
                        // localized.
                        String stats = getString(R.string.product_visits_count)
                                + " " + AppHelper.localizeNumber(this, String.format(Locale.US,
                                "%,d", product.visits));
                        AppHelper.setText(view.findViewById(R.id.product_visits), stats);
                    }
                    findViewById(R.id.product_buttons_layout).setVisibility(View.VISIBLE);
                    // The label is reset on every reply, then changed to the ticket purchase text
                    // for a ticket stream without a valid URL, or for an unpurchased product of
                    // type 2.
                    AppHelper.setText(findViewById(R.id.product_watch_btn), getString(R.string.product_watch_btn));
                    if (product.isTicketStream() && !AppHelper.isValid(product.ticketStreamUrl))
                        AppHelper.setText(findViewById(R.id.product_watch_btn), getString(R.string.product_purchase_ticket_btn));
                    if (product.type == 2 && !product.purchased)
                        AppHelper.setText(findViewById(R.id.product_watch_btn), getString(R.string.product_purchase_ticket_btn));
                    // Ticket-sale products have no downloads, so that button is hidden.
                    if (product.isTicketSale())
                        findViewById(R.id.product_download_btn).setVisibility(View.GONE);

                    // Bind pagers
                    setupTabs(new ProductPagerAdapter(getSupportFragmentManager()), R.layout.tab_light);
                    // Packs open on tab 3, the list of their member products.
                    if (product.pack)
                        viewPager.setCurrentItem(3);

                    // Rebuilds the options menu, which stays empty while product is null.
                    invalidateOptionsMenu();
                    // Replays the action that needed a login once, only after product data has arrived;
                    // the intent drops it too, so a recreated page does not replay it.
                    // Ordinal 3 resumes watching, 4 opens the review dialog and 6 adds the
                    // favorite. Any other ordinal is ignored.
                    if (actionAfterLogin != null)
                        switch (actionAfterLogin.ordinal()) {
                            case 3:
                                onWatchClicked();
                                break;
                            case 4:
                                showReviewDialog(0);
                                break;
                            case 6:
                                toggleFavorite(true);
                                break;
                        }
                    actionAfterLogin = null;
                    getIntent().removeExtra("actionAfterLogin");
                }
                break;
            case 14:
                // If "rates" is missing, the info object keeps its defaults and the block reads as
                // unrated.
                RatingsInfo ratingsInfo = new RatingsInfo();
                try {
                    ratingsInfo.parse(result.getJSONObject("rates"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showRating(ratingsInfo);
                break;
            case 28:
            case 29:
                // After a favorite change the product is reloaded without the reload flag, which
                // refreshes favorite and the icon.
                loadProduct(false);
                break;
        }
    }

    @Override
    public boolean onRequestDone(final int which, boolean networkError) {
        if (which == 2)
            findViewById(R.id.product_retry_btn).setVisibility(View.VISIBLE);
        // A ratings error reply still shows the block, with an empty info object, so it reads
        // as "no rating".
        if (which == 14 && !networkError)
            showRating(new RatingsInfo());
        return false;
    }

    @Override
    public void onActivityResult(int request, int result, Intent extra) {
        super.onActivityResult(request, result, extra);
        // Clears any pending action first, so only a fresh login result can set one.
        actionAfterLogin = null;
        if (request == 100)
            if (result >= 1) {
                // The login result maps to an ordinal one lower. For example, result 4 gives
                // ordinal 3, which replays watching; results below 1, including cancel and
                // RESULT_OK, set nothing.
                ResumeAction action = ResumeAction.values()[result - 1];
                getIntent().putExtra("actionAfterLogin", action);
                // Recreating runs onCreate again, which reads the stored action from the intent
                // and reloads the product.
                recreate();
            }
        // Purchase and payment screens return under 101, and the product is reloaded to pick up
        // the new purchase state.
        if (request == 101)
            loadProduct(false);
        // A successful result for request 102 reopens the ticket flow.
        if (request == 102 && result == RESULT_OK)
            showTicketDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns without inflating anything until product exists; the request 2 handler
        // invalidates the menu once data is in.
        if (product == null) return true;
        getMenuInflater().inflate(R.menu.product, menu);
        menu.findItem(R.id.action_favorite_product).setIcon(favorite ?
                R.drawable.ic_action_bookmark_filled :
                R.drawable.ic_action_bookmark_empty);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_favorite_product:
                // Sends the opposite of the current state; the favorite flag itself changes only
                // with the reloaded product reply.
                toggleFavorite(!favorite);
                break;
            case R.id.action_share_product:
                // The share text joins the formatted name and summary, a product link with the id,
                // and the description converted from HTML to plain text.
                String shareText = getString(R.string.product_share_text, product.name, product.summary)
                    + "http://videoapp.example/product/?id=" + product.id;
                AppHelper.shareText(this, shareText + "\n\n" + Html.fromHtml(product.description));
                // Records the share through the activity's Firebase Analytics instance, with type
                // PRODUCT and the product's path.
                UiUtils.logShare(firebaseAnalytics, "PRODUCT",
                        product.name, "product/" + product.id);
                break;
            case R.id.action_report_product:
                // Reporting requires login; signed-out users go to login with no action to replay.
                if (!AccountUtils.isLoggedIn(this))
                    UiUtils.startLogin(this, ResumeAction.POR_NONE, null, 100);
                else {
                    ProductReportDialog frg = new ProductReportDialog();
                    frg.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Light_Dialog);
                    Bundle args = new Bundle();
                    args.putInt("productID", productId);
                    frg.setArguments(args);
                    frg.show(getSupportFragmentManager(), "reportDialog");
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * No thumbnail extra is added here, so the provisional header gets no image URL from this
     * launcher.
     */
    public static void start(Context context, int id, String caption) {
        Intent intent = new Intent(context, ProductActivity.class);
        intent.putExtra("productID", id);
        intent.putExtra("productName", caption);
        context.startActivity(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels in-flight requests tagged with the activity tag and closes any open list dialog
        // when the page stops.
        DialogHelper.cancelRequests(this, BetterActivity.TAG);
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    @Override
    public void onCancelDownload(ProductFile file) {

    }

    @Override
    public void onPauseDownload(ProductFile productFile) {
        // Forwards the pause request to the shared download controller.
        App.getDownloadController().pauseDownload(productFile);
    }

    @Override
    public void onPurchase() {
        // Called from the ticket dialog. Ticket streams pay by product code and other products
        // open PurchaseActivity without gifting; both use request code 101, so the product reloads
        // on return.
        if (product.isTicketStream()) {
            String productCode = product.productCode;
            AppHelper.startPayment(this, productCode, 101);
        } else {
            Intent intent = new Intent(this, PurchaseActivity.class);
            intent.putExtra("purchaseType", 1);
            intent.putExtra("productID", productId);
            intent.putExtra("canGift", false);
            startActivityForResult(intent, 101);
        }
    }
}
