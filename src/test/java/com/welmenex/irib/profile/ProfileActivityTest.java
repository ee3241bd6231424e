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

    static androidx.fragment.app.Fragment page(ProfileActivity a) { return a.getSupportFragmentManager().findFragmentById(R.id.container); }
    static void yes() { ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); }
    @Test
    public void exploreProfile() throws Exception {
        signInAli();
        ActivityController<ProfileActivity> c = open(ResumeAction.POR_SHOW_PROFILE);
        ProfileActivity a = c.get();
        app.account.ui.ProfileFragment f = (app.account.ui.ProfileFragment) page(a);
        waitUntil(() -> f.userInfo != null);
        idle(300);
        app.account.ui.ProfileInfoFragment info = (app.account.ui.ProfileInfoFragment) f.getChildFragmentManager().getFragments().get(0);
        System.out.println("info phone=" + ((android.widget.TextView) info.getView().findViewById(R.id.profile_phonenumber)).getText() + " email=" + ((android.widget.TextView) info.getView().findViewById(R.id.profile_email)).getText()+ " by=" + ((android.widget.TextView) info.getView().findViewById(R.id.profile_birthyear)).getText());
        info.getView().findViewById(R.id.profile_edit_btn).performClick();
        idle(100);
        app.account.ui.ProfileEditFragment e = (app.account.ui.ProfileEditFragment) page(a);
        System.out.println("edit name=" + e.nameEdit.getText() + " year=" + e.birthYearPicker.getValue() + " m=" + e.maleRadio.isChecked() + " f=" + e.femaleRadio.isChecked());
        e.maleRadio.setChecked(false); e.femaleRadio.setChecked(false);
        e.getView().findViewById(R.id.profile_edit_submit_btn).performClick();
        System.out.println("toast=" + org.robolectric.shadows.ShadowToast.getLatestToast() + " page=" + page(a));
        e.nameEdit.setText("Ali New"); e.birthYearPicker.setValue(1990); e.femaleRadio.setChecked(true);
        e.getView().findViewById(R.id.profile_edit_submit_btn).performClick();
        waitUntil(() -> page(a) instanceof app.account.ui.ProfileFragment);
        app.account.ui.ProfileFragment f2 = (app.account.ui.ProfileFragment) page(a);
        waitUntil(() -> f2.userInfo != null);
        System.out.println("after edit title=" + a.getTitle() + " by=" + f2.userInfo.birthYear + " g=" + f2.userInfo.gender + " result=" + shadowOf(a).getResultCode());
        shadowOf(a).clickMenuItem(R.id.action_logout);
        System.out.println("dialog=" + org.robolectric.shadows.ShadowDialog.getLatestDialog());
        yes();
        idle(500);
        System.out.println("after logout page=" + page(a) + " logged=" + AccountUtils.isLoggedIn(a));
    }

    @Test
    public void exploreRemoveAndAuth() throws Exception {
        signIn("11", "Ali", "09120000001", "bad");
        ProfileActivity a = open(ResumeAction.POR_SHOW_PROFILE).get();
        idle(1500);
        System.out.println("auth page=" + page(a));
        signIn("13", "Reza", "09120000003", "tok-reza");
        ProfileActivity b = open(ResumeAction.POR_SHOW_PROFILE).get();
        app.account.ui.ProfileFragment f = (app.account.ui.ProfileFragment) page(b);
        waitUntil(() -> f.userInfo != null);
        idle(300);
        app.account.ui.ProfileInfoFragment info = (app.account.ui.ProfileInfoFragment) f.getChildFragmentManager().getFragments().get(0);
        info.getView().findViewById(R.id.profile_remove_btn).performClick();
        yes();
        waitUntil(() -> page(b) instanceof LoginFragment);
        System.out.println("removed logged=" + AccountUtils.isLoggedIn(b) + " result=" + shadowOf(b).getResultCode());
        ((LoginFragment) page(b)).onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_login_help));
        System.out.println("help=" + shadowOf(b).getNextStartedActivity());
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
