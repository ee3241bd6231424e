/*
 * Binds a list of Product records to grid cards in a RecyclerView, choosing the card layout and
 * the footer content from a FooterType given at construction. The adapter and every
 * ProductViewHolder hold the same List reference, so a clicked holder can map its adapter position
 * back to a product and pass its id, title and thumb to the ProductClickListener. Thumbnails load
 * through Glide with a cross-fade. onTouchAlpha fades the icon while a card is pressed and
 * restores it on release.
 */
package app.product.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.product.model.Product;
import app.util.ui.AppHelper;

import com.welmenex.filmaa.Firouzeh.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

import java.util.List;

public class ProductAdapter extends RecyclerView.Adapter {
	public Context context;
	/**
	 * Held by reference, not copied: the owner adds to this list and calls notifyDataSetChanged,
	 * and each holder reads the same list on click.
	 */
	public List<Product> products;
	public ProductClickListener clickListener;
	/**
	 * Picks both the layout inflated in onCreateViewHolder and the branch taken in
	 * onBindViewHolder.
	 */
	public FooterType footerType;
	/**
	 * Read once from resources and handed to each holder, which puts it on the icon only when the
	 * card is clicked.
	 */
	public String transitionName;

	public enum FooterType {
		PRODUCT_FOOTER_NONE, PRODUCT_FOOTER_PRICE, PRODUCT_FOOTER_OCCUPATION
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? 0 : 1;
	}

	public ProductAdapter(Context context, List<Product> products, ProductClickListener listener, FooterType footerType) {
		this.context = context;
		this.products = products;
		this.clickListener = listener;
		this.footerType = footerType;
		this.transitionName = context.getString(R.string.transition_product_thumb_image);
	}

