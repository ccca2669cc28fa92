/*
 * Stand-in for the Tapdaq SDK (not served by any registry), the host that loads TMMoPubAdapter: one ad request: its type (0 banner, 1 interstitial, 2 video, 3 rewarded video), the
 * network's ad-unit IDs by key, and the ad-unit ID that the host resolved for it.
 */
package com.tapdaq.sdk.adnetworks;

import java.util.Map;

public class TDAdRequest {

    private static final String[] TYPES = {"banner", "interstitial", "video", "rewarded video"};

    private final int mType;
    private final Map<String, String> mAdUnitIds;
    private final String mAdUnitId;

    public TDAdRequest(int type, Map<String, String> adUnitIds, String adUnitId) {
        mType = type;
        mAdUnitIds = adUnitIds;
        mAdUnitId = adUnitId;
    }

    public int getType() {
        return mType;
    }

    public Map<String, String> getAdUnitIds() {
        return mAdUnitIds;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    @Override
    public String toString() {
        return TYPES[mType];
    }
}
