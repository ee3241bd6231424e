/*
 * Shows the contact details that the profile tabs pass in, along with edit and remove-account
 * buttons. onCreate copies email, phone and birth year out of the arguments. onCreateView fills
 * the rows and takes the activity as its AccountCallbacks, and the buttons forward to those
 * callbacks. The remove button asks for confirmation first and calls onRemoveAccountConfirmed only
 * from the dialog listener. As an ApiRequest2 listener it sends the host to the login page on an
 * auth failure or on an action 3 response.
 */
package app.account.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.api.ApiRequest2;
import app.util.ui.AppHelper;

import com.welmenex.filmaa.Firouzeh.R;

import ir.yrajabi.BetterActivity;

import org.json.JSONObject;

public class ProfileInfoFragment extends AccountBaseFragment
        implements View.OnClickListener, ApiRequest2.ApiRequestListener {

    public String userEmail;
    public String userPhone;
    public int birthYear;

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_edit_btn:
                // Guarded because callbacks may not be set; without callbacks a tap does nothing.
                if (callbacks != null) {
                    callbacks.onEditClicked();
                }
                break;

            case R.id.profile_remove_btn:
                if (callbacks != null) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ProfileInfoFragment.this.onRemoveConfirmed(dialog, which);
                        }
                    };
                    BetterActivity.showDialog(
                            getBetterActivity(),
                            R.string.profile_remove_dialog_title,
                            R.string.profile_remove_dialog_message, R.string.dialog_cancel,
                            R.string.profile_remove_dialog_ok, 0,
                            null, listener, null,
                            true);
                }
                break;
        }
    }

    /**
     * Ignores the dialog and the button index; it relies on callbacks being set, which onClick
     * checked before showing the dialog.
     */
    public void onRemoveConfirmed(DialogInterface dialog, int which) {
        callbacks.onRemoveAccountConfirmed();
    }

    @Override
    public void onResponse(int action, JSONObject response) {
        try {
            switch (action) {
                // Only action 3 leads to the login page; replies for every other action are
                // ignored.
                case 3:
                    callbacks.onPageRequested(PageType.PAGE_LOGIN);
                    break;
            }
        } catch (Exception e) {
            // Any exception thrown while requesting the page, for example from unset callbacks, is
            // printed and swallowed.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onDataReady(int action, boolean hasError) {
        return false;
    }

    @Override
    public void onAuthFailed(int action) {
        callbacks.onPageRequested(PageType.PAGE_LOGIN);
    }

    @Override
    public boolean shouldRetry() {
        return false;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        // Without arguments, email and phone stay null and birthYear stays 0, which hides the
        // birth year row below.
        if (arguments != null) {
            userEmail = arguments.getString("userEmail");
            userPhone = arguments.getString("userPhone");
            birthYear = arguments.getInt("userBirthyear");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_info, container, false);
        rootView.findViewById(R.id.profile_edit_btn).setOnClickListener(this);
        rootView.findViewById(R.id.profile_remove_btn).setOnClickListener(this);
        // The phone number goes through localizeNumber before display, while the email is shown as
        // stored.
        AppHelper.setTextOrHide((TextView) rootView.findViewById(R.id.profile_phonenumber),
                AppHelper.localizeNumber(getActivity(), userPhone));
        AppHelper.setTextOrHide((TextView) rootView.findViewById(R.id.profile_email), userEmail);

        // A birthYear of 0 (none given) passes empty text, which hides the row.
        String str = getString(R.string.profile_reg_birthyear) + " "
                + AppHelper.localizeNumber(getActivity(), String.valueOf(birthYear));
        AppHelper.setTextOrHide((TextView) rootView.findViewById(R.id.profile_birthyear), birthYear > 0 ? str : "");
        int avatarPhoto = R.drawable.profile;
        ((ImageView) rootView.findViewById(R.id.profile_avatar)).setImageResource(avatarPhoto);

        // The host activity must implement AccountCallbacks or this cast throws; it replaces
        // whatever ProfileFragment assigned.
        this.callbacks = (AccountCallbacks)getActivity();
        return rootView;
    }

}
