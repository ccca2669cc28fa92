/*
 * Robolectric tests of TMMoPubAdapter against the MoPub SDK, set up the way TapdaqExample sets it
 * up. Before each test, NETWORK is parsed as properties and passed to TapdaqExample.configure, and
 * the main looper runs until the adapter is READY. Each test calls the adapter's load, show or
 * consent methods, then plays MoPub's part by calling its listeners or MoPubRewardedVideoManager's
 * static callbacks directly. It finally compares the adapter's event strings, in order, with the
 * expected list. MoPub's state is static and carries over from test to test, so setup points the
 * rewarded-video manager at each new activity.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.ComponentName;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubBrowser;
import com.mopub.common.MoPubReward;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.mobileads.CachedRewardedAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.RewardedMraidActivity;
import com.tapdaq.sdk.STATUS;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.common.TDAdapterStatus;
import com.tapdaq.sdk.model.TMAdSize;
import com.tapdaq.sdk.model.config.TDNetwork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The adapter's jobs, driven as TapdaqExample drives it, against the real MoPub SDK. */
@RunWith(RobolectricTestRunner.class)
public class TMMoPubAdapterTest {

    /**
     * ad_unit_ids lists unit-init first, and setup expects that ID to be the one MoPub is
     * initialised with. The three tablet keys share unit-tablet, while each phone key has its own
     * ID.
     */
    private static final String NETWORK = "ad_unit_ids=unit-init,unit-2\napp_id=app\ngdpr=TRUE\nconsent=true\n"
            + "banner_id_phone_standard=unit-banner\ninterstitial_id_phone_portrait=unit-interstitial\n"
            + "video_interstitial_id_phone_portrait=unit-video\nrewarded_video_id_phone=unit-rewarded\n"
            + "banner_id_tablet_medium=unit-tablet\ninterstitial_id_tablet_landscape=unit-tablet\nrewarded_video_id_tablet=unit-tablet\n";

    private Activity activity;
    private TMMoPubAdapter adapter;
    private Map<String, String> ids;
    private List<String> events;

    @Before
    public void initialise() throws Exception {
        // setup() runs a plain Activity through create, start and resume, which is all the host
        // the adapter needs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = new TMMoPubAdapter();
        Properties config = new Properties();
        config.load(new StringReader(NETWORK));
        ids = TapdaqExample.configure(config, adapter, activity);
        TapdaqExample.idleUntil(() -> adapter.getState() == TDAdapterStatus.READY);
        // This keeps the handler's list object itself, so later events appear in it and clear()
        // empties the adapter's log.
        events = adapter.getAdEventHandler().events;
        // MoPub's state outlives each test: this test's activity becomes its current one, as in an app.
        MoPubRewardedVideoManager.updateActivity(activity);
    }

    private void awaitEvents(int count) throws Exception {
        // Runs the looper for at most ten seconds; when time runs out it returns quietly, and the
        // assertion that follows fails.
        TapdaqExample.idleUntil(() -> events.size() >= count);
    }

    /** The MoPubInterstitial that the adapter made last, through the screen receiver that MoPub's view in it registers. */
    private MoPubInterstitial lastInterstitial() throws Exception {
        List<ShadowApplication.Wrapper> receivers = shadowOf(activity.getApplication()).getRegisteredReceivers();
        // Takes the most recently registered receiver, which must be the one from the newest
        // interstitial's view. The first outer() reaches the object that owns the receiver, and
        // the second reaches the MoPubInterstitial that owns that object.
        return (MoPubInterstitial) outer(outer(receivers.get(receivers.size() - 1).broadcastReceiver));
    }

    private static Object outer(Object inner) throws Exception {
        // this$0 is the field that javac gives a non-static inner class for its enclosing
        // instance; getDeclaredField throws if the class has none.
        Field field = inner.getClass().getDeclaredField("this$0");
        field.setAccessible(true);
        return field.get(inner);
    }

    @Test
    public void initialisesMoPubWithTheFirstAdUnitIdElseTheAppId() {
        assertEquals(TDAdapterStatus.READY, adapter.getState());
        assertTrue(MoPub.isSdkInitialized());
        // Setup passed both app_id and ad_unit_ids, and the first ID, unit-init, was chosen over
        // app_id.
        assertEquals("unit-init", adapter.getAppId());

        // With an empty ID list, the app_id "app" is used instead.
        adapter.initialise(activity, new TDNetwork(new TDNetwork.Credentials("app", Collections.<String>emptyList())));
        assertEquals("app", adapter.getAppId());
        // With null credentials, hasCredentials reports false.
        adapter.initialise(activity, new TDNetwork(null));
        assertFalse(adapter.hasCredentials(activity));
    }

