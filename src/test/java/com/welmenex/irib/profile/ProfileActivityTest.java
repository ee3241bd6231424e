package com.welmenex.irib.profile;

import android.app.Activity;
import android.content.Intent;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.account.ui.LoginFragment;
import app.account.ui.ResumeAction;
import app.util.ui.UiUtils;
import com.welmenex.account.AccountUtils;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.AppTestBase;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest extends AppTestBase {
    ActivityController<ProfileActivity> open(ResumeAction action) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        UiUtils.startLogin(caller, action, null, 100);
        Intent i = shadowOf(caller).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ProfileActivity.class, i).setup();
    }

    @Test
    public void exploreProfile() throws Exception {
        signInAli();
        ActivityController<ProfileActivity> c = open(ResumeAction.POR_SHOW_PROFILE);
        ProfileActivity a = c.get();
        app.account.ui.ProfileFragment f = (app.account.ui.ProfileFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
        waitUntil(() -> f.userInfo != null);
        idle(500);
        System.out.println("title=" + a.getTitle() + " credit=" + ((android.widget.TextView) f.rootView.findViewById(R.id.profile_credit)).getText());
        com.google.android.material.tabs.TabLayout tl = f.rootView.findViewById(R.id.tabs);
        androidx.viewpager.widget.ViewPager vp = f.rootView.findViewById(R.id.viewpager);
        System.out.println("tabs=" + tl.getTabCount() + " frags=" + f.getChildFragmentManager().getFragments());
        for (int i = 0; i < 5; i++) { vp.setCurrentItem(i); idle(1500); }
        System.out.println("frags=" + f.getChildFragmentManager().getFragments());
        for (androidx.fragment.app.Fragment x : f.getChildFragmentManager().getFragments()) {
            if (x.getView() != null) { androidx.recyclerview.widget.RecyclerView rv = x.getView().findViewById(R.id.base_list);
            System.out.println(x + " rows=" + (rv != null && rv.getAdapter() != null ? rv.getAdapter().getItemCount() : -1)); }
        }
        shadowOf(a).clickMenuItem(R.id.action_logout);
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog=" + d);
    }

    @Test
    public void explore() {
        ActivityController<ProfileActivity> c = open(ResumeAction.POR_WATCH_PRODUCT);
        ProfileActivity a = c.get();
        LoginFragment f = (LoginFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
        System.out.println("page=" + f.loginPage + " child=" + f.otpFlipper.getDisplayedChild());
        f.loginByPhoneView.performClick();
        f.phoneEdit.setText("0912345678");
        f.submitPhoneButton.performClick();
        System.out.println("err=" + f.phoneEdit.getError() + " otp=" + server.lastOtp("0912345678"));
        f.phoneEdit.setText("09123456789");
        f.submitPhoneButton.performClick();
        System.out.println("btn=" + f.submitPhoneButton.getText() + " en=" + f.submitPhoneButton.isEnabled());
        waitUntil(() -> f.otpFlipper.getDisplayedChild() == 2);
        String otp = server.lastOtp("09123456789");
        System.out.println("otp=" + otp + " resend=" + f.resendButton.getText() + " en=" + f.resendButton.isEnabled());
        f.pincodeEdit.setText(otp.equals("0000") ? "1111" : "0000");
        idle(1000);
        System.out.println("after wrong child=" + f.otpFlipper.getDisplayedChild() + " pin=" + f.pincodeEdit.getText() + " logged=" + AccountUtils.isLoggedIn(a));
        f.pincodeEdit.setText(otp);
        waitUntil(a::isFinishing);
        System.out.println("result=" + shadowOf(a).getResultCode() + " logged=" + AccountUtils.isLoggedIn(a) + " user=" + AccountUtils.getUserAndToken(a, null));
    }
}
