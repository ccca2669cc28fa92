/* Stand-in for the Tapdaq SDK (not served by any registry), the host that loads TMMoPubAdapter: one advert that an adapter reports on. Tapdaq's statistics and load timeout are not stood in. */
package com.tapdaq.sdk.adnetworks;

import android.app.Activity;

public class TapdaqAd {

    private final TDAdRequest mAdRequest;
    private final String mNetwork;

    public TapdaqAd(Object statsManager, TDAdRequest adRequest, String network) {
        mAdRequest = adRequest;
        mNetwork = network;
    }

    public TapdaqAd withTimeout(Activity activity, TDAdRequest adRequest) {
        return this;
    }

    public TDAdRequest getAdRequest() {
        return mAdRequest;
    }

    @Override
    public String toString() {
        return mNetwork + " " + mAdRequest;
    }
}
