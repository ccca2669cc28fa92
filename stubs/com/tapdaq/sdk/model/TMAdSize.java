/* Stand-in for the Tapdaq SDK (not served by any registry), the host that loads TMMoPubAdapter: a banner size, by name ("standard", "medium_rect", "leaderboard", "skyscraper"). */
package com.tapdaq.sdk.model;

public class TMAdSize {

    public final String name;

    public TMAdSize(String name) {
        this.name = name;
    }
}
