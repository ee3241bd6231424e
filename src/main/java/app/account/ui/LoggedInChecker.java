package app.account.ui;

import com.welmenex.account.AccountUtils;
import com.welmenex.irib.profile.ProfileActivity;

import app.util.ui.UiUtils;

public class LoggedInChecker implements Runnable {
    public LoggedInChecker(ProfileActivity baseActivity) {
        activity = baseActivity;
    }

    @Override
    public void run() {
        // Does nothing for logged-out users; otherwise opens the subscription purchase of provider 1554603.
        if (AccountUtils.isLoggedIn(activity))
            UiUtils.startPurchase(activity, 1554603, 0, 0);
    }

    public final ProfileActivity activity;
}
