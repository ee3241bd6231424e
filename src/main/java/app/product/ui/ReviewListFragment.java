/*
 * Shows a paged list of comments for one product, either all of them or only the signed-in user's,
 * using the same paging cycle as the product list. refreshList, loadPage, onResponse and
 * onRequestDone share comments, page, loading, endReached and emptyStateShown. Only request type
 * 13 updates the list, and sendReview sends other request types about a chosen comment. The
 * adapter class depends on onlyUserReviews, and the empty state offers a button that opens the
 * host's review dialog.
 */
package app.product.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.ui.ResumeAction;
import app.account.ui.ReviewAdapter;
import app.product.model.Comment;
import app.util.ui.UiUtils;
import app.network.ApiRequest;
import app.util.net.PagingListener;
import app.util.ui.list.BaseListFragment;
import app.util.ui.list.ListType;

import com.github.yasevich.endlessrecyclerview.EndlessRecyclerView;
import com.welmenex.account.AccountUtils;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.market.product.ProductActivity;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewListFragment extends BaseListFragment
		implements ReviewsAdapter.ReviewsListener, ReviewAdapter.ReviewClickListener,
		ApiRequest.PagedApiListener, PagingListener, EndlessRecyclerView.Pager, View.OnClickListener {
	public int productId;
	/**
	 * Held by reference by the current adapter. onRefresh nulls it, and refreshList then builds a
	 * new list and adapter.
	 */
	public List<Comment> comments;
	public int page;
	public boolean loading = false;
	public boolean endReached = false;
	public boolean onlyUserReviews;
	public EndlessRecyclerView commentList;
	public boolean emptyStateShown;
	public int perPage = 24;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_list_endless_recycler, container, false);

		commentList = view.findViewById(R.id.base_list);
		commentList.setHasFixedSize(true);

		// Uses half the card span count with integer division: a resource value of 4 gives 2
		// columns, and 3 gives 1.
		final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.cards_span_count) / 2);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// The first item spans the whole row and every other item takes one column.
				if (position == 0) {
					return layoutManager.getSpanCount();
				} else {
					return 1;
				}
			}
		});

		commentList.setLayoutManager(layoutManager);
		commentList.setPager(this);

		super.setupSwipeRefresh(view, R.id.swipe_refresh_layout);

		if (!UiUtils.isConnected(getContext())) {
			showRetry();
		}

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			// Missing arguments leave productId at 0 and onlyUserReviews false.
			this.productId = args.getInt("productID");
			this.onlyUserReviews = args.getBoolean("onlyUserReviews");
		}

		page = 1;
	}

	public final void loadPage(int targetPage) {
		showLoading();

		HashMap<String, String> params = new HashMap<>();

		if (this.onlyUserReviews) {
			// Restricts the list to the signed-in user's comments.
			params.put("user_id", AccountUtils.getUserId(requireContext()));
		}

		params.put("product", String.valueOf(productId));
		params.put("perpage", String.valueOf(perPage));
		params.put("page", String.valueOf(targetPage));

		// Request type 13, cached, and matched by type in onRequestDone and onResponse.
		new ApiRequest(getActivity(), params, 13, this, false)
				.execute(BetterActivity.TAG, true, 60);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		refreshList();
	}

	public final void showEmptyState() {
		UiUtils.showEmptyWithButton(getView(), R.id.list_empty_info, R.id.list_empty_btn, this,
				this.onlyUserReviews ? ListType.USER_COMMENTS : ListType.COMMENTS);
		emptyStateShown = true;
	}

	@Override
	public boolean onRetryFromError(int requestType) {
		UiUtils.showErrorFragment(getChildFragmentManager(), this, R.id.list_container, true);

		loading = false;
		notifyDataChanged();

		return true;

	}

	@Override
	public void onRetryClicked() {
		UiUtils.hideErrorFragment(getChildFragmentManager());
		refreshList();
	}

	public void refreshList() {
		if (comments == null) {
			comments = new ArrayList<>();
		}

		// A complete non-empty list is only reattached, with no new request.
		if (comments.size() > 0 && endReached) {
			setupAdapter();
			return;
		}

		// Empty state is already shown
		if (emptyStateShown) {
			// The adapter is attached before the empty view is redisplayed.
			setupAdapter();
			showEmptyState();
			return;
		}

		// The request starts first and fills the shared list that setupAdapter then hands to the
		// adapter.
		loadPage(page);
		setupAdapter();
	}

	public final void setupAdapter() {
		RecyclerView.Adapter comments_adapter;

		// User-only mode uses ReviewAdapter. Otherwise ReviewsAdapter, whose listener is also this
		// fragment.
		if (this.onlyUserReviews) {
			comments_adapter = new ReviewAdapter(getActivity(), comments, this);
		} else {
			comments_adapter = new ReviewsAdapter(getActivity(), comments, this);
		}

		commentList.setAdapter(comments_adapter);
	}

	@Override
	public boolean shouldLoad() {
		return !loading && !endReached;
	}

	@Override
	public void loadNextPage() {
		loading = true;
		// The page advances before the request, so a load after page 1 asks for page 2.
		page += 1;
		loadPage(page);
	}

	@Override
	public void onRefresh() {
		page = 1;
		comments = null;
		emptyStateShown = false;
		getView().findViewById(R.id.list_empty_info).setVisibility(View.GONE);
		getView().findViewById(R.id.list_empty_btn).setVisibility(View.GONE);
		refreshList();
	}

	@Override
	public boolean onRequestDone(int requestType, boolean networkError) {
		// Responses to other request types, such as those sent by sendReview, leave the paging
		// state alone.
		if (requestType == 13) {
			// A request without a network error that leaves the list empty shows the empty state.
			if (!networkError && comments.size() % perPage == 0) {
				if (comments.size() == 0) {
					showEmptyState();
				} else {
					endReached = true;
				}
			}

			loading = false;
			notifyDataChanged();
		}

		// Returns false for every request type and network outcome.
		return false;
	}

	@Override
	public void onResponse(int requestType, JSONObject response) {
		if (requestType == 13) {
			try {
				JSONArray comms = response.getJSONArray("comments");

				for (int index = 0; index < comms.length(); index++) {
					JSONObject comment = comms.getJSONObject(index);
					Comment cm = new Comment();
					cm.parse(getActivity(), comment);
					comments.add(cm);
				}

				// A page shorter than perPage ends paging, for example 5 of 24. A parse exception
				// leaves endReached unchanged.
				endReached = comms.length() < perPage;
			} catch (Exception e) {
				e.printStackTrace();
			}

			commentList.getAdapter().notifyDataSetChanged();
			loading = false;
			notifyDataChanged();
		}
	}

	/**
	 * Sends a request of the given type about the comment at position. A signed-out user is sent
	 * to login instead, with an action to resume writing a review.
	 */
	public final void sendReview(int position, Map<String, String> params, int type) {
		if (!AccountUtils.isLoggedIn(getActivity())) {
			UiUtils.startLogin(getActivity(), ResumeAction.POR_WRITE_REVIEW);
			return;
		}

		Comment comment = comments.get(position);
		// Writes the comment id into the caller's own map, which is then extended with user and
		// token.
		params.put("comment", String.valueOf(comment.id));

		ApiRequest req = new ApiRequest(getActivity(), AccountUtils.getUserAndToken(getActivity(), params), type, this, false);
		// Not cached.
		req.execute(BetterActivity.TAG, false, 0);

		// The toast appears as soon as the request is dispatched, before any result arrives.
		BetterActivity.showToast(getActivity(), R.string.review_sending, Toast.LENGTH_SHORT,
				BetterActivity.ToastType.TOAST_NONE);
	}

	@Override
	public void onClick(View v) {
		// The empty-state button opens the host ProductActivity's review dialog with a starting
		// value of 0.
		if (v.getId() == R.id.list_empty_btn && getActivity() != null) {
			((ProductActivity) getActivity()).showReviewDialog(0.0F);
		}
	}
}
