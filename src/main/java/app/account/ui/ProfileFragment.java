/*
 * Shows the signed-in user's profile. onCreateView hides the credit row and starts an ApiRequest2
 * with action 2, and the reply reaches onResponse or onDataReady, which set userInfo and call
 * refreshProfile. refreshProfile needs both rootView and userInfo to be set: it fills the title
 * and credit line, reveals the credit row and builds the tabs through ProfilePagerAdapter, whose
 * info tab copies fields from userInfo. A pendingAddCredit flag read from the arguments makes the
 * first refresh open the purchase screen once. An auth failure goes to the login page, and the
 * logout menu item asks for confirmation before calling onLoggedOut.
 */
package app.account.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.account.model.UserInfo;
import app.product.ui.ProductListFragment;
import app.product.ui.ReviewListFragment;
import app.profile.ui.ProfileTabFragment;
import app.util.api.ApiRequest2;
import app.util.ui.AppHelper;
import app.util.ui.TabTitles;
import app.util.ui.UiUtils;
import app.util.ui.list.TabHelper;

import com.welmenex.account.AccountUtils;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.market.PurchaseActivity;
import com.welmenex.irib.market.models.ListParams;

import androidx.fragment.app.FragmentPagerAdapter;

import ir.yrajabi.BetterActivity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends AccountBaseFragment
        implements ApiRequest2.ApiRequestListener, View.OnClickListener {

    /**
     * Set only from a server reply or from the copy stored by AccountUtils, so it is null until
     * one arrives; refreshProfile and the info tab read its fields without a null check.
     */
    public UserInfo userInfo;
    public View rootView;
    /**
     * Taken from the initialProfileAddCredit argument and cleared by refreshProfile after it opens
     * the purchase screen.
     */
    public boolean pendingAddCredit;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_credit_btn:
                FragmentActivity activity = getActivity();
                UiUtils.startPurchase(activity, 1554603, 0, 100);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        // The credit row stays hidden until refreshProfile has a credit value to put in it.
        rootView.findViewById(R.id.profile_credit_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.profile_credit_btn).setOnClickListener(this);
        FragmentActivity activity = getActivity();
        // Action 2 links this request to the check in onDataReady; the user and token parameters
        // come from AccountUtils with no extra parameters added.
        ApiRequest2 apiRequest = new ApiRequest2(activity, AccountUtils.getUserAndToken(activity, null), 2, this, true);
        apiRequest.execute("ProfileUtils");

        Bundle bundle = getArguments();
        if (bundle != null) {
            pendingAddCredit = bundle.getBoolean("initialProfileAddCredit", false);
            // Resetting the argument to false keeps a view created later from setting
            // pendingAddCredit again.
            bundle.putBoolean("initialProfileAddCredit", false);
        }
        return rootView;
    }

    @Override
    public void onResponse(int action, JSONObject response) {
        // The response is saved before the "user" object is parsed. A missing or malformed "user"
        // key shows the bad-response toast and skips refreshProfile. A reply that arrives after the
        // fragment has left its activity is ignored.
        if (!isAdded()) return;
        try {
            Context context = requireContext();
            AccountUtils.saveUserInfo(context, response, false);
            userInfo = new UserInfo();
            userInfo.parse(response.getJSONObject("user"));
            refreshProfile();
        } catch (JSONException e) {
            e.printStackTrace();
            BetterActivity.showToast(getBetterActivity(),
                    R.layout.toast,
                    R.id.toast_text,
                    getString(R.string.profile_network_bad_response),
                    Toast.LENGTH_LONG,
                    BetterActivity.ToastType.TOAST_ERROR,
                    0);
        }
    }

    @Override
    public boolean onDataReady(int action, boolean hasError) {
        // Only action 2 rebuilds the screen, using the user info stored by AccountUtils, and only
        // while the fragment is added.
        if (action == 2 && isAdded()) {
            userInfo = AccountUtils.getUserInfo(getActivity());
            refreshProfile();
        }
        return false;
    }

    @Override
    public void onAuthFailed(int action) {
        // Every auth failure, whatever its action, sends the host to the login page.
        callbacks.onPageRequested(PageType.PAGE_LOGIN);
    }

    @Override
    public boolean shouldRetry() {
        return false;
    }

    /**
     * Returns early only when there is no view yet; otherwise it assumes userInfo is set and the
     * fragment is attached to an activity.
     */
    public final void refreshProfile() {
        if (rootView == null) {
            return;
        }
        getActivity().setTitle(userInfo.name);
        // For a credit of 12500, String.format with Locale.US and %,d gives "12,500"; the space
        // before it is part of the string handed to localizeNumber, and the currency word follows
        // after another space.
        AppHelper.setTextViewById(rootView, R.id.profile_credit, getString(R.string.profile_credit_amount)
                + AppHelper.localizeNumber(getActivity(), " " + String.format(Locale.US, "%,d", userInfo.credit))
                + " " + getActivity().getString(R.string.currency_coins));
        rootView.findViewById(R.id.profile_credit_layout).setVisibility(View.VISIBLE);

        new ProfilePagerAdapter(getChildFragmentManager());
        // Each refresh hands TabHelper a new adapter over the child fragment manager, so a second
        // reply rebuilds the tabs with the newer userInfo.
        TabHelper.setupTabs(this.rootView, new ProfilePagerAdapter(getChildFragmentManager()), R.layout.tab, false, 0);

        // Checked only after the profile is filled in, so the purchase screen opens over a
        // complete page; the flag is cleared first so that a later reply does not open it again.
        if (pendingAddCredit) {
            pendingAddCredit = false;
            Activity activity = getActivity();
            Intent intent = new Intent(activity, PurchaseActivity.class);
            intent.putExtra("purchaseType", 2);
            // Started from the activity rather than the fragment, so the result for request code
            // 100 is delivered to the activity's onActivityResult.
            activity.startActivityForResult(intent, 100);
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without this call the menu callbacks below are never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.profile, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_logout) {
            Activity activity = getActivity();
            // Logout happens only through this confirm listener, never directly when the item is
            // tapped.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callbacks.onLoggedOut();
                }
            };
            BetterActivity.showDialog(
                    activity,
                    0, R.string.profile_logout_prompt,
                    0, R.string.dialog_yes, R.string.dialog_no,
                    null, listener, null,
                    true);
            // Consumes the logout item; any other item falls through to the default handling.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tab positions are 0 info, 1 purchased, 2 the user's reviews, 3 favorites and 4
     * ProfileTabFragment; any other position gets null. getCount and the titles come from
     * TabTitles.profileTabs, so its length and order must follow these positions.
     */
    public class ProfilePagerAdapter extends FragmentPagerAdapter {
        public ProfilePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 3: {
                    ListParams param = new ListParams();
                    param.favorite = "1";
                    // The favorites and purchases tabs use the same constructor flags and differ
                    // only in which ListParams field is set to "1".
                    fragment = new ProductListFragment(param, true, false);
                    return fragment;
                }
                case 1: {
                    ListParams param = new ListParams();
                    param.purchases = "1";
                    fragment = new ProductListFragment(param, true, false);
                    break;
                }
                case 2: {
                    fragment = new ReviewListFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("onlyUserReviews", true);
                    fragment.setArguments(bundle);
                    break;
                }
                case 0: {
                    fragment = new ProfileInfoFragment();
                    Bundle bundle = new Bundle();
                    // These keys must match the ones ProfileInfoFragment.onCreate reads back, or
                    // its rows come out empty.
                    bundle.putString("userEmail", userInfo.email);
                    bundle.putString("userPhone", userInfo.mobile);
                    bundle.putInt("userBirthyear", userInfo.birthYear);
                    fragment.setArguments(bundle);
                    ((ProfileInfoFragment) fragment).callbacks = callbacks;
                    // The callbacks copied just above are replaced in
                    // ProfileInfoFragment.onCreateView by the activity cast to AccountCallbacks.
                    break;
                }
                case 4:
                    return new ProfileTabFragment();
                default:
                    return null;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return TabTitles.profileTabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A position past the end of TabTitles.profileTabs throws; getCount keeps the pager
            // inside that array.
            return getString(TabTitles.profileTabs[position]);
        }
    }
}
