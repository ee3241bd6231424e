package com.welmenex.irib.profile;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.account.ui.AccountBaseFragment;
import app.account.ui.AccountCallbacks;
import app.account.ui.LoginFragment;
import app.account.ui.PageType;
import app.account.ui.ProfileEditFragment;
import app.account.ui.ProfileFragment;
import app.account.ui.ResumeAction;
import app.util.api.ApiRequest2;
import app.util.ui.AppHelper;

import com.welmenex.account.AccountUtils;
import com.welmenex.filmaa.Firouzeh.R;

import ir.yrajabi.BetterActivity;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The account host: shows the login, profile or profile-edit page in R.id.container. Started by
 * UiUtils.startLogin with the extras "resumeAction" (ResumeAction) and "link" (optional). A finished login
 * sets the result resumeAction.ordinal() + 1 (and opens the link); logout, account removal and profile
 * edits set the result 1.
 */
public class ProfileActivity extends BetterActivity implements AccountCallbacks, ApiRequest2.ApiRequestListener {

    public ResumeAction resumeAction;
    public String link;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        resumeAction = (ResumeAction) getIntent().getSerializableExtra("resumeAction");
        if (resumeAction == null)
            resumeAction = ResumeAction.POR_NONE;
        link = getIntent().getStringExtra("link");
        // A recreated activity gets its page back from the fragment manager.
        if (savedInstanceState == null)
            showPage(AccountUtils.isLoggedIn(this) ? PageType.PAGE_PROFILE : PageType.PAGE_LOGIN);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof AccountBaseFragment)
            ((AccountBaseFragment) fragment).callbacks = this;
    }

    /** Profile and edit pages as asked; every other page type is served by the OTP login page. */
    public void showPage(PageType page) {
        Fragment fragment = page == PageType.PAGE_PROFILE ? new ProfileFragment()
                : page == PageType.PAGE_EDIT ? new ProfileEditFragment() : new LoginFragment();
        // The profile page puts the user's name here once it has loaded.
        setTitle(R.string.app_name);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    public void send(int action, HashMap<String, String> params) {
        new ApiRequest2(this, AccountUtils.getUserAndToken(this, params), action, this, true).execute(TAG);
    }

    /** A purchase the profile page started (request 100) reloads the profile once it succeeded. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == 1)
            showPage(PageType.PAGE_PROFILE);
    }

    /** The login page finished a login. */
    @Override
    public void onDismissed() {
        setResult(resumeAction.ordinal() + 1);
        if (link != null)
            AppHelper.openUrl(this, link, null);
        if (resumeAction == ResumeAction.POR_SHOW_PROFILE)
            showPage(PageType.PAGE_PROFILE);
        else
            finish();
    }

    /** Logout confirmed: the server is told (9) and the token is dropped right away. */
    @Override
    public void onLoggedOut() {
        send(9, null);
        AccountUtils.deleteToken(this);
        setResult(1);
        showPage(PageType.PAGE_LOGIN);
    }

    @Override
    public void onCancelClicked() {
        showPage(PageType.PAGE_PROFILE);
    }

    /** The profile info tab's edit button. */
    @Override
    public void onEditClicked() {
        showPage(PageType.PAGE_EDIT);
    }

    /** The profile info tab's account removal, confirmed. */
    @Override
    public void onRemoveAccountConfirmed() {
        send(3, null);
    }

    @Override
    public void onPageRequested(PageType page) {
        showPage(page);
    }

    @Override
    public void onSubmitClicked(String memberName, int memberBirthyear, boolean male) {
        HashMap<String, String> params = new HashMap<>();
        params.put("name", memberName);
        params.put("birth_year", String.valueOf(memberBirthyear));
        params.put("gender", male ? "1" : "2");
        send(4, params);
    }

    @Override
    public void onResponse(int action, JSONObject response) {
        if (action == 4) {
            AccountUtils.saveUserInfo(this, response, false);
            setResult(1);
            showPage(PageType.PAGE_PROFILE);
        } else if (action == 3) {
            AccountUtils.deleteToken(this);
            setResult(1);
            showPage(PageType.PAGE_LOGIN);
        }
    }

    @Override
    public boolean onDataReady(int action, boolean hasError) {
        return false;
    }

    @Override
    public void onAuthFailed(int action) {
        showPage(PageType.PAGE_LOGIN);
    }

    @Override
    public boolean shouldRetry() {
        return false;
    }
}
