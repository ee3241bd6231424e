/*
 * Dialog for rating and reviewing a product. The star bar starts at the initialRate argument.
 * Submit sends the product ID, rating and text, with the user and token from AccountUtils, as an
 * ApiRequest whose response dismisses the dialog. A rating below one star stops submission with a
 * warning toast, and onStop cancels requests filed under the fragment's tag, the same tag the
 * request runs under.
 */
package app.product.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.welmenex.account.AccountUtils;
import com.welmenex.filmaa.Firouzeh.R;
import com.willy.ratingbar.ScaleRatingBar;

import ir.yrajabi.BetterActivity;

import java.util.HashMap;

import app.network.ApiRequest;
import app.util.ui.api.DialogHelper;

import org.json.JSONObject;

public class ProductReviewDialog extends DialogFragment implements ApiRequest.PagedApiListener {
    public EditText reviewText;
    public ScaleRatingBar ratingBar;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_product_review,
                container, false);

        Bundle b = getArguments();
        if (b != null) {
            productId = b.getInt("productID");
        }

        reviewText = v.findViewById(R.id.review_text);
        ratingBar = v.findViewById(R.id.review_rate_bar);
        // Without initialRate in the arguments, getFloat gives 0, so the user must pick stars
        // before submitting.
        if (b != null) ratingBar.setRating(b.getFloat("initialRate"));
        v.findViewById(R.id.review_submit_btn).setOnClickListener(view -> submitReview());

        v.findViewById(R.id.review_cancel_btn).setOnClickListener(view -> dismiss());

        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        DialogHelper.cancelRequests(getActivity(), getTag());
    }
    
    public void submitReview() {
        // Ratings under 1, such as the default 0, show a warning and send nothing.
        if (ratingBar.getRating() < 1) {
            BetterActivity.showToast(getContext(), R.string.review_zero_rating_warn, Toast.LENGTH_SHORT,
                    BetterActivity.ToastType.TOAST_WARNING);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("product", String.valueOf(productId));
        // The float rating is sent as text, so 4.0 becomes "4.0".
        params.put("rate", String.valueOf(ratingBar.getRating()));
        // The review text is sent as typed, even when it is empty.
        params.put("text", reviewText.getText().toString());
        new ApiRequest(getContext(), AccountUtils.getUserAndToken(getContext(), params), 15, ProductReviewDialog.this,
                getView().findViewById(R.id.progress_view)).execute(getTag(), false, 0);
    }
}
