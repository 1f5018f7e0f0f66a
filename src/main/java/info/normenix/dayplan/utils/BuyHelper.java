/*
 * Runs in-app billing for a premium unlock and a donation, and answers callers through the two
 * callback interfaces. isPremium and executeBuy first check isPlusPackage, which grants premium
 * without billing. Otherwise initialize builds a fresh IabHelper in mHelper, starts setup, queries
 * the inventory and reports whether a verified premium purchase is owned. executeBuy and
 * executeDonatate then open a purchase flow based on that report and pass its checked result
 * through onCompleteBuy. Every answer arrives later on a listener, not as a return value.
 */
package info.normenix.dayplan.utils;

import android.app.Activity;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import info.normenix.dayplan.billing.IabHelper;
import info.normenix.dayplan.billing.IabResult;
import info.normenix.dayplan.billing.Inventory;
import info.normenix.dayplan.billing.Purchase;
import info.normenix.dayplan.core.LogTo;

public class BuyHelper {

    /**
     * The product ids also serve as the developer payload handed to launchPurchaseFlow, and
     * verifyDeveloperPayload accepts exactly these two strings, so changing one means changing the
     * other as well.
     */
    final String SKU_PREMIUM = "premium";
    final String SKU_Don = "donation";
    final String TAG = "DayPlan_buy";
    /**
     * Replaced on every initialize call. The listeners read it after each async step and stop
     * without answering if it has become null, and isLocked reads it to report a running
     * operation.
     */
    public IabHelper mHelper;
    final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    // request code for the purchase flow
    static final int RC_REQUEST = 10001;
    /**
     * The activity used for the billing helper, the purchase UI, the package and device lookups,
     * logging and the thank-you toast; isPlusPackage treats null as "not plus".
     */
    private Activity _ctx;

    public BuyHelper(Activity context) {
        this._ctx = context;
    }

    /**
     * Reports through postback exactly one of three outcomes: a non-empty message with false when
     * setup or the inventory query failed, null with true when premium is owned and its payload is
     * accepted, or null with false when it is not owned. Callers tell "not owned" from "error" by
     * the message, not by the flag.
     */
    private void initialize(final OnCompleteInitializeHelper postback) {
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this._ctx, base64EncodedPublicKey);

