/* Stand-in for the Tapdaq SDK (not served by any registry), the host that loads TMMoPubAdapter: a network's configuration, as the host hands it to the adapter. */
package com.tapdaq.sdk.model.config;

import java.util.List;

public class TDNetwork {

    private final Credentials mCredentials;

    public TDNetwork(Credentials credentials) {
        mCredentials = credentials;
    }

    public Credentials getCredentials() {
        return mCredentials;
    }

    /** The network's app id and its ad-unit IDs. */
    public static class Credentials {

        private final String mAppId;
        private final List<String> mAdUnitIDs;

        public Credentials(String appId, List<String> adUnitIDs) {
            mAppId = appId;
            mAdUnitIDs = adUnitIDs;
        }

        public String getAppId() {
            return mAppId;
        }

        public List<String> getAdUnitIDs() {
            return mAdUnitIDs;
        }
    }
}
