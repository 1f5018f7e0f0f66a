package info.normenix.dayplan.billing;

/**
 * Stand-in for the owned items of the billing service (see IabHelper). Nothing is bought here,
 * so it holds no purchase.
 */
public class Inventory {
    public Purchase getPurchase(String sku) {
        // Always null, whereas the library's inventory looks the sku up among owned purchases.
        return null;
    }
}