	@Override
	public int getItemCount() {
		// A null list counts as zero items, so the adapter can be attached before any data exists.
		return products != null ? products.size() : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// PRODUCT_FOOTER_NONE gets the priceless card. PRICE and OCCUPATION share the card that
		// has a price line.
		View v = LayoutInflater.from(parent.getContext())
				.inflate(footerType == FooterType.PRODUCT_FOOTER_NONE ?
						R.layout.products_card_item_priceless :
						R.layout.products_card_item, parent, false);

		// The holder gets the list and listener itself, so click handling needs no reference back
		// to the adapter.
		return new ProductViewHolder(v, clickListener, products, transitionName);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ProductViewHolder viewHolder = (ProductViewHolder) holder;

		Product product = products.get(position);

		viewHolder.nameText.setText(product.title);


		// One request is built per bind and finished in the switch below, either straight into the
		// icon or with the product background as placeholder.
		RequestBuilder<Drawable> request = Glide.with(context).load(product.thumb);
		// Fade in the loaded image
		DrawableTransitionOptions transitionOptions = new DrawableTransitionOptions();
		// 300 ms cross-fade from the placeholder or previous image to the loaded one.
		DrawableCrossFadeFactory fadeFactory = new DrawableCrossFadeFactory.Builder(300).build();
		transitionOptions.crossFade(fadeFactory);
		request.transition(transitionOptions);

		switch (footerType) {
			case PRODUCT_FOOTER_NONE:
				// Without a footer, the random background colours the title strip instead of
				// serving as image placeholder.
				viewHolder.nameText.setBackgroundResource(product.background);


				request.into(viewHolder.iconView);

				// A new listener is set on every bind, replacing the one a recycled view carried.
				viewHolder.rootView.setOnTouchListener(new ProductTouchListener(viewHolder));

				break;
			case PRODUCT_FOOTER_PRICE:
				// Online releases show a fixed status. Otherwise a subscribed count above zero
				// shows the subscribed text with a coins icon, and zero or less shows the free
				// text. Each branch sets the icon, so a recycled view never keeps a stale coin.
				if (!product.isOnlineRelease()) {
					if (product.subscribed > 0) {
						viewHolder.priceText.setText(context.getString(R.string.product_status_subscribed));
						viewHolder.priceText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.coins, 0, 0, 0);
					} else {
						viewHolder.priceText.setText(context.getString(R.string.product_price_free));
						viewHolder.priceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
				} else {
					viewHolder.priceText.setText(context.getString(R.string.product_status_online_release));
					viewHolder.priceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
			// No break above: PRICE falls through here so its image also loads with a placeholder,
			// and the footerType check stops the occupation text from overwriting the price.
			case PRODUCT_FOOTER_OCCUPATION:
				if (footerType == FooterType.PRODUCT_FOOTER_OCCUPATION) {
					viewHolder.priceText.setText(product.occupation);
				}
				request.placeholder(product.background).into(viewHolder.iconView);
				break;
			default:
				break;
		}

		// Runs for every footer type, after the switch.
		AppHelper.setTextOrHide(viewHolder.imdbText, product.imdbRate);

		viewHolder.hdBadge.setVisibility(product.hd ? View.VISIBLE : View.GONE);
		viewHolder.multipleBadge.setVisibility(product.multiple ? View.VISIBLE : View.GONE);
		// The same isOnlineRelease test drives both this badge and the price status text.
		viewHolder.ekranBadge.setVisibility(product.isOnlineRelease() ? View.VISIBLE : View.GONE);
	}

	public interface ProductClickListener {
		 /**
		  * Receives the icon view rather than the whole card, plus the product's id, title and
		  * thumb.
		  */
		 void onProductClick(View v, int id, String title, String thumb);
	}

	public static class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public ImageView iconView;
		public TextView nameText;
		public TextView priceText;
		public TextView imdbText;
		public ImageView hdBadge;
		public ImageView multipleBadge;
		public TextView ekranBadge;
		public List<Product> products;

		public View rootView;
		public ProductClickListener clickListener;
		public String transitionName;

		@Override
		public void onClick(View view) {
			// setTransitionName exists only from API 21, so older devices skip it. The name is
			// applied at click time, not at bind.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				this.iconView.setTransitionName(transitionName);
			}

			// NO_POSITION means the holder has no current adapter position, as while data is
			// changing. The click is then dropped.
			int position = getAdapterPosition();
			if (position == RecyclerView.NO_POSITION)
				return;

			Product product = products.get(position);
            clickListener.onProductClick(iconView, product.id, product.title, product.thumb);
		}

		@SuppressLint("ClickableViewAccessibility")
		public ProductViewHolder(View itemView, ProductClickListener listener,
								 List<Product> products, String transitionName) {
			super(itemView);
			this.products = products;
			this.rootView = itemView;
			this.iconView = itemView.findViewById(R.id.item_icon);
			this.nameText = itemView.findViewById(R.id.item_name);
			this.priceText = itemView.findViewById(R.id.item_price);
			this.imdbText = itemView.findViewById(R.id.item_imdb_rate);
			this.hdBadge = itemView.findViewById(R.id.item_hd_badge);
            this.multipleBadge = itemView.findViewById(R.id.item_multiple_badge);
			this.ekranBadge = itemView.findViewById(R.id.item_ekran_badge);
			this.clickListener = listener;
			this.transitionName = transitionName;

			// The whole card is the click target, and it routes to onClick above.
			itemView.setOnClickListener(this);
		}
	}

	/**
	 * Fades the icon to 0.1 alpha over 100 ms on press or hover enter, and back to full over 400
	 * ms on release, cancel, outside touch or hover exit.
	 */
	public static boolean onTouchAlpha(ProductViewHolder holder, View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_HOVER_ENTER:
			case MotionEvent.ACTION_DOWN:
				holder.iconView.animate()
						.alpha(0.1F)
						.setDuration(100)
						.start();
				break;
			case MotionEvent.ACTION_HOVER_EXIT:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				holder.iconView.animate()
						.alpha(1)
						.setDuration(400)
						.start();
				break;
			default:
				return false;
		}
		// Every path returns false, leaving the event unconsumed, so the card's own click handling
		// still receives it.
		return false;
	}
}
