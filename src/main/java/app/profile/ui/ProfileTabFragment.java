package app.profile.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.account.ui.TransactionListFragment;
import app.base.BaseFragment;

import com.welmenex.filmaa.Firouzeh.R;

/**
 * Profile tab 4: the user's transactions, in a child container.
 */
public class ProfileTabFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A restored child fragment manager brings the list back by itself.
        if (savedInstanceState == null)
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.profile_tab_container, new TransactionListFragment()).commit();
    }
}
