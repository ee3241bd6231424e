/*
 * Main screen: onCreate wires a navigation drawer, a bottom bar and a slides pager, then content
 * is switched by replacing the fragment in R.id.container. showSection is the central step: it
 * maps a Section to a toolbar title and a fragment with arguments, records it in currentSection
 * and saves the section's name under "last_section". It is reached from deep links handled once
 * per fresh creation by handleIntentData, from the static openSection helper, and from the
 * drawer's gift-code path. Slides arrive through onSlidesLoaded, also reachable via deliverSlides,
 * which rebuilds the pager each time. Drawer items and the options menu launch other activities,
 * links or dialogs.
 */
package com.welmenex.irib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.welmenex.account.AccountUtils;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.download.DownloadsActivity;
import com.welmenex.irib.market.models.ListParams;
import com.welmenex.irib.market.person.PersonsListActivity;
import com.welmenex.irib.market.product.ProductsListActivity;
import com.welmenex.service.pull.ui.MessagesDbActivity;
import com.roughike.bottombar.BottomBar;
import com.tmall.ultraviewpager.UltraViewPager;

import androidx.fragment.app.FragmentTransaction;

import io.github.inflationx.calligraphy3.TypefaceUtils;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util.ui.UiUtils;
import app.account.model.UserInfo;
import app.util.store.StoreLauncher;
import app.util.ui.AboutDialog;
import app.util.ui.AppHelper;
import app.util.ui.DrawerToggle;
import app.util.ui.GiftCodeDialog;
import app.util.ui.TabReselectListener;
import app.util.ui.TabSelectListener;
import app.account.ui.ResumeAction;
import app.util.ui.channels.ChannelCategoryFragment;
import app.util.ui.channels.ChannelListFragment;
import app.util.ui.api.DialogHelper;
import app.util.ui.main.categories.CategoriesFragment;
import app.util.ui.main.home.GenresFragment;
import app.util.ui.main.home.HomeFragment;
import app.util.ui.main.home.SlidesAdapter;
import app.util.ui.main.home.SlidesListener;
import app.util.ui.main.models.Slide;
import app.util.ui.main.persons.PersonsFragment;
import app.product.ui.ProductListFragment;

