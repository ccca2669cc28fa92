/* Stand-in for the Tapdaq SDK (not served by any registry), the host that loads TMMoPubAdapter: the user's GDPR status and consent, as the host sets them. */
package com.tapdaq.sdk;

public class TapdaqConfig {

    private STATUS mUserSubjectToGDPR = STATUS.UNKNOWN;
    private boolean mConsentGiven;

    public STATUS isUserSubjectToGDPR() {
        return mUserSubjectToGDPR;
    }

    public void setUserSubjectToGDPR(STATUS status) {
        mUserSubjectToGDPR = status;
    }

    public boolean isConsentGiven() {
        return mConsentGiven;
    }

    public void setConsentGiven(boolean consentGiven) {
        mConsentGiven = consentGiven;
    }
}