    @Test
    public void consentReachesMoPubOnlyUnderGdpr() {
        // Initialised under GDPR with consent given: MoPub was asked to grant it.
        assertEquals(ConsentStatus.POTENTIAL_WHITELIST, MoPub.getPersonalInformationManager().getPersonalInfoConsentStatus());
        // Under GDPR, withdrawing consent gives EXPLICIT_NO.
        adapter.setConsent(activity, false);
        assertEquals(ConsentStatus.EXPLICIT_NO, MoPub.getPersonalInformationManager().getPersonalInfoConsentStatus());
        // Once the user is not subject to GDPR, granting consent changes nothing, and the status
        // stays EXPLICIT_NO.
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.FALSE);
        adapter.setConsent(activity, true);
        assertEquals(ConsentStatus.EXPLICIT_NO, MoPub.getPersonalInformationManager().getPersonalInfoConsentStatus());
    }

    @Test
    public void checksTheManifestAndReadsMoPubsVersion() {
        assertTrue(adapter.hasRequiredActivities(activity));
        assertTrue(adapter.isBannerAvailable(activity, new TMAdSize("standard")));
        assertEquals(MoPub.SDK_VERSION, adapter.getSdkVersion());

        // Removing RewardedMraidActivity from the manifest is enough to fail
        // hasRequiredActivities.
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName(activity, RewardedMraidActivity.class));
        assertFalse(adapter.hasRequiredActivities(activity));
        // With MoPubBrowser also removed, the standard banner is reported unavailable.
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName(activity, MoPubBrowser.class));
        assertFalse(adapter.isBannerAvailable(activity, new TMAdSize("standard")));
    }

    @Test
    public void bannerLoadsThroughMoPub() throws Exception {
        TDAdRequest request = new TDAdRequest(0, ids, null);
        MoPubView banner = (MoPubView) adapter.loadAd(activity, new TMAdSize("standard"), request);
        // The "standard" size on a phone reads banner_id_phone_standard.
        assertEquals("unit-banner", banner.getAdUnitId());
        // The real MoPub request ends in a failure event first; the test waits for it before
        // playing MoPub's listener by hand for the load and the click.
        awaitEvents(1);
        banner.getBannerAdListener().onBannerLoaded(banner);
        banner.getBannerAdListener().onBannerClicked(banner);
        adapter.destroyBanner(banner);
        // An unknown size has no ad-unit key, so loadAd returns null and reports "Ad config ID
        // missing".
        assertNull(adapter.loadAd(activity, new TMAdSize("unknown"), request));
        assertEquals(Arrays.asList("OnDidFailToLoad MoPub banner 18000 UNSPECIFIED", "OnDidLoad MoPub banner",
                "OnDidClick MoPub banner", "OnDidFailToLoad MoPub banner 1001 Ad config ID missing"), events);
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void adUnitKeysFollowDeviceTypeOrientationAndSize() {
        MoPubView banner = (MoPubView) adapter.loadAd(activity, new TMAdSize("medium_rect"), new TDAdRequest(0, ids, null));
        assertEquals("unit-tablet", banner.getAdUnitId());
        adapter.loadInterstitial(activity, new TDAdRequest(1, ids, null));
        adapter.loadRewardedVideo(activity, new TDAdRequest(3, ids, null));
        adapter.loadVideo(activity, new TDAdRequest(2, ids, null));
        // NETWORK has no tablet video key, so loadVideo fails at once. The other loads report
        // nothing before this assertion, because the looper is not run.
        assertEquals(Collections.singletonList("OnDidFailToLoad MoPub video 1000 Failed to load ad"), events);
    }

    @Test
    public void interstitialIsStoredShownAndRemovedOnClose() throws Exception {
        TDAdRequest request = new TDAdRequest(1, ids, null);
        adapter.loadInterstitial(activity, request);
        // Taken right after the load, so the newest receiver belongs to this interstitial. Its
        // custom-event callbacks are then called directly, as MoPub would call them.
        MoPubInterstitial interstitial = lastInterstitial();
        interstitial.onCustomEventInterstitialLoaded();
        assertTrue(adapter.isAdReady(activity, request));
        adapter.showInterstitial(activity, request);
        interstitial.onCustomEventInterstitialShown();
        interstitial.onCustomEventInterstitialClicked();
        interstitial.onCustomEventInterstitialDismissed();
        // Dismissal removes the stored interstitial, so isAdReady turns false and a second show
        // fails with "No Ad loaded".
        assertFalse(adapter.isAdReady(activity, request));
        adapter.showInterstitial(activity, request);
        assertEquals(Arrays.asList("OnDidLoad MoPub interstitial", "OnDidDisplay MoPub interstitial", "OnDidClick MoPub interstitial",
                "OnDidClose MoPub interstitial", "OnDidFailToDisplay MoPub interstitial 1020 No Ad loaded"), events);
    }

    @Test
    public void videoLoadsThroughMoPub() throws Exception {
        TDAdRequest request = new TDAdRequest(2, ids, null);
        adapter.loadVideo(activity, request);
        // The real video request fails, so the show that follows finds nothing loaded.
        awaitEvents(1);
        adapter.showVideo(activity, request);
        assertEquals(Arrays.asList("OnDidFailToLoad MoPub video 18000 UNSPECIFIED", "OnDidFailToDisplay MoPub video 1020 No Ad loaded"), events);
    }

    @Test
    public void rewardedVideoLoadsThroughMoPub() throws Exception {
        TDAdRequest request = new TDAdRequest(3, ids, "unit-rewarded");
        adapter.loadRewardedVideo(activity, request);
        awaitEvents(1);
        adapter.showRewardedVideo(activity, request);
        // A request with no ad-unit keys fails to show in the same way as one whose load failed.
        adapter.showRewardedVideo(activity, new TDAdRequest(3, Collections.<String, String>emptyMap(), null));
        assertEquals(Arrays.asList("OnDidFailToLoad MoPub rewarded video 18000 INTERNAL_ERROR",
                "OnDidFailToDisplay MoPub rewarded video 1020 No Ad loaded", "OnDidFailToDisplay MoPub rewarded video 1020 No Ad loaded"), events);
    }

    @Test
    public void rewardedEventsReachEveryPendingAdvert() throws Exception {
        // The phone rewarded key points at unit-cached, where CachedRewardedAd.answer puts MoPub's
        // answer.
        TDAdRequest request = new TDAdRequest(3, Collections.singletonMap("rewarded_video_id_phone", "unit-cached"), "unit-request");
        CachedRewardedAd ad = CachedRewardedAd.answer(activity, "unit-cached");
        // While loading is true, MoPub's loader for unit-cached counts as running, so both loads
        // below wait as pending adverts.
        ad.loading = true;
        adapter.loadRewardedVideo(activity, request);
        adapter.loadRewardedVideo(activity, request);
        ad.loading = false;
        // One load success reaches both pending adverts, which gives the first two OnDidLoad
        // events.
        MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(CachedRewardedAd.class, CachedRewardedAd.NETWORK_ID);
        awaitEvents(2);
        adapter.loadRewardedVideo(activity, request); // cached: loaded at once
        assertEquals(Collections.nCopies(3, "OnDidLoad MoPub rewarded video"), events);
        assertTrue(adapter.isAdReady(activity, request));

        events.clear();
        // Two shows register two adverts. Each MoPub callback then yields one event per advert: 2
        // displays, 2 clicks, 2×2 for the successful completion (OnVideoComplete plus
        // OnRewardVerified true), and 2 closes, for 10 in all.
        adapter.showRewardedVideo(activity, request);
        adapter.showRewardedVideo(activity, request);
        MoPubRewardedVideoManager.onRewardedVideoStarted(CachedRewardedAd.class, CachedRewardedAd.NETWORK_ID);
        MoPubRewardedVideoManager.onRewardedVideoClicked(CachedRewardedAd.class, CachedRewardedAd.NETWORK_ID);
        MoPubRewardedVideoManager.onRewardedVideoCompleted(CachedRewardedAd.class, CachedRewardedAd.NETWORK_ID, MoPubReward.success("coins", 5));
        MoPubRewardedVideoManager.onRewardedVideoClosed(CachedRewardedAd.class, CachedRewardedAd.NETWORK_ID);
        awaitEvents(10);
        String advert = " MoPub rewarded video";
        assertEquals(Arrays.asList("OnDidDisplay" + advert, "OnDidDisplay" + advert, "OnDidClick" + advert, "OnDidClick" + advert, "OnVideoComplete" + advert,
                "OnRewardVerified" + advert + " true", "OnVideoComplete" + advert, "OnRewardVerified" + advert + " true", "OnDidClose" + advert,
                "OnDidClose" + advert), events);

        // A show that fails in playback leaves no advert behind for the next load.
        events.clear();
        // A new answer replaces the cached ad and loader for unit-cached with one that is ready.
        ad = CachedRewardedAd.answer(activity, "unit-cached");
        adapter.showRewardedVideo(activity, request);
        // The playback error is reported as OnDidFailToDisplay with 18000 and MoPub's error code.
        MoPubRewardedVideoManager.onRewardedVideoPlaybackError(CachedRewardedAd.class, CachedRewardedAd.NETWORK_ID, MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        awaitEvents(1);
        // This load is left pending, and its success gives exactly one OnDidLoad. A second one
        // would mean the advert from the failed show was still waiting.
        ad.loading = true;
        adapter.loadRewardedVideo(activity, request);
        ad.loading = false;
        MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(CachedRewardedAd.class, CachedRewardedAd.NETWORK_ID);
        awaitEvents(2);
        assertEquals(Arrays.asList("OnDidFailToDisplay" + advert + " 18000 " + MoPubErrorCode.VIDEO_PLAYBACK_ERROR, "OnDidLoad" + advert), events);
    }
}
