package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad banner of the ad service, which is not available here. It is a plain view
 * that never serves an ad: every load request ends in onAdFailedToLoad on the listener.
 */
public class AdView extends View {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdListener mAdListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Answers later on the view's thread, as the service would, so a listener set right after
     * this call is told too.
     */
    public void loadAd(AdRequest adRequest) {
        // Every load ends in onAdFailedToLoad with code 3, whereas the library's banner requests
        // an ad over the network.
        post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null)
                    mAdListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }
}
