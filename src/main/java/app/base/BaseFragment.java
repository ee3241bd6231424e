package app.base;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import ir.yrajabi.BetterActivity;

/**
 * Base fragment of the app's screens, hosted by a BetterActivity.
 */
public class BaseFragment extends Fragment {

    public BetterActivity getBetterActivity() {
        return (BetterActivity) getActivity();
    }

    public FirebaseAnalytics getAnalytics() {
        return FirebaseAnalytics.getInstance(requireContext());
    }
}
