/*
 * Shows a product's reviews in a RecyclerView. Position 0 is a rating row that opens the review
 * dialog, and each later position shows reviews[position - 1] as a card that flips between two
 * faces. Votes and reports on a card reach the listener, cast to ReviewListFragment, as sendReview
 * calls with the review's index. The rating row casts the same listener to a Fragment to reach its
 * ProductActivity. With no reviews the adapter shows no rows at all, the rating row included.
 */
package app.product.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.market.product.ProductActivity;
import com.willy.ratingbar.BaseRatingBar;
import com.willy.ratingbar.ScaleRatingBar;

import java.util.HashMap;
import java.util.List;

import app.product.model.Comment;

public class ReviewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    public List<Comment> reviews;
    public ReviewsListener listener;
    
    public ReviewsAdapter(Context context, List<Comment> reviews, ReviewsListener listener) {
        this.context = context;
        this.reviews = reviews;
        this.listener = listener;
    }
    
    @Override
    public BaseReviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        BaseReviewHolder item = null;
        // viewType comes from getItemViewType(position) below: 0 for the user rating row, 1 for a review card.
        // Any other value returns null.
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.product_user_rate, parent, false);
                item = new UserRateHolder(view, this.listener);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.review_card_item, parent, false);
                item = new ReviewHolder(context, view, this.listener);
                break;
        }

        return item;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // set data to display in the RecyclerView
        if (holder.getItemViewType() == 1) {
            // Shifts by one for the rating row, so position 3 binds reviews.get(2); type 0 rows
            // need no binding.
            Comment item = reviews.get(position - 1);
            ReviewHolder h = (ReviewHolder)holder;
            h.ownerView.setText(item.ownerName);
            h.rateBar.setRating(item.rating);
            // Positive points are green, while zero and negative points are red.
            h.pointsView.setTextColor(item.points > 0?
                    Color.rgb(0, 170, 0) :
                    Color.RED);
            h.pointsView.setText(item.pointsText);
            h.timeView.setText(item.time);
            h.textView.setText(item.text);

            // A recycled card may still show its back face, so it is turned back to the front.
            if (h.flipper.getDisplayedChild() > 0) {
                h.flipper.setDisplayedChild(0);
            }
        }
    }

    @Override
    public int getItemCount() {
        int count = reviews == null?0:reviews.size();

        // add user-specific review
        if (count > 0) {
            ++count;
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0?0:1;
    }

    /**
     * Common type returned by onCreateViewHolder for both kinds of row.
     */
    public static class BaseReviewHolder extends RecyclerView.ViewHolder {
        public BaseReviewHolder(View itemView) {
            super(itemView);
        }
    }
    
    /**
     * Review card with two faces in a ViewFlipper; the vote, report and return buttons and the
     * card itself all route through onClick.
     */
    public static class ReviewHolder extends BaseReviewHolder implements View.OnClickListener {
        public Context context;
        public TextView textView;
        public TextView ownerView;
        public TextView timeView;
        public TextView pointsView;
        public RatingBar rateBar;
        public ImageButton posButton;
        public ImageButton negButton;
        public ImageButton reportButton;
        public ImageButton returnButton;

        public ViewFlipper flipper;
        public ReviewsListener listener;

        public ReviewHolder(Context context, View view, ReviewsListener listener) {
            super(view);
            this.context = context;
            textView = view.findViewById(R.id.review_text);
            ownerView = view.findViewById(R.id.review_owner_name);
            timeView = view.findViewById(R.id.review_time);
            pointsView = view.findViewById(R.id.review_points);
            rateBar = view.findViewById(R.id.review_rate);
            posButton = view.findViewById(R.id.review_pos_btn);
            negButton = view.findViewById(R.id.review_neg_btn);
            reportButton = view.findViewById(R.id.review_report_btn);
            returnButton = view.findViewById(R.id.review_return_btn);
            flipper = view.findViewById(R.id.review_flipper);

            this.listener = listener;
            
            view.setOnClickListener(this);
            posButton.setOnClickListener(this);
            negButton.setOnClickListener(this);
            
            reportButton.setOnClickListener(this);
            returnButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Subtracting one turns the adapter position into the review's index, so position 1 is
            // review 0. Vote buttons send rate 1 or -1, and report sends an empty map.
            switch (v.getId()) {
                case R.id.review_pos_btn: {
                    ((ReviewListFragment)listener).sendReview(
                            getAdapterPosition() - 1, getParams("1"), 16);
                    break;
                } case R.id.review_neg_btn: {
                    ((ReviewListFragment)listener).sendReview(
                            getAdapterPosition() - 1, getParams("-1"), 16);
                    break;
                } case R.id.review_report_btn: {
                    ((ReviewListFragment) listener).sendReview(
                            getAdapterPosition() - 1, new HashMap<>(), 17);
                    break;
                } default: {
                    // any other click flips the card to its other side
                    flipper.setInAnimation(context, R.anim.from_middle);
                    flipper.setOutAnimation(context, R.anim.to_middle);
                    flipper.showNext();
                    return;
                }
            }

            // After a vote or report the card flips back with showPrevious; the return in default
            // keeps other clicks from reaching this.
            flipper.setInAnimation(context, R.anim.from_middle);
            flipper.setOutAnimation(context, R.anim.to_middle);
            flipper.showPrevious();
            return;
        }

        /**
         * Builds the single-entry map with rate set to value, which is sent with a vote.
         */
        private HashMap<String, String> getParams(String value) {
            HashMap<String, String> params = new HashMap<>();
            params.put("rate", value);
            return params;
        }
    }
    
    /**
     * Rating row: tapping the button, or picking at least one star, opens the activity's review
     * dialog with the current rating.
     */
    public static class UserRateHolder extends BaseReviewHolder implements View.OnClickListener, BaseRatingBar.OnRatingChangeListener {
        public ScaleRatingBar ratingBar;
        public Button reviewButton;
        public ReviewsListener listener;

        @Override
        public void onClick(View v) {
            float rating = ratingBar.getRating();
            // listener must be a ReviewListFragment; the dialog opens only while that fragment is
            // attached to an activity, and that activity must be a ProductActivity.
            Fragment fragment = (ReviewListFragment) listener;
            if (fragment.getActivity() != null) {
                ((ProductActivity) fragment.getActivity()).showReviewDialog(rating);
            }
        }

        @Override
        public void onRatingChange(BaseRatingBar bar, float rating, boolean fromUser) {
            // Picking stars opens the review dialog with them, as the review button does.
            if (fromUser && rating > 0) onClick(reviewButton);
        }
        
        public UserRateHolder(View view, ReviewsListener listener) {
            super(view);
            ratingBar = view.findViewById(R.id.user_rate_bar);
            reviewButton = view.findViewById(R.id.user_review_btn);

            reviewButton.setOnClickListener(this);
            ratingBar.setOnRatingChangeListener(this);
            this.listener = listener;
        }
    }
    
    /**
     * Has no methods; holders cast it to ReviewListFragment to make their calls.
     */
    public interface ReviewsListener {
        // empty
    }
}