import core.config.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BetterActivity
        implements SlidesListener, SlidesAdapter.Listener {

    public NavigationView navigationView;
    public DrawerLayout drawerLayout;
    public BottomBar bottomBar;
    /**
     * Owned list reused across loads; onSlidesLoaded clears and refills it, then hands it to a
     * fresh SlidesAdapter.
     */
    public List<Slide> slides;
    /**
     * Delay from the latest onSlidesLoaded call, passed on to the pager's auto scroll.
     */
    public int autoScrollDelay;
    public UltraViewPager slidesPager;
    public AppBarLayout appBar;
    /**
     * Time in milliseconds of the last back press that showed the exit hint; starting at 0 means
     * the first press always shows the hint.
     */
    public long lastBackPressTime;

    /**
     * Starts the login flow with a resume action for the profile, then closes the drawer so it is
     * not open when the user returns.
     */
    public void openProfileAndCloseDrawer() {
        UiUtils.startLogin(this, ResumeAction.POR_SHOW_PROFILE);
        drawerLayout.closeDrawers();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean showIntro = AppConfig.showIntro;
        boolean showTutorial = AppConfig.showTutorial;
        setContentView(R.layout.activity_main);

        /*Setup appBar*/
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        slidesPager = (UltraViewPager) findViewById(R.id.slidespager);
        // Starts empty so slides and the adapter code never see null before the first load.
        slides = new ArrayList<>();
        appBar = (AppBarLayout) findViewById(R.id.appbar);

        /*Setup navigation*/
        navigationView = (NavigationView) findViewById(R.id.navigation_drawer);
        // The header click and item listeners below use drawerLayout, which is assigned only
        // further down; this works because they run later, on user taps.
        View headerView = navigationView.getHeaderView(0);
        boolean useSlides = AppConfig.useSlides;
        navigationView.inflateMenu(R.menu.drawer);
        if (headerView != null) {
            headerView.setOnClickListener(view -> openProfileAndCloseDrawer());
        }
        navigationView.setNavigationItemSelectedListener(
                (MenuItem menuItem) -> {
                    drawerLayout.closeDrawers();
                    onDrawerItemSelected(menuItem);
                    // Returning true marks the tapped item as handled and selected.
                    return true;
                }
        );

        /*Setup drawer*/
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        DrawerToggle drawerToggle = new DrawerToggle(this,
                this, drawerLayout, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close, headerView);
        drawerLayout.addDrawerListener(drawerToggle);
        // Aligns the toggle's icon with the drawer's current open or closed state.
        drawerToggle.syncState();

        // bottom navigation
        bottomBar = (BottomBar) findViewById(R.id.bottom_navigation);
        // The tab listeners receive this activity and react to tab selection and reselection.
        bottomBar.setOnTabSelectListener(new TabSelectListener(this));
        // Tab titles are loaded with the same default font file that App gives Calligraphy, so
        // they match the rest of the UI.
        bottomBar.setTabTitleTypeface(
                TypefaceUtils.load(getAssets(), getString(R.string.font_default_file))
        );
        bottomBar.setOnTabReselectListener(new TabReselectListener(this));

        /*handle the launch intent after the views are set up*/
        if (savedInstanceState == null) {
            // savedInstanceState is null only on a fresh creation, so a deep link is not applied
            // again after the activity is recreated; posting defers it until onCreate has
            // finished.
            new Handler().post(this::handleIntentData);
        }
        /*Show notice if vpn is on*/
        if (AppHelper.isVpnActive(this)) {
            Snackbar snackbar = Snackbar.make(
                    findViewById(R.id.container),
                    R.string.toast_turn_vpn_off_to_speedup,
                    Snackbar.LENGTH_INDEFINITE
            );
            // The empty action only gives the indefinite snackbar an OK button, since tapping a
            // snackbar action dismisses it.
            snackbar.setAction(R.string.dialog_ok, view -> { });
            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.theme_white));
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(
                    getResources().getColor(R.color.theme_fg_black)
            );
            snackbar.show();
        }
    }

    public final void showSection(Section section) {
        int titleRes;

        // The first switch picks only the toolbar title; a section may get its own title yet still
        // fall to HomeFragment below, e.g. SECTION_MOVIES gives title main_film with a
        // HomeFragment and an empty bundle.
        switch (section) {
            case SECTION_MOVIES:
                titleRes = R.string.main_film;
                break;
            case SECTION_CLIPS:
                titleRes = R.string.main_clip;
                break;
            case SECTION_WEBCAM:
                titleRes = R.string.main_cams;
                break;
            case SECTION_TV:
                titleRes = R.string.main_tv;
                break;
            case SECTION_ZIARAT:
                titleRes = R.string.main_ziarat;
                break;
            case SECTION_RADIO:
                titleRes = R.string.main_radio;
                break;
            case SECTION_GENRES:
                titleRes = R.string.main_genres;
                break;
            case SECTION_CATS:
                titleRes = R.string.main_cats;
                break;
            case SECTION_PERSONS:
                titleRes = R.string.main_persons;
                break;
            case SECTION_MAIN:
                titleRes = R.string.main_featured;
                break;
            case SECTION_BOOKMARKS:
                titleRes = R.string.profile_section_favorites;
                break;
            default:
                titleRes = R.string.app_name;
        }

        String title = getString(titleRes);
        Fragment fragment;
        Bundle bundle = new Bundle();
        // Set before the fragment is built, so openSearch and the saved "last_section" entry
        // (stored as name(), so renaming a constant changes the saved value) both see the new
        // section.
        currentSection = section;
        switch (section) {
            case SECTION_TV:
                fragment = new ChannelListFragment();
                // TV, radio and webcam share ChannelListFragment and differ only in chType 0, 1 or
                // 2; SECTION_ZIARAT reuses chType 2 with chCat 1 in a category fragment.
                bundle.putInt("chType", 0);
                break;
            case SECTION_RADIO:
                fragment = new ChannelListFragment();
                bundle.putInt("chType", 1);
                break;
            case SECTION_WEBCAM:
                fragment = new ChannelListFragment();
                bundle.putInt("chType", 2);
                break;
            case SECTION_ZIARAT:
                fragment = new ChannelCategoryFragment();
                bundle.putInt("chType", 2);
                bundle.putInt("chCat", 1);
                break;
            case SECTION_GENRES:
                fragment = new GenresFragment();
                break;
            case SECTION_CATS:
                fragment = new CategoriesFragment();
                break;
            case SECTION_PERSONS:
                fragment = new PersonsFragment();
                bundle.putBoolean("personFullList", true);
                break;
            case SECTION_BOOKMARKS:
                fragment = new ProductListFragment();
                ListParams params = new ListParams();
                params.favorite = "1";
                bundle.putParcelable("productsParams", params);
                // Traced through onSlidesLoaded, a null array empties the list, so the pager is
                // hidden while bookmarks are shown.
                deliverSlides(this, null, 0); // no slides
                break;
            case SECTION_MAIN:
            default:
                fragment = new HomeFragment();
        }
        // Every fragment gets a bundle, even when nothing was put into it.
        fragment.setArguments(bundle);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // enter/exit animations
        transaction.setCustomAnimations(R.anim.slide_from_left, R.anim.push_to_right, 0, 0);
        // Not added to the back stack, so switching sections creates no entries for onBackPressed
        // to pop; the zeros above mean no pop animations.
        transaction.replace(R.id.container, fragment, null);
        transaction.commit();

        // The title gets a leading space before it is shown on the toolbar.
        if (title != null) {
            toolbar.setTitle(" " + title);
        }

        // save progression
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("last_section", currentSection.name()).apply();
    }

    public void onDrawerItemSelected(MenuItem menuItem) {
        Intent intent; // to launch new activities
        // An id that matches no case is ignored and the drawer just stays closed.
        switch (menuItem.getItemId()) {
            case R.id.telegram:
                AppHelper.openLink(this, getString(R.string.telegram_link));
                break;
            case R.id.subscription:
                UiUtils.startPurchase(this, 1554603, 0, 0);
                break;
            case R.id.downloads:
                intent = new Intent(this, DownloadsActivity.class);
                startActivity(intent);
                break;
            case R.id.messages:
                intent = new Intent(this, MessagesDbActivity.class);
                startActivity(intent);
                break;
            case R.id.other_apps:
                // The fallback link is opened only when the store launcher returns false.
                if (!StoreLauncher.openDeveloperApps(this, AppHelper.getStoreType(), getPackageName()))
                    AppHelper.openLink(this, "http://vendor.example/apps/dl.php?flavor=vendor");
                break;
            case R.id.giftcode:
                showGiftCode(null);
                break;
            case R.id.news:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://news.videoapp.example"));
                startActivity(intent);
                break;
            case R.id.bookmarks:
                intent = new Intent(this, ProductsListActivity.class);
                ListParams params = new ListParams();
                params.favorite = "1";
                // Bookmarks open as a sortable product list filtered by favorite "1", with caching
                // turned off for this list.
                intent.putExtra("productsParams", params);
                intent.putExtra("productsSortable", true);
                intent.putExtra("productsUseCache", false);
                intent.setPackage(getPackageName());
                startActivity(intent);
                break;
            case R.id.persons:
                intent = new Intent(this, PersonsListActivity.class);
                startActivity(intent);
                break;
            case R.id.instagram:
                AppHelper.openLink(this, getString(R.string.instagram_link));
                break;
            case R.id.support:
                AppHelper.openLink(this, "http://videoapp.example/contact");
                break;
            case R.id.help:
                AppHelper.openCustomTab(this, "http://videoapp.example/faq", 0);
                break;
            case R.id.aboutus:
                FragmentManager fm = getSupportFragmentManager();
                new AboutDialog().show(fm, "AboutFragment");
                break;
        }
    }

    /**
     * Each entry gives link, bg and bgcolor through optString, so a missing key yields an empty
     * string rather than an exception.
     */
    @Override
    public void onSlidesLoaded(JSONArray slidesArr, int autoScrollDelay) {
        slides.clear();
        if (slidesArr != null) {
            try {
                Slide slide;
                for (int i = 0; i < slidesArr.length(); i++) {
                    JSONObject slideObj = slidesArr.getJSONObject(i);
                    slide = new Slide();
                    slide.link = slideObj.optString("link");
                    /* bgcolor handler*/
                    try {
                        // parseColor throws on an empty or malformed value, e.g. when bgcolor is
                        // absent, and the catch then stores 0, a fully transparent color.
                        slide.bgColor = Color.parseColor(
                                slideObj.optString("bgcolor")
                        );
                    } catch (Exception e) {
                        slide.bgColor = 0;
                    }
                    slide.background = slideObj.optString("bg");
                    slides.add(slide);
                }
            } catch (JSONException ex) {
                // A JSONException stops the loop, keeping the slides parsed before the bad entry.
                ex.printStackTrace();
            }
        }

        /* randomize slides*/
        Collections.shuffle(slides);
        // The list was shuffled just above, so slide order varies from one load to the next.
        this.autoScrollDelay = autoScrollDelay;

        // reload view pager object
        if (slidesPager.getViewPager().getAdapter() != null) {
            // The old adapter is notified of the changed list before a new adapter replaces it.
            slidesPager.getViewPager().getAdapter().notifyDataSetChanged();
        }
        slidesPager.setAdapter(new SlidesAdapter(this, slides, MainActivity.this));
        // An empty list hides the pager entirely and skips indicator and auto scroll setup.
        if (slides.size() < 1) {
            slidesPager.setVisibility(View.GONE);
        } else {
            slidesPager.setVisibility(View.VISIBLE);
            // indicator
            // Any indicator from an earlier load is removed first, so repeated loads do not stack
            // indicators on the pager.
            slidesPager.initIndicator();
            slidesPager.getIndicator().setOrientation(UltraViewPager.Orientation.HORIZONTAL)
                    .setFocusColor(Color.WHITE)
                    .setNormalColor(Color.TRANSPARENT)
                    .setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                    .setStrokeColor(Color.WHITE)
                    .setStrokeWidth(1)
                    .setMargin(0, 0, 0, 4)
                    .setRadius(4)
                    // attach the configured indicator to the pager
                    .build();
            // auto scroll
            slidesPager.setAutoScroll(this.autoScrollDelay);
            // The multiscreen look is chosen by a boolean resource, so it can differ by device
            // configuration.
            if (getResources().getBoolean(R.bool.slides_multiscreen)) {
                slidesPager.setItemRatio(2.0d);
                slidesPager.setRatio(3.0f);
                slidesPager.setMultiScreen(0.6666667f);
                slidesPager.setInfiniteLoop(true);
                slidesPager.setAutoMeasureHeight(true);
            }
            // Expands the app bar with animation so newly loaded slides are in view.
            appBar.setExpanded(true, true);
        }
    }

    /**
     * A null or empty link makes the tap do nothing.
     */
    @Override
    public void onSlideClick(Slide slide) {
        // A slide opens its link the way other in-app links are opened.
        if (slide.link != null && slide.link.length() > 0) AppHelper.openUrl(this, slide.link, null);
    }

    /**
     * Rebuilds the drawer header from the stored account; an id of "0" takes the logged-out branch
     * with a login button.
     */
    public void initProfile(View header) {
        UserInfo user = AccountUtils.getUserInfo(this);
        View btn;
        int helpTextRes;
        String helpTag;

        if (!user.id.equals("0")) {
            String name;
            // The display name falls back from name to the localized mobile number, then to the
            // username if that is still empty.
            if (user.name.length() > 0) {
                name = user.name;
            } else {
                name = AppHelper.localizeNumber(this, user.mobile);
            }
            if (name.length() < 1) {
                name = user.username;
            }
            AppHelper.setTextViewById(navigationView, R.id.navigation_profile_name, name);
            // setTextViewById returns the view it filled, which is why the click listener can be
            // chained.
            AppHelper.setTextViewById(navigationView, R.id.navigation_profile_btn,
                    getString(R.string.title_profile))
                    .setOnClickListener(view -> openProfileAndCloseDrawer());
            btn = header.findViewById(R.id.navigation_profile_btn);
            helpTextRes = R.string.showcase_drawer_profile_info;
            helpTag = "profile_info";
        } else {
            AppHelper.setTextViewById(navigationView, R.id.navigation_profile_btn,
                    getString(R.string.profile_navigation_reg_login))
                    .setOnClickListener(view -> openProfileAndCloseDrawer());
            btn = header.findViewById(R.id.navigation_profile_btn);
            helpTextRes = R.string.showcase_drawer_profile_login;
            helpTag = "profile_login";
        }
        // Both branches end by showing a showcase hint on the header button, with the tag chosen
        // above.
        showShowcase(this, btn, helpTextRes, helpTag);
    }

    @Override
    public void onBackPressed() {
        // The order matters: an open drawer is closed first, then back-stack fragments are popped,
        // and only then is exiting considered.
        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawer(navigationView, true);
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                FragmentManager fm = getSupportFragmentManager();
                fm.popBackStack();
            } else if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                // Exits only if the previous hint came less than 2000 ms ago, e.g. hint at 10000
                // and press at 11500 exits, while a press at 12500 shows the hint again and resets
                // the time.
                super.onBackPressed();
            } else {
                showToast(R.string.main_double_back_exit_hint, Toast.LENGTH_SHORT, BetterActivity.ToastType.TOAST_INFO);
                lastBackPressTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onStop() {
        // Pending requests under this tag are cancelled before stopping, so their results do not
        // arrive on a stopped screen.
        DialogHelper.cancelRequests(this, BetterActivity.TAG);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Two menu resources are inflated into the same menu, so its items combine those of both.
        super.onCreateOptionsMenu(menu);
        // Inflate options menu
        getMenuInflater().inflate(R.menu.global, menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                openSearch();
                return true;
            case R.id.action_share_app:
                startActivity(new Intent(this, ShareActivity.class));
                return true;
            case R.id.action_feedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                return true;
            case R.id.action_latest_changes:
                showDialog(this, R.string.dialog_lastchanges_title,
                        R.string.last_changes, R.string.dialog_ok, 0, 0, null, null, null, false);
                return true;
            case R.id.action_clear_cache:
                // The cache is cleared first, then the confirmation dialog is shown.
                DialogHelper.clearCache(this);
                showDialog(this, 0, R.string.dialog_cache_cleared, R.string.dialog_ok, 0, 0, null, null, null, true);
                return true;
            case R.id.action_display_intro:
                boolean showIntro = AppConfig.showIntro;
                boolean showTutorial = AppConfig.showTutorial;
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 101:
                // Request 101 recreates the activity only when the result code is 1; other result
                // codes leave it as is.
                if (resultCode == 1)
                {
                    // refresh the activity
                    recreate();
                }
                break;
            case 100:
                // After request 100 finishes, with any result, the drawer header is rebuilt from
                // the current account.
                initProfile(navigationView.getHeaderView(0));
                break;
        }
    }

    public Section currentSection;

    /**
     * Persons open the persons list; any other section, or none yet, opens the product list with
     * its search expanded.
     */
    public final void openSearch() {
        Intent intent = new Intent(this,
                currentSection == Section.SECTION_PERSONS ? PersonsListActivity.class : ProductsListActivity.class);
        intent.putExtra("expandSearch", true);
        startActivity(intent);
    }

    public final void handleIntentData() {
        Uri data = getIntent().getData();
        if (data == null) return;
        String scheme = data.getScheme();
        if (scheme == null) return;
        String path;
        if (scheme.equals("filmaa")) {
            // with the custom scheme the host is the first path segment
            path = "/" + data.getHost() + data.getPath();
        } else {
            path = data.getPath();
        }
        if (path == null) return;
        Section section;
        if (path.startsWith("/videos")) {
            // Matching uses startsWith on the first segment and endsWith on the rest, so any path
            // under /videos ending in "movies" selects SECTION_MOVIES, and unmatched paths return
            // without changing anything.
            if (path.endsWith("movies"))
                section = Section.SECTION_MOVIES;
            else if (path.endsWith("clips"))
                section = Section.SECTION_CLIPS;
            else return;
        } else if (path.startsWith("/channels")) {
            if (path.endsWith("tv")) section = Section.SECTION_TV;
            else if (path.endsWith("radio"))
                section = Section.SECTION_RADIO;
            else if (path.endsWith("webcam"))
                section = Section.SECTION_WEBCAM;
            else return;
        } else if (path.startsWith("/giftcode")) {
            // A gift code path does not switch sections; the code query parameter may be null, and
            // showGiftCode accepts that.
            showGiftCode(data.getQueryParameter("code"));
            return;
        } else return;
        showSection(section);
    }

    public final void showGiftCode(String code) {
        // A follow-up link is built only when a code was given; otherwise null is passed on.
        String nextLink = code != null ? "http://videoapp.example/giftcode/?code=" +code : null;
        // Logged-out users go through login with a resume action carrying the link; logged-in
        // users get the dialog straight away, prefilled with the code.
        if (!AccountUtils.isLoggedIn(this)) {
            // handle gift code submit from start page
            UiUtils.startLogin(this, ResumeAction.POR_GIFTCODE_SUBMIT, nextLink, 0);
        } else {
            GiftCodeDialog dlg = GiftCodeDialog.newInstance(code);
            dlg.show(getSupportFragmentManager(), "GiftCodeDialog");
        }
    }

    /**
     * Sections are saved by name() in showSection, not by position, so reordering constants does
     * not change saved values.
     */
    public enum Section {
        SECTION_MOVIES,
        SECTION_CLIPS,
        SECTION_WEBCAM,
        SECTION_TV,
        SECTION_RADIO,
        SECTION_ZIARAT,
        SECTION_GENRES,
        SECTION_CATS,
        SECTION_PERSONS,
        SECTION_MAIN,
        SECTION_BOOKMARKS,
    }

    /**
     * Static entry point for callers holding a MainActivity reference; it simply switches
     * sections.
     */
    public static void openSection(MainActivity activity, Section section) {
        activity.showSection(section);
    }

    public static void deliverSlides(Activity activity, JSONArray slides, int autoScrollDelay) {
        // Does nothing unless the activity implements SlidesListener, so callers may pass any
        // activity.
        if (activity instanceof SlidesListener) ((SlidesListener) activity)
                .onSlidesLoaded(slides, autoScrollDelay);
    }

    public static void openSearchFrom(MainActivity activity) {
        // Static entry point that opens search for the activity's current section.
        activity.openSearch();
    }
}
