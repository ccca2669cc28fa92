package com.tapdaq.adapters;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.mopub.common.MoPub;
import com.tapdaq.sdk.STATUS;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.common.TDAdapterStatus;
import com.tapdaq.sdk.model.TMAdSize;
import com.tapdaq.sdk.model.config.TDNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Tapdaq's part under Robolectric, and no more: creates TMMoPubAdapter, initialises it with
 * the network of the configuration file given as -Dnetwork, loads and shows each kind of ad, and
 * prints every event that the adapter reports.
 * Run: mvn test -Dtest=TapdaqExample -Dnetwork=/path/to/network.properties
 * The file holds app_id and ad_unit_ids (MoPub's credentials, IDs comma-separated), gdpr
 * (TRUE, FALSE or UNKNOWN), consent (true or false), and the ad-unit IDs by key, e.g.
 * interstitial_id_phone_portrait.
 */
@RunWith(RobolectricTestRunner.class)
public class TapdaqExample {

    private TMMoPubAdapter adapter;
    private int printed;

    /** The host's configuration from the file: MoPub's network, GDPR and consent; returns the ad-unit IDs by key. */
    static Map<String, String> configure(Properties config, TMMoPubAdapter adapter, Activity activity) {
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.valueOf(config.getProperty("gdpr", "UNKNOWN")));
        Tapdaq.getInstance().config().setConsentGiven(Boolean.parseBoolean(config.getProperty("consent")));
        String ids = config.getProperty("ad_unit_ids");
        List<String> adUnitIds = ids == null ? null : Arrays.asList(ids.split(","));
        Map<String, String> byKey = new HashMap<>();
        for (String key : config.stringPropertyNames()) {
            byKey.put(key, config.getProperty(key));
        }
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        adapter.initialise(activity, new TDNetwork(new TDNetwork.Credentials(config.getProperty("app_id"), adUnitIds)));
        return byKey;
    }

    /** Runs the main looper, as Android would, until the condition holds or ten seconds pass. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void step(String what) throws Exception {
        System.out.println(what);
        idleUntil(() -> adapter.getAdEventHandler().events.size() > printed);
        List<String> events = adapter.getAdEventHandler().events;
        for (; printed < events.size(); printed++) {
            System.out.println("  event: " + events.get(printed));
        }
    }

    @Test
    public void start() throws Exception {
        Properties config = new Properties();
        try (FileReader reader = new FileReader(System.getProperty("network"))) {
            config.load(reader);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = new TMMoPubAdapter();
        Map<String, String> ids = configure(config, adapter, activity);
        System.out.println("adapter " + adapter.getName() + " id " + adapter.getID() + ", version " + adapter.getAdapterVersion()
                + ", MoPub SDK " + adapter.getSdkVersion());
        System.out.println("has credentials " + adapter.hasCredentials(activity) + ", required activities "
                + adapter.hasRequiredActivities(activity) + ", banner available " + adapter.isBannerAvailable(activity, new TMAdSize("standard")));
        idleUntil(() -> adapter.getState() != TDAdapterStatus.WAITING);
        System.out.println("initialised MoPub with " + adapter.getAppId() + ": state " + adapter.getState()
                + ", MoPub initialised " + MoPub.isSdkInitialized() + ", consent "
                + (MoPub.getPersonalInformationManager() == null ? "-" : MoPub.getPersonalInformationManager().getPersonalInfoConsentStatus()));

        TDAdRequest banner = new TDAdRequest(0, ids, null);
        ViewGroup bannerView = adapter.loadAd(activity, new TMAdSize(config.getProperty("banner_size", "standard")), banner);
        step("load banner " + config.getProperty("banner_size", "standard"));
        adapter.destroyBanner(bannerView);
        TDAdRequest interstitial = new TDAdRequest(1, ids, null);
        adapter.loadInterstitial(activity, interstitial);
        step("load interstitial");
        adapter.showInterstitial(activity, interstitial);
        step("show interstitial");
        TDAdRequest video = new TDAdRequest(2, ids, null);
        adapter.loadVideo(activity, video);
        step("load video");
        adapter.showVideo(activity, video);
        step("show video");
        TDAdRequest rewarded = new TDAdRequest(3, ids, ids.get("rewarded_video_id_phone"));
        adapter.loadRewardedVideo(activity, rewarded);
        step("load rewarded video");
        adapter.showRewardedVideo(activity, rewarded);
        step("show rewarded video");
    }
}
