/* Stand-in for the Tapdaq SDK (not served by any registry), the host that loads TMMoPubAdapter: an adapter's state. */
package com.tapdaq.sdk.common;

public enum TDAdapterStatus {
    WAITING, READY, FAILED
}
