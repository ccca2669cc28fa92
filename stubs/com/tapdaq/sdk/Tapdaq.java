/* Stand-in for the Tapdaq SDK (not served by any registry), the host that loads TMMoPubAdapter: the SDK's entry point, holding the host's configuration. */
package com.tapdaq.sdk;

import android.content.Context;

public class Tapdaq {

    private static final Tapdaq INSTANCE = new Tapdaq();

    private final TapdaqConfig mConfig = new TapdaqConfig();

    public static Tapdaq getInstance() {
        return INSTANCE;
    }

    public TapdaqConfig config() {
        return mConfig;
    }

    public boolean isConsentGiven(Context context) {
        return mConfig.isConsentGiven();
    }
}
