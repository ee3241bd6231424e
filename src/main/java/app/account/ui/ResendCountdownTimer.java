/*
 * Counts down the pin-code resend delay for a LoginFragment, updating its resend button each tick
 * and re-enabling it when done.
 */
package app.account.ui;

import android.os.CountDownTimer;

import com.welmenex.filmaa.Firouzeh.R;

public class ResendCountdownTimer extends CountDownTimer {
    public ResendCountdownTimer(LoginFragment loginFragment, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        owner = loginFragment;
    }

    @Override
    public void onFinish() {
        // Re-enable the resendbutton
        owner.resendButton.setText(R.string.profile_login_pincode_resend);
        owner.resendButton.setEnabled(true);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Stops the countdown once the fragment has left its activity, so no text is set through a
        // fragment without one.
        if (owner.isDetached() || owner.getActivity() == null) {
            this.cancel();
            return;
        }

        // Whole seconds, rounded down: 59999 ms gives 59.
        long secondsLeft = millisUntilFinished / 1000;
        owner.resendButton.setText(owner.getString(R.string.profile_login_pincode_resend_countdown, 0, secondsLeft));
    }

    public final LoginFragment owner;
}
