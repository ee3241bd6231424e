/*
 * Binds the user's reviews, held as Comment objects, to cards in a RecyclerView and opens the
 * reviewed product when a card is tapped. onCreateViewHolder inflates a card and gives the
 * ReviewViewHolder the adapter's listener. onBindViewHolder fills in product name, rating,
 * coloured points, time and text by position. The holder's click handler treats the listener as a
 * ReviewListFragment and looks the product up in that fragment's comments list by adapter
 * position, so that list must hold the same items in the same order as this adapter's comments.
 */
package app.account.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.product.model.Comment;
import app.product.ui.ReviewListFragment;

import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.market.product.ProductActivity;

import java.util.List;

public class ReviewAdapter extends RecyclerView.Adapter {

    /**
     * An empty marker type; the click handler casts it to ReviewListFragment, so any listener
     * passed in must be one.
     */
    public interface ReviewClickListener {

    }

    public static class ReviewViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public TextView reviewText;
        public TextView productNameView;
        public TextView timeView;
        public TextView pointsView;
        public RatingBar ratingBar;
        public ReviewClickListener listener;

        /**
         * Looks up the card's views once so that binding does no lookups, and makes the whole card
         * the click target.
         */
        public ReviewViewHolder(final Context context, View itemView,
                                ReviewClickListener listener) {
            super(itemView);
            reviewText =  itemView.findViewById(R.id.review_text);
            productNameView = itemView.findViewById(R.id.review_product_name);
            timeView = itemView.findViewById(R.id.review_time);
            pointsView = itemView.findViewById(R.id.review_points);
            ratingBar = itemView.findViewById(R.id.review_rate);
            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A row tapped while the list is being rebound has no position yet.
            if (position == RecyclerView.NO_POSITION) return;
            // the listener is the review list; open the reviewed product
            ReviewListFragment fragment = (ReviewListFragment) listener;
            Intent intent = new Intent(fragment.getActivity(), ProductActivity.class);
            // The productId is taken from the fragment's comments list, not from this adapter's
            // list.
            intent.putExtra("productID", fragment.comments.get(position).productId);
            fragment.startActivity(intent);
        }
    }

    public Context context;
    public List<Comment> comments;
    public ReviewClickListener listener;

    public ReviewAdapter(Context context, List<Comment> comments,
                         ReviewClickListener listener) {
        this.context = context;
        this.comments = comments;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The list is stored by reference, not copied, so its owner must notify the adapter after
        // changing it; a null list throws here.
        return comments.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ReviewViewHolder reviewHolder = (ReviewViewHolder) holder;
        Comment comment = comments.get(position);
        reviewHolder.productNameView.setText(comment.productName);
        reviewHolder.ratingBar.setRating(comment.rating);
        // Positive points show in opaque green (0xff00aa00); zero or negative points show in red.
        int pointsColor = comment.points > 0 ? 0xff00aa00 : Color.RED;
        reviewHolder.pointsView.setTextColor(pointsColor);
        reviewHolder.pointsView.setText(comment.pointsText);
        reviewHolder.timeView.setText(comment.time);
        reviewHolder.reviewText.setText(comment.text);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with attachToRoot false so that the RecyclerView adds the card itself.
        View itemView = inflater.inflate(R.layout.user_review_card_item, parent, false);
        return new ReviewViewHolder(this.context, itemView, listener);
    }
}
