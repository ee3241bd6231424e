package app.util.ui.list;

/**
 * Kind of list, which selects the empty-state text in UiUtils.showEmptyView.
 */
public enum ListType {
    GENERAL,
    COMMENTS,
    USER_COMMENTS,
    PRODUCTS,
    SEARCH_RESULT,
    PURCHASES
}
