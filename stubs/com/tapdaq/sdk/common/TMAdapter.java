/*
 * Stand-in for the Tapdaq SDK (not served by any registry), the host that loads TMMoPubAdapter: the base of every network adapter. It holds the network that the host hands in, the
 * adapter's state, the adverts that the adapter stores per request, and the event handler.
 */
package com.tapdaq.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.model.TMAdSize;
import com.tapdaq.sdk.model.config.TDNetwork;

import java.util.HashMap;
import java.util.Map;

public abstract class TMAdapter {

    private final Map<TDAdRequest, Object> mAds = new HashMap<>();
    private final TMAdEventHandler mAdEventHandler = new TMAdEventHandler();
    private TDNetwork mNetwork;
    private TDAdapterStatus mState;

    /** Takes the network; an adapter that is not READY waits for its SDK to start. */
    public void initialise(Activity activity, TDNetwork network) {
        mNetwork = network;
        if (mState != TDAdapterStatus.READY) {
            mState = TDAdapterStatus.WAITING;
        }
    }

    public TDNetwork getNetwork() {
        return mNetwork;
    }

    protected String getAppId() {
        return mNetwork != null && mNetwork.getCredentials() != null ? mNetwork.getCredentials().getAppId() : null;
    }

    public TDAdapterStatus getState() {
        return mState;
    }

    protected void setState(Context context, TDAdapterStatus state) {
        mState = state;
    }

    protected boolean isWaitingState() {
        return mState == TDAdapterStatus.WAITING;
    }

    /** "MoPub" for TMMoPubAdapter. */
    public String getName() {
        return getClass().getSimpleName().replaceAll("^TM|Adapter$", "");
    }

    public TMAdEventHandler getAdEventHandler() {
        return mAdEventHandler;
    }

    /** Tapdaq's statistics are not stood in. */
    protected Object getStatsManager() {
        return null;
    }

    protected void storeAd(Object ad, TDAdRequest adRequest) {
        mAds.put(adRequest, ad);
    }

    protected <T> T getAd(Class<T> type, TDAdRequest adRequest) {
        Object ad = mAds.get(adRequest);
        return type.isInstance(ad) ? type.cast(ad) : null;
    }

    protected void removeAd(TDAdRequest adRequest) {
        mAds.remove(adRequest);
    }

    public void setConsent(Context context, boolean consent) {
    }

    public String getSdkVersion() {
        return null;
    }

    public void destroyBanner(View adView) {
    }

    public void showRewardedVideo(Activity activity, TDAdRequest adRequest) {
    }

    public abstract String getAdapterVersion();

    public abstract int getID();

    public abstract boolean hasCredentials(Context context);

    public abstract boolean hasRequiredActivities(Context context);

    public abstract boolean isBannerAvailable(Context context, TMAdSize size);

    public abstract boolean canDisplayInterstitial(Context context);

    public abstract boolean canDisplayVideo(Context context);

    public abstract boolean canDisplayRewardedVideo(Context context);

    public abstract boolean isAdReady(Activity activity, TDAdRequest adRequest);

    public abstract ViewGroup loadAd(Activity activity, TMAdSize adSize, TDAdRequest adRequest);

    public abstract void loadInterstitial(Activity activity, TDAdRequest adRequest);

    public abstract void loadVideo(Activity activity, TDAdRequest adRequest);

    public abstract void loadRewardedVideo(Activity activity, TDAdRequest adRequest);

    public abstract void showInterstitial(Activity activity, TDAdRequest adRequest);

    public abstract void showVideo(Activity activity, TDAdRequest adRequest);
}
