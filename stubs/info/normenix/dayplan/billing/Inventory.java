package info.normenix.dayplan.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the owned items of the billing service (see IabHelper). Nothing is bought here,
 * so it holds no purchase.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }
}
