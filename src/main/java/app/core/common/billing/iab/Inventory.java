package app.core.common.billing.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the store says the user owns, by sku.
 */
public class Inventory {
    public final Map<String, Purchase> purchases = new HashMap<>();

    public void erasePurchase(String sku) {
        purchases.remove(sku);
    }
}
