/* Stand-in for the Tapdaq SDK (not served by any registry), the host that loads TMMoPubAdapter: a yes/no/unknown answer, such as whether the user is subject to GDPR. */
package com.tapdaq.sdk;

public enum STATUS {
    FALSE, TRUE, UNKNOWN
}
