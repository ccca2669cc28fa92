/* Stand-in for the Tapdaq SDK (not served by any registry), the host that loads TMMoPubAdapter: where an adapter reports its events; each is logged and kept, in order, for the host. */
package com.tapdaq.sdk.common;

import android.app.Activity;

import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.helpers.TLog;

import java.util.ArrayList;
import java.util.List;

public class TMAdEventHandler {

    /** Each event as "name advert [detail]", e.g. "OnDidFailToLoad MoPub banner 1001 Ad config ID missing". */
    public final List<String> events = new ArrayList<>();

    public void OnDidLoad(TapdaqAd advert) {
        report("OnDidLoad", advert, null);
    }

    public void OnDidFailToLoad(Activity activity, TapdaqAd advert, TDAdRequest adRequest, TMAdError error) {
        report("OnDidFailToLoad", advert, error);
    }

    public void OnDidDisplay(Activity activity, TapdaqAd advert) {
        report("OnDidDisplay", advert, null);
    }

    public void OnDidFailToDisplay(TapdaqAd advert, TMAdError error) {
        report("OnDidFailToDisplay", advert, error);
    }

    public void OnDidClick(TapdaqAd advert) {
        report("OnDidClick", advert, null);
    }

    public void OnDidClose(Activity activity, TapdaqAd advert) {
        report("OnDidClose", advert, null);
    }

    public void OnVideoComplete(TapdaqAd advert) {
        report("OnVideoComplete", advert, null);
    }

    public void OnRewardVerified(Activity activity, TapdaqAd advert, boolean verified) {
        report("OnRewardVerified", advert, verified);
    }

    private void report(String name, TapdaqAd advert, Object detail) {
        String event = name + " " + advert + (detail == null ? "" : " " + detail);
        TLog.debug(event);
        events.add(event);
    }
}
