package app.util.ui.market.provider;

/**
 * The activity that hosts {@link ProviderFragment}: it can switch to its products tab.
 */
public interface ProviderHost {

    void showProductsTab();
}
