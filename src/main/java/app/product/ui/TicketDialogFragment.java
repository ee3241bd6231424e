/*
 * Dialog offering a ticket purchase. It fills its text from the arguments (duration, product title
 * and price) and, when the purchase button is tapped, calls the host activity's PurchaseListener
 * and closes.
 */
package app.product.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.util.ui.AppHelper;

import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.ui.widgets.stv.SpannableTextView;

public class TicketDialogFragment extends DialogFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ticket_dialog, container, false);

		view.findViewById(R.id.ticket_purchase_btn).setOnClickListener(this);

		// Without arguments the texts stay as the layout defines them, but the button still works.
		Bundle args = getArguments();
		if (args != null) {
			TextView ticketDescription = view.findViewById(R.id.ticket_purchase_description);

			// The same duration fills both placeholders in the description format, and a missing
			// key gives 0.
			int duration = args.getInt("duration");
			AppHelper.setTextViewById(ticketDescription, R.id.ticket_purchase_description,
					getString(R.string.dialog_ticket_description, duration, duration));
			// Makes links inside the formatted description respond to taps.
			ticketDescription.setMovementMethod(LinkMovementMethod.getInstance());

			AppHelper.setStyledText((SpannableTextView) view.findViewById(R.id.ticket_product_title),
				getString(R.string.dialog_ticket_product_title, args.getString("productTitle")), true);
			AppHelper.setStyledText((SpannableTextView) view.findViewById(R.id.ticket_product_price),
				getString(R.string.dialog_ticket_product_price, args.getString("price")), true);
		}

		// Set transparent background
		requireDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		return view;
	}

	@Override
	public void onResume() {
        super.onResume();

		// Fixed dialog width from resources, height wraps content
		WindowManager.LayoutParams attributes = requireDialog().getWindow().getAttributes();
		// Applied on every resume: a fixed width from resources, with the height wrapping the
		// content.
		attributes.width = getResources().getDimensionPixelSize(R.dimen.centered_layout_width);
		attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
		requireDialog().getWindow().setAttributes(attributes);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ticket_purchase_btn:
				try {
						// The host activity must implement PurchaseListener. A ClassCastException
						// or any failure in onPurchase is caught and printed.
						PurchaseListener listener = ((PurchaseListener) requireActivity());
					listener.onPurchase();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The dialog closes whether or not the purchase call succeeded.
				dismiss();
				break;
			default:
				break;
		}
	}

	/**
	 * Implemented by the activity that shows this dialog and called once per tap on the purchase
	 * button.
	 */
	public interface PurchaseListener {
		void onPurchase();
	}
}
