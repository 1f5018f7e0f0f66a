package info.normenix.dayplan.billing;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the in-app billing helper; the store's billing service is not available here.
 * It answers as for a user who has paid nothing: setup succeeds, the inventory owns nothing and
 * every purchase flow ends in failure.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    /**
     * Reports success at once with no billing service bound, so later calls work without any setup
     * having happened.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        if (listener != null)
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        if (listener != null)
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // Every purchase fails with billing unavailable and a null purchase, whereas the helper
        // would open the store's purchase flow.
        if (listener != null)
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."), null);
    }

    /** Every call answers at once, so no operation is ever left running. */
    public boolean asyncInProgress() {
        return false;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }
}
