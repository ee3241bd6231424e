/*
 * Dialog that sends a gift code, either typed or prefilled from its arguments, to the API as
 * action 20 along with the account's user and token fields. While the call runs, a progress view
 * replaces the message. When the reply comes back, the message shows the server's "message" text,
 * a generic failure text, or a network error text. Calls made under the dialog's tag are cancelled
 * when it stops.
 */
package app.util.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.welmenex.account.AccountUtils;
import com.welmenex.filmaa.Firouzeh.R;

import java.util.HashMap;
import java.util.Map;

import app.network.ApiRequest;
import app.util.ui.api.DialogHelper;

/**
 * Redeems a gift code (action 20) and shows the server's answer, whether it took the code or not.
 */
public class GiftCodeDialog extends DialogFragment {
    public EditText codeEdit;
    public TextView messageText;
    public View progressView;

    /**
     * The code travels in the arguments, so a recreated fragment still has it.
     */
    public static GiftCodeDialog newInstance(String code) {
        GiftCodeDialog dialog = new GiftCodeDialog();
        Bundle args = new Bundle();
        args.putString("code", code);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.setTitle(getString(R.string.giftcode_title));
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_gift_code, container, false);
        codeEdit = v.findViewById(R.id.giftcode_edit);
        messageText = v.findViewById(R.id.giftcode_message);
        progressView = v.findViewById(R.id.progress_view);
        // This happens only on first creation, because after a restore the EditText keeps what the
        // user typed, and resetting it would overwrite that.
        if (savedInstanceState == null && getArguments() != null) codeEdit.setText(getArguments().getString("code"));
        v.findViewById(R.id.giftcode_submit_btn).setOnClickListener(view -> submitCode());
        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling by this dialog's tag keeps a late reply from reaching views after the dialog
        // has stopped.
        DialogHelper.cancelRequests(getActivity(), getTag());
    }

    public void submitCode() {
        Map<String, String> form = new HashMap<>();
        form.put("code", codeEdit.getText().toString().trim());
        AccountUtils.getUserAndToken(getActivity(), form);
        // Put after the account fields, so the action is 20 whatever getUserAndToken added to the
        // form.
        form.put("action", "20");
        progressView.setVisibility(View.VISIBLE);
        messageText.setVisibility(View.GONE);
        // The raw reply is read, so an error reply's message is shown as well as a success one.
        ApiRequest.post(getActivity(), getTag(), ApiRequest.apiUrl(getActivity()), ApiRequest.encode(form), null, reply -> {
            progressView.setVisibility(View.GONE);
            messageText.setText(reply == null ? getString(R.string.giftcode_network_error)
                    : reply.optString("message", getString(R.string.giftcode_failed)));
            messageText.setVisibility(View.VISIBLE);
        });
    }
}