        // disable debug logging
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                // A failed setup ends here with a message, so no inventory query runs.
                if (!result.isSuccess()) {

                    onComplete("Problem setting up in-app billing: " + result, false, postback);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {

                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                        // Have we been disposed of in the meantime? If so, quit.
                        if (mHelper == null) return;

                        // Is it a failure?
                        if (result.isFailure()) {

                            onComplete("Failed to query inventory: " + result, false, postback);
                            return;
                        }

                        /*
                         * Check for items we own. Notice that for each purchase, we check
                         * the developer payload to see if it's correct!
                         */
                        boolean isR = false;
                        // Only the premium SKU counts; an owned donation does not make the user
                        // premium.
                        Purchase purchase = inventory.getPurchase(SKU_PREMIUM);
                        if (purchase != null && verifyDeveloperPayload(purchase)) {
                            isR = true;
                        }

                        Log.d("DayPlan_buy", "User is " + (isR ? "PREMIUM" : "NOT PREMIUM"));

                        onComplete(null, isR, postback);
                    }
                });
            }
        });
    }

    /**
     * Returns true when the lower-cased package name contains ".plus", or when the device's
     * ANDROID_ID matches one of three fixed ids, compared case-insensitively. A null context or a
     * null or empty id counts as false.
     */
    private boolean isPlusPackage() {
        boolean result = false;
        if (this._ctx == null) {
            return result;
        }
        String tmpPackageName = this._ctx.getPackageName().trim().toLowerCase();
        result = tmpPackageName.contains(".plus");
        if (!result) {
            String androidId = Settings.Secure.getString(this._ctx.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null && androidId.length() > 0) {
                if (TextUtils.equals(androidId.toLowerCase(), "67fa0040d1449bc2".toLowerCase())) {
                    result = true;
                } else if (TextUtils.equals(androidId.toLowerCase(), "56476d67cbb78487".toLowerCase())) {
                    result = true;
                } else if (TextUtils.equals(androidId.toLowerCase(), "56a34f05cbb7240d".toLowerCase())) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Only failures that carry a non-empty message are logged; the postback, if present, always
     * receives the same message and flag.
     */
    private void onComplete(String message, boolean success, OnCompleteInitializeHelper postback) {
        if (!success && message != null && message.length() > 0) {
            LogTo.debug(this._ctx, message);
        }
        if (postback != null) {
            postback.OnInitialized(message, success);
        }
    }

    private void onCompleteBuy(String message, boolean success, OnCompleteBuyHelper postback) {
        if (!success && message != null && message.length() > 0) {
            LogTo.debug(this._ctx, message);
        }
        if (postback != null) {
            postback.OnComplete(message, success);
        }
    }

    /**
     * Reports success at once for a plus package or an already owned premium and passes an
     * initialization error on. Only the "not owned" case (null message, false) opens the premium
     * purchase UI.
     */
    public void executeBuy(final OnCompleteBuyHelper postback) {
        if (isPlusPackage()) {
            onCompleteBuy(null, true, postback);
        } else {
            initialize(new OnCompleteInitializeHelper() {
                @Override
                public void OnInitialized(String message, boolean success) {
                    if (success) {
                        onCompleteBuy(null, true, postback);
                    } else if (message != null && message.length() > 0) {
                        onCompleteBuy(message, false, postback);
                    } else {
                        // launch the premium purchase UI flow.
                        mHelper.launchPurchaseFlow(_ctx, SKU_PREMIUM, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {

                            @Override
                            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
                                // If mHelper has become null in the meantime, the postback is
                                // never called.
                                if (mHelper == null) return;

                                if (result.isFailure()) {

                                    onCompleteBuy("Error purchasing: " + result, false, postback);
                                    return;
                                }
                                // A purchase whose payload is neither known SKU is reported as
                                // failed even when billing reported success.
                                if (!verifyDeveloperPayload(purchase)) {

                                    onCompleteBuy("Error purchasing. Authenticity verification failed.", false, postback);
                                    return;
                                }

                                Log.d(TAG, "Purchase successful.");
                                // The thank-you toast is shown only on success, before the
                                // postback runs.
                                MessageHelper.showMessage(_ctx, "Thank you for upgrading to premium!");
                                onCompleteBuy(null, true, postback);

                            }
                        }, SKU_PREMIUM);
                    }
                }
            });
        }
    }

    /**
     * Skips both isPlusPackage and the ownership flag: any initialization without an error message
     * opens the donation flow, whether or not premium is owned.
     */
    public void executeDonatate(final OnCompleteBuyHelper postback) {
        initialize(new OnCompleteInitializeHelper() {
            @Override
            public void OnInitialized(String message, boolean success) {
                if (message != null && message.length() > 0) {
                    onCompleteBuy(message, false, postback);
                } else {
                    // launch the donation purchase UI flow.
                    mHelper.launchPurchaseFlow(_ctx, SKU_Don, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {

                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
                            if (mHelper == null) return;

                            if (result.isFailure()) {

                                onCompleteBuy("Error purchasing: " + result, false, postback);
                                return;
                            }
                            if (!verifyDeveloperPayload(purchase)) {

                                onCompleteBuy("Error purchasing. Authenticity verification failed.", false, postback);
                                return;
                            }

                            Log.d(TAG, "Purchase successful.");
                            MessageHelper.showMessage(_ctx, "Thank you for donated!");
                            onCompleteBuy(null, true, postback);

                        }
                    }, SKU_Don);
                }
            }
        });
    }

    /**
     * Returns false before the first initialize because mHelper is still null; it returns true
     * only while the helper reports an async operation in progress.
     */
    public boolean isLocked() {
        if (mHelper != null && mHelper.asyncInProgress() == true) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * For a plus package, answers true without touching billing. Otherwise the answer is
     * initialize's report, where false with a null message means "not owned" and a message means
     * the check failed.
     */
    public void isPremium(final OnCompleteInitializeHelper postback) {
        if (isPlusPackage()) {
            onComplete(null, true, postback);
        } else {
            initialize(postback);
        }
    }

    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        // Compares after trimming and lower-casing, so " Premium " passes; any payload other than
        // the two SKU strings is rejected.
        String payload = p.getDeveloperPayload();
        payload = payload.trim().toLowerCase();

        if (TextUtils.equals(payload, "premium")) {
            return true;
        } else if (TextUtils.equals(payload, "donation")) {
            return true;
        } else
            return false;
    }

    /**
     * message is non-empty only on failure; success true means premium is available.
     */
    public interface OnCompleteInitializeHelper {
        public void OnInitialized(String message, boolean success);
    }

    /**
     * Receives null with true when the purchase, or an existing premium, succeeded, and a failure
     * message with false otherwise.
     */
    public interface OnCompleteBuyHelper {
        public void OnComplete(String message, boolean success);
    }
}
