/*
 * Shows one provider's page: a navigation drawer, a collapsing header with avatar and header
 * image, a floating button that reflects the viewer's subscription, and two tabs. onCreate
 * resolves the provider id from extras, then from a deep-link id, then from a fixed fallback, and
 * starts loadProvider, which puts the button into a busy state. onResponse parses the reply into
 * the shared provider object, fills the header and gives the button its icon and listener. The two
 * failure callbacks turn it into a retry button instead. Purchase and login screens report back
 * through onActivityResult, which either recreates the activity or reloads without the cache.
 */
package com.welmenex.irib.market.provider;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.navigation.NavigationView;
import com.welmenex.account.AccountUtils;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.ShareActivity;
import com.welmenex.irib.download.DownloadsActivity;
import com.welmenex.irib.market.category.CategoriesActivity;
import com.welmenex.irib.market.models.ListParams;
import com.welmenex.irib.market.product.ProductsListActivity;
import com.welmenex.irib.ui.TabbedActivity;
import com.welmenex.service.pull.ui.MessagesDbActivity;

import androidx.fragment.app.FragmentPagerAdapter;

import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.util.HashMap;

import app.util.ui.UiUtils;
import app.account.model.UserInfo;
import app.util.ui.AppHelper;
import app.util.ui.GiftCodeDialog;
import app.util.ui.TabTitles;
import app.account.ui.ResumeAction;
import app.network.ApiRequest;
import app.util.ui.api.DialogHelper;
import app.util.ui.market.model.Provider;
import app.product.ui.ProductListFragment;
import app.util.ui.market.provider.ProviderFragment;
import app.util.ui.market.provider.ProviderHost;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderActivity extends TabbedActivity implements
		View.OnClickListener,
		ApiRequest.PagedApiListener,
		ProviderHost {

	/**
	 * Resolved once in onCreate and read by the tabs, the reload, the search action and the
	 * purchase flow.
	 */
	public int providerId;
	/**
	 * Sent as the ViewType of the analytics event in onResponse.
	 */
	public String providerRef;
	/**
	 * Created empty in onCreate and filled in place by onResponse; code that reads it before a
	 * reply is parsed sees a fresh Provider's values.
	 */
	public Provider provider;
	public FloatingActionButton infoButton;
	public NavigationView navigationView;
	public ImageView avatarImage;
	public DrawerLayout drawerLayout;

	/**
	 * The button shows progress and ignores taps until onResponse or showRetry gives it a
	 * new icon and listener.
	 */
	public final void loadProvider(int providerId, boolean useCache) {
		infoButton.setImageDrawable(null);
		infoButton.setOnClickListener(null);
		infoButton.setIndeterminate(true);
		HashMap<String, String> params = new HashMap<>();
		// The request built below is tagged with TAG so onStop can cancel it; passing useCache
		// false, as after a purchase, asks for fresh data rather than a cached reply.
		params.put("id", String.valueOf(providerId));
		(new ApiRequest(this, AccountUtils.getUserAndToken(this, params), 5, this, false))
				.execute(TAG, useCache, 240);
	}

	public void openProfile() {
		// Shared by the drawer header and the profile button in both login states; the drawer is
		// closed after the login screen is started.
		UiUtils.startLogin(this, ResumeAction.POR_SHOW_PROFILE);
		drawerLayout.closeDrawers();
	}

	public final void showProviderInfo() {
		//get item description
		View descrView = getLayoutInflater().inflate(R.layout.provider_info_dialog, null);
		// Phone, email and website are each set as label plus value, while the description below
		// is set only when present and is rendered from HTML.
		AppHelper.setTextViewById(descrView, R.id.provider_phone, getText(R.string.provider_phone_label) + " " + provider.phone);
		AppHelper.setTextViewById(descrView, R.id.provider_email, getText(R.string.provider_email_label) + " " + provider.email);
		AppHelper.setTextViewById(descrView, R.id.provider_website, getText(R.string.provider_website_label) + " " + provider.website);

		//check description
		if (provider.description != null)
			AppHelper.setTextViewById(descrView, R.id.provider_desc, Html.fromHtml(provider.description));

		showCustomDialog(provider.name, descrView , R.string.dialog_ok, 0, 0, null, null, null, true);
	}

	/**
	 * Refreshes the drawer header for the current user, then asks showShowcase for a tip on the
	 * profile button, under an id that differs between logged-in and logged-out users so each
	 * state has its own tip.
	 */
	public void initProfile(View view) {
		UserInfo uInfo = AccountUtils.getUserInfo(this);
		View target;
		String showcaseId;
		int showcaseString;
		// An id of "0" marks a user who is not logged in, who gets the login prompt in the else
		// branch.
		if (!uInfo.id.equals("0")) {
			// The display name falls back from name to localized mobile number to username: an
			// empty name with an empty mobile shows the username.
			String uDisplay = uInfo.name.length() > 0 ? uInfo.name : AppHelper.localizeNumber(this, uInfo.mobile);
			if (uDisplay.length()<1) uDisplay = uInfo.username;
			AppHelper.setTextViewById(navigationView, R.id.navigation_profile_name, uDisplay);
			AppHelper.setTextViewById(navigationView, R.id.navigation_profile_btn, getString(R.string.title_profile))
					.setOnClickListener(view1 -> openProfile());
			target = view.findViewById(R.id.navigation_profile_btn);
			showcaseId = "profile_info";
			showcaseString = R.string.showcase_drawer_profile_info;
		} else {
			AppHelper.setTextViewById(navigationView, R.id.navigation_profile_name, "");
			AppHelper.setTextViewById(navigationView, R.id.navigation_profile_btn, getString(R.string.profile_navigation_reg_login))
					.setOnClickListener(view1 -> openProfile());
			target = view.findViewById(R.id.navigation_profile_btn);
			showcaseId = "profile_login";
			showcaseString = R.string.showcase_drawer_profile_login;
		}
		showShowcase(this, target, showcaseString, showcaseId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_provider_drawer);

		//navigation drawer stuff
		navigationView = (NavigationView) findViewById(R.id.navigation_drawer);
		//assign header view click
		View headerView = navigationView.getHeaderView(0);
		if (headerView != null) {
			headerView.setOnClickListener(view -> openProfile());
		}
		//onclick listeners for static menu items
		NavigationView.OnNavigationItemSelectedListener listener = new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem item) {
				// Closes the drawer before handling the item; unmatched items still return true
				// below.
				drawerLayout.closeDrawers();
				switch (item.getItemId()) {
					case R.id.categories:
						startActivity(new Intent(ProviderActivity.this, CategoriesActivity.class));
						break;
					case R.id.giftcode:
						// A gift code needs a login; otherwise the login screen starts with a
						// resume action for submitting the code.
						if (AccountUtils.isLoggedIn(ProviderActivity.this))
							GiftCodeDialog.newInstance(null).show(getSupportFragmentManager(), "GiftCodeDialog");
						else
							UiUtils.startLogin(ProviderActivity.this, ResumeAction.POR_GIFTCODE_SUBMIT, null, 0);
						break;
					case R.id.downloads:
						startActivity(new Intent(ProviderActivity.this, DownloadsActivity.class));
						break;
					case R.id.aboutus:
						showProviderInfo();
						break;
					case R.id.messages:
						startActivity(new Intent(ProviderActivity.this, MessagesDbActivity.class));
						break;
				}
				return true;
			}
		};
		navigationView.setNavigationItemSelectedListener(listener);
		//setup navigation drawer
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

			@Override
			public void onDrawerOpened(View view) {
				// Runs on every opening, so the header follows logins and logouts made elsewhere.
				super.onDrawerOpened(view);
				//show profile
				initProfile(headerView);
			}

			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}
		};
		drawerLayout.addDrawerListener(drawerToggle);
		// Syncs the toggle icon with the drawer's current open or closed state.
		drawerToggle.syncState();

		infoButton = (FloatingActionButton) findViewById(R.id.provider_info_btn);
		avatarImage = (ImageView) findViewById(R.id.provider_avatar_image);

		//get api params
		providerRef = "ProviderApp"; //default
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getInt yields 0 when the key is absent and getString yields null, so an extras
			// bundle without providerRef replaces the default.
			providerId = extras.getInt("providerID");
			providerRef = extras.getString("providerRef");
		}

		//deep-linking part
		Uri data = getIntent().getData();
		if (data != null) {
			String targetProvider = data.getQueryParameter("id");
			try {
				// A missing or non-numeric "id" parameter makes Integer.valueOf throw
				// NumberFormatException, giving id 0, so the default provider below.
				providerId = Integer.valueOf(targetProvider);
			} catch (NumberFormatException e) {
				providerId = 0;
			}
		}
		// An id of 0 from any source, including a failed deep-link parse, falls back to this fixed
		// provider.
		if (providerId == 0) providerId = 1554603;

		if (provider == null) {
			provider = new Provider();
			// Loads with cache allowed; in this class a fresh load only follows a purchase result.
			loadProvider(providerId, true);
		}

		//building tabs
		ProviderPagerAdapter mPagerAdapter = new ProviderPagerAdapter(getSupportFragmentManager());
		setupTabs(mPagerAdapter, R.layout.tab_light);

		// Tabs are centered and share the width instead of scrolling.
		tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
		tabLayout.setTabMode(TabLayout.MODE_FIXED);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.global_for_provider, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_clear_cache:
				DialogHelper.clearCache(this);
				showDialog(this, 0, R.string.dialog_cache_cleared, R.string.dialog_ok, 0, 0, null, null, null, true);
				break;
			case R.id.action_share_provider:
				startActivity(new Intent(this, ShareActivity.class));
				break;
			case R.id.action_search:
				// Opens the product list filtered to this provider with its search field expanded;
				// the provider name becomes the caption, so that screen uses it as title and
				// search hint when it is longer than one character.
				Intent intent = new Intent(this, ProductsListActivity.class);
				ListParams listParams = new ListParams();
				listParams.providerId = String.valueOf(providerId);
				intent.putExtra("productsParams", listParams);
				intent.putExtra("expandSearch", true);
				intent.putExtra("caption", provider.name);
				startActivity(intent);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onStop() {
		super.onStop();
		DialogHelper.cancelRequests(this, TAG);
	}

	@Override
	public void onResponse(int action, JSONObject response) {
		// The spinner stops first, whether or not the reply parses.
		infoButton.setIndeterminate(false);

		try {
			JSONObject jsonObject = response.getJSONObject("provider");
			provider.parse(jsonObject);
		} catch (JSONException e) {
			// On a parse error, the header and button below are still set up from whatever
			// provider held.
			e.printStackTrace();
		}

		//set caption and title here
		CollapsingToolbarLayout toolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
		if (toolbarLayout != null) {
			toolbarLayout.setCollapsedTitleTypeface(AppHelper.getAppTypeface(this));
			// The expanded title uses a font loaded from assets, and the collapsed one uses the
			// app typeface.
			toolbarLayout.setExpandedTitleTypeface(TypefaceUtils.load(getAssets(), "fonts/irsans.ttf"));
			toolbarLayout.setTitleEnabled(true);
			toolbarLayout.setTitle(provider.name);
		}

		ImageView imageView = (ImageView) findViewById(R.id.provider_header_image);
		// Only the avatar load carries error options; the header image has none.
		Glide.with(this).load(provider.avatarUrl).apply(AppHelper.errorOptions).into(avatarImage);
		Glide.with(this).load(provider.headerUrl).into(imageView);

		// Every reply gives the button the activity as listener; the icon shows the state: a check
		// mark when subscribed, info when free, buy otherwise, with a showcase tip in the
		// subscribed and buy cases.
		infoButton.setOnClickListener(this);
		if (provider.subscribed) {
			infoButton.setImageResource(R.drawable.ic_checked);
			//show subscription tip
			showShowcase(this, infoButton, R.string.showcase_provider_sub_check, "provider_check");
		} else if (provider.free) {
			infoButton.setImageResource(R.drawable.ic_info_white_24dp);
		} else {
			infoButton.setImageResource(R.drawable.ic_buy);
			showShowcase(this, infoButton, R.string.showcase_provider_sub_buy, "provider_buy");
		}

		//Tracking
		Bundle bundle = new Bundle();
		bundle.putString("ProviderName", provider.name);
		bundle.putString("ViewType", providerRef);
		firebaseAnalytics.logEvent("ProviderViews", bundle);
		// Attaches the collapse behaviour once the button has an icon and listener; showRetry does
		// the same.
		setupScrollListener();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.provider_info_btn:
				// Subscribed users get a dialog with the expiry date and free providers get the
				// info dialog. Others go to login with request 100 or, when logged in, to purchase
				// with request 101; onActivityResult handles both codes.
				if (provider.free || provider.subscribed) {
					if (provider.subscribed) {
						String expireText = getString(R.string.dialog_subscription_expire_date_info, provider.expireDate);
						String info = getString(R.string.dialog_subscription_info_title);
						View rootView = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
						AppHelper.setTextViewById(rootView, android.R.id.text1, expireText);
						showCustomDialog(info, rootView, R.string.dialog_ok, 0, 0, null, null, null, true);
					} else
						showProviderInfo(); //it also can be called from menu
				} else {
					if (!AccountUtils.isLoggedIn(this)) {
						UiUtils.startLogin(this, ResumeAction.POR_WATCH_PRODUCT, null, 100);
					} else {
						UiUtils.startPurchase(this, providerId, 0, 101);
					}
				}
				break;
		}
	}

	/**
	 * Tab 0 is the provider fragment, and tab 1 is the product list filtered by this provider. The
	 * tab count follows TabTitles.providerTabs, which names just these two tabs.
	 */
	public class ProviderPagerAdapter extends FragmentPagerAdapter {

		public ProviderPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			Bundle bundle = new Bundle();
			Fragment fragment;
			switch (i) {
				case 0:
					fragment= new ProviderFragment();
					bundle.putInt("providerID", providerId);
					break;
				case 1:
					fragment= new ProductListFragment();
					ListParams listParams = new ListParams();
					listParams.providerId = String.valueOf(providerId);
					bundle.putParcelable("productsParams", listParams);
					break;
				default:
					fragment= new ProductListFragment();
			}
			fragment.setArguments(bundle);
			return fragment;
		}

		@Override
		public int getCount() {
			return TabTitles.providerTabs.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(TabTitles.providerTabs[position]);
		}

	}

	@Override
	public void showProductsTab() {
		// Switches the pager to the product list tab at index 1, for fragments that reach the
		// activity through ProviderHost.
		viewPager.setCurrentItem(1);
	}

	/**
	 * Stops the spinner and shows a refresh icon whose tap repeats loadProvider with cache
	 * allowed.
	 */
	public final void showRetry() {
		infoButton.setIndeterminate(false);
		infoButton.setImageResource(R.drawable.ic_refresh);
		infoButton.setOnClickListener(view -> loadProvider(providerId, true));
		setupScrollListener();
	}

	public final void setupScrollListener() {
		//For Coordinator Layout
		AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
		if (appBarLayout != null) {
			// The threshold is half the total scroll range, and offsets turn negative as the bar
			// collapses. With a range of 400 the threshold is 200, so an offset of -200 or lower
			// hides the avatar. The range is read at each change: it is 0 until the bar is laid out.
			appBarLayout.addOnOffsetChangedListener((layout, offset) -> {
				if (offset <= -layout.getTotalScrollRange() / 2) {
					infoButton.hide(true);
					avatarImage.setVisibility(View.INVISIBLE);
				} else {
					infoButton.show(true);
					avatarImage.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Requests 100 and 102 recreate the screen once the login or profile finished (resultCode
		// 1, or a login's resume action plus one). Request 101 from
		// subscriptions reloads without the cache so the new subscription state shows.
		if (requestCode == 100
				|| requestCode == 102) {
			if (resultCode >= 1) {
				this.recreate();
			}
		} else if (requestCode == 101) {
			loadProvider(providerId, false);
		}
	}

	@Override
	public boolean onRetryFromError(int apiTaskId) {
		showRetry();
		return false;
	}
	@Override
	public boolean onRequestDone(int action, boolean networkError) {
		showRetry();
		return false;
	}
}
