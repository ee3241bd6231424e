/*
 * Dialog for reporting a product. The user types text, and submit sends it with the product ID and
 * the user and token from AccountUtils as an ApiRequest, with this dialog as listener. A response
 * dismisses the dialog. onStop cancels requests filed under the fragment's tag, which is the same
 * tag the request is executed with.
 */
package app.product.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.welmenex.account.AccountUtils;
import com.welmenex.filmaa.Firouzeh.R;

import java.util.HashMap;

import app.network.ApiRequest;
import app.util.ui.api.DialogHelper;

import org.json.JSONObject;

public class ProductReportDialog extends DialogFragment implements ApiRequest.PagedApiListener {
    public EditText reportText;
    /**
     * Read from the productID argument; stays 0 when the dialog has no arguments.
     */
    public int productId;

    @Override
    public boolean onRetryFromError(int requestType) {
        // do nothing
        return false;
    }

    @Override
    public void onResponse(int requestType, JSONObject response) {
        dismiss();
    }

    @Override
    public boolean onRequestDone(int requestType, boolean networkError) {
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);

        // The title is set on the Dialog itself, not in the inflated layout.
        d.setTitle(getString(R.string.report_dialog_title));

        return d;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_product_report,
                container, false);

        Bundle b = getArguments();
        if (b != null) {
            productId = b.getInt("productID");
        }

        reportText = v.findViewById(R.id.report_text);
        v.findViewById(R.id.report_submit_btn).setOnClickListener(view -> submitReport());

        v.findViewById(R.id.report_cancel_btn).setOnClickListener(view -> dismiss());

        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        DialogHelper.cancelRequests(getActivity(), getTag());
    }

    public void submitReport() {
        HashMap<String, String> params = new HashMap<>();
        params.put("product", String.valueOf(productId));
        // The text is sent as typed, even when it is empty.
        params.put("text", reportText.getText().toString());
        // The progress_view inside this dialog's layout is handed to the request.
        new ApiRequest(getContext(), AccountUtils.getUserAndToken(getContext(), params), 42, ProductReportDialog.this,
                getView().findViewById(R.id.progress_view)).execute(getTag(), false, 0);
    }
}
