/* Stand-in for the Tapdaq SDK (not served by any registry), the host that loads TMMoPubAdapter: an error that an adapter reports. */
package com.tapdaq.sdk.common;

public class TMAdError {

    private final int mErrorCode;
    private final String mErrorMessage;

    public TMAdError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return mErrorCode + " " + mErrorMessage;
    }
}
