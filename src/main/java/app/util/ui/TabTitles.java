/*
 * Static arrays of string resources used as pager tab titles, one array per pager, plus drawables
 * used behind product cards.
 */
package app.util.ui;

import com.welmenex.filmaa.Firouzeh.R;

/**
 * Tab titles of the pagers, in page order, and the placeholder colours of product cards.
 */
public class TabTitles {
    /**
     * Index i is the title of page i, so each order must match its pager's pages; here index 4 is
     * the transactions page.
     */
    public static int[] profileTabs = {R.string.tab_profile_info, R.string.tab_profile_purchased,
            R.string.tab_profile_reviews, R.string.tab_profile_favorites, R.string.tab_profile_transactions};
    public static int[] providerTabs = {R.string.tab_provider_home, R.string.tab_provider_products};
    public static int[] productTabs = {R.string.tab_product_info, R.string.tab_product_section,
            R.string.tab_product_data, R.string.tab_product_related, R.string.tab_product_reviews};
    public static int[] packTabs = {R.string.tab_product_info, R.string.tab_product_section,
            R.string.tab_product_data, R.string.tab_pack_items, R.string.tab_product_reviews};
    /**
     * These five drawables are the only backgrounds; callers pick one by index.
     */
    public static int[] backgrounds = {R.drawable.card_bg_1, R.drawable.card_bg_2, R.drawable.card_bg_3,
            R.drawable.card_bg_4, R.drawable.card_bg_5};
}
