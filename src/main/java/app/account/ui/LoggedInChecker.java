package app.account.ui;

import com.welmenex.account.AccountUtils;
import com.welmenex.irib.profile.ProfileActivity;

import k.f.a.d.t.e;

public class LoggedInChecker implements Runnable {
    public LoggedInChecker(ProfileActivity baseActivity) {
        activity = baseActivity;
    }

    @Override
    public void run() {
        // Does nothing for logged-out users; otherwise calls e.u with fixed arguments.
        if (AccountUtils.isLoggedIn(activity))
            e.u(activity, 1554603, 0, 0);
    }

    public final ProfileActivity activity;
}
