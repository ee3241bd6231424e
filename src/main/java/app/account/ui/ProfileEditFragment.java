/*
 * Shows a profile form filled from the stored user info and hands the edited name, birth year and
 * gender to the host through callbacks. onCreateView finds the views, prepares the year picker and
 * fills them. onClick checks that a gender is chosen before submitting, and passes cancel straight
 * on. The form's views are kept in fields so the click handler can read them.
 */
package app.account.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.welmenex.account.AccountUtils;
import com.welmenex.filmaa.Firouzeh.R;

import ir.yrajabi.BetterActivity;

import app.account.model.UserInfo;

import app.util.ui.AppHelper;

import core.config.AppConfig;

import net.soulwolf.widget.materialradio.MaterialRadioButton;

public class ProfileEditFragment extends AccountBaseFragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the view
        View fragmentView = inflater.inflate(R.layout.fragment_profile_edit, container, false);

        // Setup click listeners
        View submitButton = fragmentView.findViewById(R.id.profile_edit_submit_btn);
        submitButton.setOnClickListener(this);
        View cancelButton = fragmentView.findViewById(R.id.profile_edit_cancel_btn);
        cancelButton.setOnClickListener(this);

        // Get edit texts
        nameEdit = fragmentView.findViewById(R.id.profile_edit_name);
        birthYearPicker = fragmentView.findViewById(R.id.profile_birthyear_picker);
        // The picker is prepared here, before the stored birth year is applied to it below.
        AppHelper.setupYearPicker(getActivity(), birthYearPicker);
        maleRadio = fragmentView.findViewById(R.id.profile_gender_male);
        femaleRadio = fragmentView.findViewById(R.id.profile_gender_female);
        boolean debugMode = AppConfig.debugMode;

        // Fill the views with the current user info
        UserInfo userInfo = AccountUtils.getUserInfo(getActivity());

        nameEdit.setText(userInfo.name);
        birthYearPicker.setValue(userInfo.birthYear);
        // Gender "1" checks male and "2" checks female; any other stored value leaves both
        // unchecked, which submit then rejects.
        maleRadio.setChecked(userInfo.gender.equals("1"));
        femaleRadio.setChecked(userInfo.gender.equals("2"));

        return fragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Submit needs one gender radio checked; otherwise an error toast is shown and nothing
            // reaches callbacks. The male flag sent is the male radio's checked state.
            case R.id.profile_edit_submit_btn:
                boolean debugMode = AppConfig.debugMode;

                // Validation
                if (!maleRadio.isChecked() && !femaleRadio.isChecked())
                    getBetterActivity().showToast(R.string.profile_reg_gender_error, Toast.LENGTH_SHORT, BetterActivity.ToastType.TOAST_ERROR);
                else
                    callbacks.onSubmitClicked(nameEdit.getText().toString(),
                                              birthYearPicker.getValue(),
                                              maleRadio.isChecked());
                break;

            case R.id.profile_edit_cancel_btn:
                // Cancel is forwarded only when a host has set callbacks.
                if (callbacks != null)
                    callbacks.onCancelClicked();
                break;
        }
    }

    //<editor-fold desc="Class Variables">
    public EditText nameEdit;
    /**
     * Filled from the stored birth year; its value is submitted as an int.
     */
    public NumberPicker birthYearPicker;
    public MaterialRadioButton maleRadio;
    public MaterialRadioButton femaleRadio;
    //</editor-fold>
}
