package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;

import com.mopub.common.AdFormat;
import com.mopub.common.LifecycleListener;
import com.mopub.network.AdLoader;
import com.mopub.network.AdResponse;
import com.mopub.volley.VolleyError;

import java.util.Map;

/**
 * For tests: a mediated network's rewarded ad that MoPub's ad server has answered with for an ad
 * unit, still loading or ready. Its events reach the app through MoPubRewardedVideoManager's
 * callbacks, called with this class and NETWORK_ID.
 */
public class CachedRewardedAd extends CustomEventRewardedAd {

    public static final String NETWORK_ID = "cached";

    /** While true, MoPub is still loading the ad and has none to show. */
    public boolean loading;

    /** MoPub holds a new one for the ad unit, with its loader's answer (MoPub must be initialised). */
    public static CachedRewardedAd answer(Context context, String adUnitId) {
        CachedRewardedAd ad = new CachedRewardedAd();
        MoPubRewardedVideoManager.getAdRequestStatusMapping().getLoadersMap().put(adUnitId, ad.new Answered(context, adUnitId));
        MoPubRewardedVideoManager.getRewardedAdData().updateAdUnitCustomEventMapping(adUnitId, ad, NETWORK_ID);
        return ad;
    }

    /** MoPub's loader for the ad unit, which has the server's answer. */
    private class Answered extends AdLoaderRewardedVideo {

        Answered(Context context, String adUnitId) {
            super("answered", AdFormat.REWARDED_VIDEO, adUnitId, context, new AdLoader.Listener() {
                @Override
                public void onSuccess(AdResponse response) {
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            mLastDeliveredResponse = new AdResponse.Builder().setAdUnitId(adUnitId).build();
        }

        @Override
        public boolean isRunning() {
            return loading;
        }
    }

    @Override
    protected LifecycleListener getLifecycleListener() {
        return null;
    }

    @Override
    protected boolean checkAndInitializeSdk(Activity activity, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        return false;
    }

    @Override
    protected void loadWithSdkInitialized(Activity activity, Map<String, Object> localExtras, Map<String, String> serverExtras) {
    }

    @Override
    protected String getAdNetworkId() {
        return NETWORK_ID;
    }

    @Override
    protected void onInvalidate() {
    }

    @Override
    protected boolean isReady() {
        return !loading;
    }

    @Override
    protected void show() {
    }
}
