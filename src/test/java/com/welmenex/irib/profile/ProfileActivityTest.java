/*
 * Drives the account screen under Robolectric against the fake server from AppTestBase. Every test
 * enters ProfileActivity through open(), which starts it with the intent UiUtils.startLogin
 * builds, as an app caller would. It then reads the fragment in R.id.container to see which page
 * shows: login, profile or edit. The static helpers fill and submit fields, wait for asynchronous
 * replies and press dialog buttons. The tests check the stored account and the activity's result,
 * and what the fake server recorded, looked up by request number.
 */
package com.welmenex.irib.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.account.ui.*;
import app.util.ui.AppHelper;
import app.util.ui.UiUtils;
import com.welmenex.account.AccountUtils;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.AppTestBase;
import com.welmenex.irib.market.PurchaseActivity;
import com.welmenex.irib.web.WebActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest extends AppTestBase {

    /** The account screen as UiUtils opens it for a result. */
    public static ProfileActivity open(ResumeAction action) {
        // A plain Activity stands in as the caller, so startLogin can run unchanged; 100 is the
        // request code it starts for result with.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        UiUtils.startLogin(caller, action, null, 100);
        // The started intent is captured rather than launched, then reused to build the real
        // ProfileActivity, so it sees the extras startLogin set.
        Intent i = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).clearNextStartedActivities();
        // setup() takes the activity through create, start and resume, so the first page is
        // already attached on return.
        return Robolectric.buildActivity(ProfileActivity.class, i).setup().get();
    }

    static Fragment page(ProfileActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static ProfileFragment profile(ProfileActivity a) {
        // The profile loads asynchronously, so waiting only for a ProfileFragment is not enough;
        // userInfo turns non-null once the profile reply has been applied.
        waitUntil(() -> page(a) instanceof ProfileFragment && ((ProfileFragment) page(a)).userInfo != null);
        return (ProfileFragment) page(a);
    }

    static ProfileInfoFragment info(ProfileActivity a) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<item id>", so this
        // finds the first tab's fragment without going through the adapter.
        return (ProfileInfoFragment) profile(a).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
    }

    static String text(Fragment f, int id) {
        return ((TextView) f.requireView().findViewById(id)).getText().toString();
    }

    static void click(Fragment f, int id) {
        f.requireView().findViewById(id).performClick();
        // The idle after the click lets work the click posted run before the caller asserts.
        idle(100);
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    static void login(ProfileActivity a, String phone) {
        LoginFragment f = (LoginFragment) page(a);
        f.loginByPhoneView.performClick();
        f.phoneEdit.setText(phone);
        f.submitPhoneButton.performClick();
        // Submitting must disable the button at once, before any reply arrives.
        assertFalse(f.submitPhoneButton.isEnabled());
        waitUntil(() -> f.otpFlipper.getDisplayedChild() == 2);
        // The pin page starts a countdown, and resend stays disabled until it ends.
        assertEquals("Send again in 0:59", f.resendButton.getText().toString());
        assertFalse(f.resendButton.isEnabled());
        // Types the pin the fake server recorded for this phone; the helper does not wait for the
        // login result, so each caller waits for its own outcome.
        f.pincodeEdit.setText(server.lastOtp(phone));
    }

    /** A good phone gets an OTP (button spins, pin page with countdown); the right pin logs in and closes. */
    @Test
    public void phoneLoginStoresUserAndCloses() {
        ProfileActivity a = open(ResumeAction.POR_WATCH_PRODUCT);
        login(a, "09120000001");
        waitUntil(a::isFinishing);
        // The expected result code is the resume action's ordinal plus one, which ties the
        // caller's result to the action it asked for.
        assertEquals(ResumeAction.POR_WATCH_PRODUCT.ordinal() + 1, shadowOf(a).getResultCode());
        assertTrue(AccountUtils.isLoggedIn(a));
        assertEquals("11", AccountUtils.getUserId(a));
        // A second screen opened after login goes straight to the profile page, showing the stored
        // user's name as the title.
        ProfileActivity p = open(ResumeAction.POR_SHOW_PROFILE);
        profile(p);
        assertEquals("Ali Test", p.getTitle().toString());
    }

    /** A pin or profile reply that comes after its page was left is dropped. */
    @Test
    public void repliesAfterLeavingAreDropped() throws Exception {
        ProfileActivity a = open(ResumeAction.POR_NONE);
        Fragment f = page(a);
        login(a, "09120000001");
        // The login page is removed right after the pin is typed, before its reply can be handled.
        a.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
        waitUntil(() -> server.lastRequest(8) != null);
        // Server request 8 having arrived, the extra idle gives its reply time to be delivered to
        // the removed page; still being logged out proves it was ignored.
        idle(500);
        assertFalse(AccountUtils.isLoggedIn(a));
        signInAli();
        // Holding the server object's monitor keeps any server code that synchronizes on it
        // waiting until the profile page is already gone. The closing idle asserts nothing, so
        // this half passes as long as the late reply throws nothing.
        synchronized (server) {
            ProfileActivity b = open(ResumeAction.POR_SHOW_PROFILE);
            b.getSupportFragmentManager().beginTransaction().remove(page(b)).commitNow();
        }
        idle(1000);
    }

    /** Login rules: bad phones and emails show the field error and send nothing; a wrong pin stays on the pin page. */
    @Test
    public void badInputSendsNothingAndWrongPinStays() {
        LoginFragment f = (LoginFragment) page(open(ResumeAction.POR_NONE));
        f.loginByPhoneView.performClick();
        // The three phones are one digit short ("0912000000" has 10 digits), carry a wrong prefix
        // (08), and are one digit long (12 digits); each must fail locally with no OTP sent.
        for (String phone : new String[]{"0912000000", "08120000001", "091200000012"}) {
            f.phoneEdit.setText(phone);
            f.submitPhoneButton.performClick();
            assertNotNull(f.phoneEdit.getError());
            assertNull(server.lastOtp(phone));
        }
        f.loginByEmailView.performClick();
        f.emailEdit.setText("mina@example");
        f.submitEmailButton.performClick();
        assertNotNull(f.emailEdit.getError());
        assertNull(server.lastOtp("mina@example"));
        f.emailEdit.setText(" mina@ example.com");
        f.submitEmailButton.performClick();
        waitUntil(() -> f.otpFlipper.getDisplayedChild() == 2);
        String otp = server.lastOtp("mina@example.com");
        // Picks a pin that is sure to differ from the real one, whatever the server issued.
        f.pincodeEdit.setText(otp.equals("1234") ? "4321" : "1234");
        idle(1000);
        assertEquals(2, f.otpFlipper.getDisplayedChild());
        // A wrong pin keeps the pin page (child 2) and clears the field for another try.
        assertEquals("", f.pincodeEdit.getText().toString());
        assertFalse(AccountUtils.isLoggedIn(f.requireContext()));
    }

    /** The pin page and the email mode survive a restart; resend after 60 s goes back to the email page. */
    @Test
    public void pageAndModeSurviveRestart() {
        ProfileActivity a = open(ResumeAction.POR_NONE);
        LoginFragment f = (LoginFragment) page(a);
        f.loginByEmailView.performClick();
        f.emailEdit.setText("mina@example.com");
        f.submitEmailButton.performClick();
        waitUntil(() -> f.otpFlipper.getDisplayedChild() == 2);
        // The second screen opened after finishing the first shows the pin page again, so the page
        // is kept beyond the activity's life.
        a.finish();
        ProfileActivity b = open(ResumeAction.POR_NONE);
        LoginFragment g = (LoginFragment) page(b);
        assertEquals(2, g.otpFlipper.getDisplayedChild());
        // After 61 s the 0:59 countdown is over, so resend becomes enabled.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(g.resendButton.isEnabled());
        g.resendButton.performClick();
        // In email mode, resend goes back to page 1, the email entry, not to the phone page.
        assertEquals(1, g.otpFlipper.getDisplayedChild());
        b.finish();
        ProfileActivity c = open(ResumeAction.POR_NONE);
        assertEquals(1, ((LoginFragment) page(c)).otpFlipper.getDisplayedChild());
    }

    /** The SIM country picks the first page; login help opens the FAQ in WebActivity. */
    @Test
    public void defaultPageAndHelp() {
        // With the SIM country set to "ir", the screen must open on page 0.
        shadowOf(context().getSystemService(TelephonyManager.class)).setSimCountryIso("ir");
        ProfileActivity a = open(ResumeAction.POR_NONE);
        LoginFragment f = (LoginFragment) page(a);
        assertEquals(0, f.otpFlipper.getDisplayedChild());
        f.onOptionsItemSelected(new RoboMenuItem(R.id.action_login_help));
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://portal.example/account_faq.html", web.getStringExtra("url"));
    }

    /** Title, shown credit line whose button opens the purchase, and the tabs, whose filters reach the server. */
    @Test
    public void profileShowsUserAndTabs() throws Exception {
        signInAli();
        ProfileActivity a = open(ResumeAction.POR_SHOW_PROFILE);
        ProfileFragment p = profile(a);
        assertEquals("Ali Test", a.getTitle().toString());
        // The credit is shown with digits localized by AppHelper, so the expected text is
        // localized the same way.
        assertTrue(text(p, R.id.profile_credit).contains(AppHelper.localizeNumber(a, "500")));
        assertEquals(View.VISIBLE, p.rootView.findViewById(R.id.profile_credit_layout).getVisibility());
        p.rootView.findViewById(R.id.profile_credit_btn).performClick();
        // The credit button starts its purchase for result with request code 100.
        assertEquals(100, shadowOf(a).getNextStartedActivityForResult().requestCode);
        ViewPager pager = p.rootView.findViewById(R.id.viewpager);
        assertEquals(5, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        // Each tab is told apart by the filter it sends: tab 1 and tab 3 both use request 1, with
        // purchases=1 and favorite=1, tab 2 sends the user id "11", and tab 4 only has to reach
        // request 35.
        waitUntil(() -> server.lastRequest(1) != null && "1".equals(server.lastRequest(1).get("purchases")));
        pager.setCurrentItem(2);
        waitUntil(() -> server.lastRequest(13) != null && "11".equals(server.lastRequest(13).get("user_id")));
        pager.setCurrentItem(3);
        waitUntil(() -> "1".equals(server.lastRequest(1).get("favorite")));
        pager.setCurrentItem(4);
        waitUntil(() -> server.lastRequest(35) != null);
    }

    /** An auth failure shows the login page; logout asks, tells the server and shows the login page. */
    @Test
    public void authFailureAndLogout() throws Exception {
        // A stored account whose token is "stale" is refused on load, so the profile falls back to
        // the login page.
        signIn("11", "Ali", "09120000001", "stale");
        ProfileActivity s = open(ResumeAction.POR_SHOW_PROFILE);
        waitUntil(() -> page(s) instanceof LoginFragment);
        signIn("13", "Reza", "09120000003", "tok-reza");
        ProfileActivity a = open(ResumeAction.POR_SHOW_PROFILE);
        profile(a);
        shadowOf(a).clickMenuItem(R.id.action_logout);
        // The logout menu item only opens a dialog; the account stays until it is confirmed.
        assertTrue(AccountUtils.isLoggedIn(a));
        confirm();
        assertTrue(page(a) instanceof LoginFragment);
        assertFalse(AccountUtils.isLoggedIn(a));
        assertEquals(1, shadowOf(a).getResultCode());
        waitUntil(() -> server.lastRequest(9) != null);
        // The logout request must carry the token of the account that was logged out.
        assertEquals("tok-reza", server.lastRequest(9).get("token"));
    }

    /** A new user's info tab (no birth year row); remove asks, the server removes the account and the login page shows. */
    @Test
    public void infoTabRemovesAccount() throws Exception {
        ProfileActivity a = open(ResumeAction.POR_SHOW_PROFILE);
        // A phone logged in for the first time gives a new user with no birth year, so that row is
        // hidden.
        login(a, "09125550000");
        ProfileInfoFragment i = info(a);
        assertEquals(AppHelper.localizeNumber(a, "09125550000"), text(i, R.id.profile_phonenumber));
        assertEquals(View.GONE, i.requireView().findViewById(R.id.profile_birthyear).getVisibility());
        // Id and token are read before removal so the old account can be restored locally
        // afterwards.
        String id = AccountUtils.getUserId(a), token = AccountUtils.getUserAndToken(a, null).get("token");
        click(i, R.id.profile_remove_btn);
        confirm();
        waitUntil(() -> page(a) instanceof LoginFragment);
        assertFalse(AccountUtils.isLoggedIn(a));
        assertEquals(1, shadowOf(a).getResultCode());
        // The removed account, signed in again locally with its old token, must be refused and
        // lead to the login page.
        signIn(id, "", "09125550000", token);
        ProfileActivity b = open(ResumeAction.POR_SHOW_PROFILE);
        waitUntil(() -> page(b) instanceof LoginFragment);
    }

    /** Edit needs a gender; submit saves on the server and the profile shows it; cancel returns. */
    @Test
    public void editSavesOnServer() throws Exception {
        signIn("12", "Mina", "", "tok-mina");
        ProfileActivity a = open(ResumeAction.POR_SHOW_PROFILE);
        click(info(a), R.id.profile_edit_btn);
        ProfileEditFragment e = (ProfileEditFragment) page(a);
        assertEquals("Mina Test", e.nameEdit.getText().toString());
        assertTrue(e.femaleRadio.isChecked());
        // Unchecking the only checked radio leaves no gender, so submit must stop with a toast.
        e.femaleRadio.setChecked(false);
        click(e, R.id.profile_edit_submit_btn);
        assertEquals("Please choose your gender.", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        idle(300);
        // The 300 ms idle gives a wrongly sent save time to reach the server before request 4 is
        // checked as absent.
        assertNull(server.lastRequest(4));
        e.nameEdit.setText("Mina Rahimi");
        e.birthYearPicker.setValue(1990);
        e.maleRadio.setChecked(true);
        click(e, R.id.profile_edit_submit_btn);
        assertEquals(1990, profile(a).userInfo.birthYear);
        assertEquals("Mina Rahimi", a.getTitle().toString());
        // The male choice is stored as gender "1", and a saved edit sets result code 1.
        assertEquals("1", AccountUtils.getUserInfo(a).gender);
        assertEquals(1, shadowOf(a).getResultCode());
        click(info(a), R.id.profile_edit_btn);
        // Cancel from a fresh edit page must return to the profile page without saving.
        click(page(a), R.id.profile_edit_cancel_btn);
        assertTrue(page(a) instanceof ProfileFragment);
    }

    /** Logged in → the subscription purchase of provider 1554603; logged out → nothing. */
    @Test
    public void loggedInCheckerOpensSubscription() throws Exception {
        ProfileActivity a = open(ResumeAction.POR_NONE);
        new LoggedInChecker(a).run();
        // When logged out, the checker starts no activity.
        assertNull(shadowOf(a).getNextStartedActivity());
        signInAli();
        new LoggedInChecker(a).run();
        Intent buy = shadowOf(a).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals(1554603, buy.getIntExtra("providerID", 0));
        // The getIntExtra defaults (0 and -1) differ from the expected values or mark a missing
        // extra, so neither assertion can pass without the extra.
        assertEquals(0, buy.getIntExtra("purchaseType", -1));
    }
}
