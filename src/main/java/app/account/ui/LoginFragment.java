package app.account.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.AppCompatButton;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.welmenex.account.AccountUtils;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.web.WebActivity;

import app.account.data.AsyncRequest;
import app.account.model.UserInfo;
import app.util.ui.AppHelper;

import core.config.AppConfig;

import org.json.JSONObject;

public class LoginFragment extends AccountBaseFragment implements View.OnClickListener, AsyncRequest.OtpRequestListener {
    @Override
    public void onClick(View view) {
        LoginPage nextLoginPage = null;

        switch (view.getId()) {
            case R.id.login_submit_phone_btn:
                String enteredPhone = phoneEdit.getText().toString();
                // Checks only the "09" prefix and a length of 11; the characters are not checked
                // to be digits.
                boolean enteredInvalid = !enteredPhone.startsWith("09") || enteredPhone.length() != 11;

                if (enteredInvalid) {
                    phoneEdit.setError(getText(R.string.error_phone_not_valid));
                } else {
                    // Show progress bar
                    submitPhoneButton.startAnimation();
                    // The phone goes out both as the value saved under "mobile" and as the mobile
                    // argument, with the email empty.
                    requestOtp("mobile", enteredPhone, enteredPhone, "");
                }
                break;

            case R.id.login_by_email:
                nextLoginPage = LoginPage.LOGIN_PAGE_EMAIL;
                break;

            case R.id.login_by_phone:
                nextLoginPage = LoginPage.LOGIN_PAGE_PHONE;
                break;

            case R.id.login_submit_email_btn:
                // Spaces are stripped and written back to the field, so the user sees the value
                // that is validated.
                emailEdit.setText(emailEdit.getText().toString().replace(" ", ""));  // Remove spaces from the string
                String enteredEmail = emailEdit.getText().toString();

                if (!AppHelper.isValidEmail(enteredEmail)) {
                    emailEdit.setError(getString(R.string.error_email_address_not_valid));
                } else {
                    // Show progress bar
                    submitEmailButton.startAnimation();
                    requestOtp("email", enteredEmail, "", enteredEmail);
                }
                break;

            case R.id.login_pincode_resend_countdown:
                // Resend goes back to the input page of the current mode. Guest mode returns
                // without navigating.
                if (loginMode == LoginMode.LOGIN_MODE_PHONE)
                    nextLoginPage = LoginPage.LOGIN_PAGE_PHONE;
                else if (loginMode == LoginMode.LOGIN_MODE_EMAIL)
                    nextLoginPage = LoginPage.LOGIN_PAGE_EMAIL;
                else
                    return;
                break;

            default:
                break;
        }

        // Only the navigation cases set a page; submit cases wait for handleRequestSuccess or
        // handleRequestFailure.
        if (nextLoginPage != null) {
            showLoginPage(nextLoginPage);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean debugMode = AppConfig.debugMode;
        View fragmentView = inflater.inflate(R.layout.fragment_login_otp, container, false);
        setHasOptionsMenu(true);

        // Setup submit button for phone number login
        submitPhoneButton = fragmentView.findViewById(R.id.login_submit_phone_btn);
        submitEmailButton = fragmentView.findViewById(R.id.login_submit_email_btn);
        loginByEmailView = fragmentView.findViewById(R.id.login_by_email);
        loginByPhoneView = fragmentView.findViewById(R.id.login_by_phone);

        submitPhoneButton.setOnClickListener(this);
        submitEmailButton.setOnClickListener(this);
        loginByEmailView.setOnClickListener(this);
        loginByPhoneView.setOnClickListener(this);

        otpFlipper = fragmentView.findViewById(R.id.login_otp_layout_flipper);
        otpFlipper.setInAnimation(getContext(), R.anim.slide_from_left);
        otpFlipper.setOutAnimation(getContext(), R.anim.push_to_right);

        // PinCode EditText submits the request once 4 digits are entered
        pincodeEdit = fragmentView.findViewById(R.id.login_pincode_edit);
        pincodeEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Submits only at exactly 4 characters. Clearing the field in showLoginPage fires
                // this with length 0 and does nothing.
                if (editable.length() != 4)
                    // PinCode number is not 4 digits
                    return;

                // Show progress bar
                progressWheel.setVisibility(View.VISIBLE);

                // Get user's phone or email number from shared preferences
                SharedPreferences loginOtpPreferences = requireContext().getSharedPreferences("loginOtp", Context.MODE_PRIVATE);
                // After this, a recreated fragment restores no page until showLoginPage stores one
                // again.
                loginOtpPreferences.edit().remove("loginPage").apply();     // Remove the loginPage

                String phoneIfAny = "";
                String emailIfAny = "";

                // A missing mode means "mobile"; any other stored value is handled as email.
                if (loginOtpPreferences.getString("loginMode", "mobile").equals("mobile")) {
                    loginMode = LoginMode.LOGIN_MODE_PHONE;
                    phoneIfAny = loginOtpPreferences.getString("mobile", "");
                } else {
                    loginMode = LoginMode.LOGIN_MODE_EMAIL;
                    emailIfAny = loginOtpPreferences.getString("email", "");
                }

                // Submit the pin code
                AccountUtils.submitOtp(getContext(), "portal.example", "\u0646\u0645\u0648\u0646\u0647", "Sample",
                        "vendor", LoginFragment.this, phoneIfAny, emailIfAny, pincodeEdit.getText().toString(),
                        AppHelper.getInstallId(getContext()), false);
            }
        });
        progressWheel = fragmentView.findViewById(R.id.login_pincode_progress);

        // Alignment of the edit texts
        phoneEdit = fragmentView.findViewById(R.id.login_phonenumber_edit);
        emailEdit = fragmentView.findViewById(R.id.login_email_edit);
        // Phone numbers and emails stay left-to-right even in right-to-left layouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            phoneEdit.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            emailEdit.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        // Setup resend button
        resendButton = fragmentView.findViewById(R.id.login_pincode_resend_countdown);
        resendButton.setOnClickListener(this);

        // Is there an initial OTP right away?
        if (initialOtp.length() >= 4) {
            // Show after a delay for everything to take place
            handler.postDelayed(this::showInitialOtpPage, 500);
        } else {
            // Fill the email and phone edit texts
            SharedPreferences loginOtpPreferences = requireContext().getSharedPreferences("loginOtp", Context.MODE_PRIVATE);
            String emailIfAny = loginOtpPreferences.getString("email", "");
            String phoneIfAny = loginOtpPreferences.getString("mobile", "");
            UserInfo userInfo = AccountUtils.getUserInfo(requireContext());

            // A stored email needs more than 4 characters and a stored phone exactly 11; otherwise
            // the saved user info is tried.
            if (emailIfAny.length() > 4) {
                emailEdit.setText(emailIfAny);
            } else if (userInfo.email.length() > 4) {
                emailEdit.setText(userInfo.email);
            }

            if (phoneIfAny.length() == 11) {
                phoneEdit.setText(phoneIfAny);
            } else if (userInfo.mobile.length() == 11) {
                phoneEdit.setText(userInfo.mobile);
            } else {
                // Pre-fills the "09" prefix that phone validation requires.
                phoneEdit.setText("09");
            }
            phoneEdit.setSelection(phoneEdit.length());

            loginMode = loginOtpPreferences.getString("loginMode", "mobile").equals("mobile") ? LoginMode.LOGIN_MODE_PHONE : LoginMode.LOGIN_MODE_EMAIL;
            // Show the appropriate login page
            if (loginOtpPreferences.contains("loginPage"))
                showLoginPage(LoginPage.values()[loginOtpPreferences.getInt("loginPage", 0)]);
            else {
                // Fill in and show current login/register method
                boolean emailOnly = AppConfig.emailOnly;
                // Overwrites initialOtp: "IR" selects phone, and any other country (default "US")
                // selects email.
                initialOtp = AppHelper.getCountryCode(getContext(), "US").equals("IR") ? "phone" : "email";

                if (initialOtp.equals("phone")) {
                    showLoginPage(LoginPage.LOGIN_PAGE_PHONE);
                } else if (initialOtp.equals("email")) {
                    showLoginPage(LoginPage.LOGIN_PAGE_EMAIL);
                } else {
                    showLoginPage(LoginPage.LOGIN_PAGE_PINCODE);
                    pincodeEdit.setText(initialOtp);
                }
            }
        }

        return fragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // initialOtp is never null after this, which onCreateView relies on.
        initialOtp = "";

        if (arguments != null) {
            initialOtp = arguments.getString("initialOtp", "");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.login, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (countdownTimer != null)
            countdownTimer.cancel();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Handles item selection in the options menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_login_help) {
            WebActivity.open(getContext(), "http://portal.example/account_faq.html", false, false);
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean handleRequestFailure(int reqTag, boolean showSnackbar) {
        // Failures that arrive after the fragment has left its activity are ignored.
        if (getActivity() == null || !isAdded())
            return false;

        // Tag 7 is the OTP request and tag 8 is the pin submission, as the branches below show.
        if (reqTag == 7) {
            // An OTP request is made but has failed; Show the last login page
            resetSubmitButton();
            showLoginPage(loginPage);

            Bundle eventParams = new Bundle();
            eventParams.putString(FirebaseAnalytics.Param.METHOD, loginMode.name());
            eventParams.putBoolean(FirebaseAnalytics.Param.SUCCESS, false);

            getAnalytics().logEvent("RequestOtp", eventParams);
        } else if (reqTag == 8) {
            // Means that an OTP is submitted but request has failed. Go back to OTP page.
            showLoginPage(LoginPage.LOGIN_PAGE_PINCODE);

            Bundle eventParams = new Bundle();
            eventParams.putString(FirebaseAnalytics.Param.METHOD, loginMode.name());
            eventParams.putBoolean(FirebaseAnalytics.Param.SUCCESS, false);

            getAnalytics().logEvent("LoginOtp", eventParams);
        }

        return false;
    }

    @Override
    public void handleRequestSuccess(int reqTag, JSONObject response) {
        // Like failures, replies that arrive after the fragment has left its activity are ignored.
        if (getActivity() == null || !isAdded())
            return;

        if (reqTag == 7) {
            // OTP request processed successfully. Show otp page
            resetSubmitButton();
            showLoginPage(LoginPage.LOGIN_PAGE_PINCODE);

            Bundle eventParams = new Bundle();
            eventParams.putString(FirebaseAnalytics.Param.METHOD, loginMode.name());
            eventParams.putBoolean(FirebaseAnalytics.Param.SUCCESS, true);

            getAnalytics().logEvent("RequestOtp", eventParams);
        } else if (reqTag == 8) {
            // Logged in with OTP code successfully
            countdownTimer.cancel();
            AccountUtils.saveUserInfo(requireContext(), response, false);

            Bundle eventParams = new Bundle();
            eventParams.putString(FirebaseAnalytics.Param.METHOD, loginMode.name());
            eventParams.putBoolean(FirebaseAnalytics.Param.SUCCESS, true);

            getAnalytics().logEvent("LoginOtp", eventParams);
            callbacks.onDismissed();
        }
    }

    /**
     * Saves the login mode and its value, then requests an OTP
     *
     * @param otpMode                "email" or "mobile"
     * @param phoneEmailNumberToSend The phone number or email to save for the given mode
     * @param mobileIfAny            Mobile if it's a mobile login
     * @param emailIfAny             Email if it's an email login
     */
    public final void requestOtp(String otpMode, String phoneEmailNumberToSend, String mobileIfAny, String emailIfAny) {
        // Save given otpMode and email/mobile in shared preferences
        SharedPreferences loginOtpPreferences = requireContext().getSharedPreferences("loginOtp", Context.MODE_PRIVATE);
        SharedPreferences.Editor loginOtpEdit = loginOtpPreferences.edit();
        // Stored under the mode key ("mobile" or "email"), which the pin submission and
        // onCreateView read back.
        loginOtpEdit.putString(otpMode, phoneEmailNumberToSend).apply();
        loginOtpEdit.putString("loginMode", otpMode).apply();

        // Request the OTP
        AccountUtils.requestOtp(getContext(), "portal.example", "\u0646\u0645\u0648\u0646\u0647", "Sample",
                "vendor", this, mobileIfAny,
                emailIfAny, false);
        // Remember the time when the request was made
        loginOtpEdit.putLong("lastRequestTime", System.currentTimeMillis()).apply();
    }

    /**
     * Takes control of the login page and shows the appropriate login page according to the given argument.
     *
     * @param pageToShow The page to show as the appropriate login page. Use the enum below.
     *                   Also note setting this in the shared preferences, so out of this class will
     *                   not need to set this pages.
     */
    public final void showLoginPage(LoginPage pageToShow) {
        // Set before the switch so resetSubmitButton and failure handling see the page now shown.
        loginPage = pageToShow;

        switch (pageToShow) {
            case LOGIN_PAGE_PHONE:
                loginMode = LoginMode.LOGIN_MODE_PHONE;
                otpFlipper.setDisplayedChild(0);
                boolean emailOnly = AppConfig.emailOnly;
                break;
            case LOGIN_PAGE_EMAIL:
                otpFlipper.setDisplayedChild(1);
                loginMode = LoginMode.LOGIN_MODE_EMAIL;
                break;
            case LOGIN_PAGE_PINCODE:
                otpFlipper.setDisplayedChild(2);

                // Hide progress bar
                progressWheel.setVisibility(View.INVISIBLE);

                // Disable resendButton and show a countdown timer for it
                resendButton.setEnabled(false);
                pincodeEdit.setText("");            // Reset it

                SharedPreferences loginOtpPreferences = requireContext().getSharedPreferences("loginOtp", Context.MODE_PRIVATE);
                // A missing timestamp counts as 0 ms elapsed, which gives the full minute.
                long timePassedSinceRequest = System.currentTimeMillis() - loginOtpPreferences.getLong("lastRequestTime", System.currentTimeMillis());
                // Example: a request 15000 ms ago leaves 45000 ms. More than 60000 ms elapsed is
                // clamped to 0.
                long millisToCountdown = 1 * 60 * 1000 - timePassedSinceRequest;
                if (millisToCountdown < 0)
                    millisToCountdown = 0;

                // Only one timer may drive the resend button at a time.
                if (countdownTimer != null)
                    countdownTimer.cancel();

                countdownTimer = new ResendCountdownTimer(LoginFragment.this, millisToCountdown, 1000);
                countdownTimer.start();

                pincodeEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(pincodeEdit, InputMethodManager.SHOW_IMPLICIT);

                break;
            default:
                break;
        }

        // Assign the login page I'm on
        SharedPreferences loginOtpPreferences = requireContext().getSharedPreferences("loginOtp", Context.MODE_PRIVATE);
        // Stored for every page, including phone and email, so onCreateView can restore it.
        loginOtpPreferences.edit().putInt("loginPage", loginPage.ordinal()).apply();
    }

    /**
     * Shows the initialOtp page based on the initialOtp argument
     */
    public final void showInitialOtpPage() {
        if (initialOtp.equals("phone"))
            showLoginPage(LoginPage.LOGIN_PAGE_PHONE);
        else if (initialOtp.equals("email"))
            showLoginPage(LoginPage.LOGIN_PAGE_EMAIL);
        else {
            // The pin is set after showLoginPage, which clears the field; a 4-character pin then
            // submits right away.
            showLoginPage(LoginPage.LOGIN_PAGE_PINCODE);
            pincodeEdit.setText(initialOtp);
        }
    }

    /**
     * Resets the login submit button
     */
    public final void resetSubmitButton() {
        // Reset submit button so the loading state is finished
        if (loginPage == LoginPage.LOGIN_PAGE_EMAIL)
            submitEmailButton.revertAnimation();
        else if (loginPage == LoginPage.LOGIN_PAGE_PHONE)
            submitPhoneButton.revertAnimation();
    }

    /**
     * Persisted by ordinal in "loginPage"; keep the constant order stable.
     */
    public enum LoginPage {
        LOGIN_PAGE_PHONE,
        LOGIN_PAGE_EMAIL,
        LOGIN_PAGE_PINCODE,
        LOGIN_PAGE_GUEST
    }

    public enum LoginMode {
        LOGIN_MODE_PHONE,
        LOGIN_MODE_EMAIL,
        LOGIN_MODE_GUEST
    }

    //<editor-fold desc="Class Variables">
    public EditText emailEdit;

    public EditText phoneEdit;
    public CircularProgressButton submitPhoneButton;
    public CircularProgressButton submitEmailButton;
    public TextView loginByEmailView;
    public TextView loginByPhoneView;
    public EditText pincodeEdit;
    public ViewFlipper otpFlipper;
    public AppCompatButton resendButton;
    public ProgressWheel progressWheel;
    public CountDownTimer countdownTimer;
    /** Runs the delayed initial OTP page; onDestroy drops what is still pending. */
    public final Handler handler = new Handler();

    /**
     * The defaults hold until a page is shown or a pin is submitted.
     */
    public LoginMode loginMode = LoginMode.LOGIN_MODE_PHONE;

    // The login page currently shown. Saved to shared preferences in showLoginPage().
    public LoginPage loginPage = LoginPage.LOGIN_PAGE_PHONE;
    public String initialOtp;   // "", "phone", "email", or a pin code
    //</editor-fold>
}
