/*
 * Adapts the MoPub SDK to the Tapdaq mediation layer, turning Tapdaq requests for banners,
 * interstitials, videos and rewarded videos into MoPub loads and shows. initialise must complete
 * first: it starts MoPub on the UI thread and marks the adapter READY only once MoPub reports it
 * has finished, after consent is applied. Each request's MoPub ad unit ID is looked up from a key
 * built out of ad type, device type and, for some types, orientation. Interstitials and videos are
 * stored per request when loaded and read back when shown. Rewarded videos use MoPub's own cache
 * and one shared listener that fans each MoPub event out to every queued Tapdaq advert.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.common.MediationSettings;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubBrowser;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubActivity;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.MraidActivity;
import com.mopub.mobileads.MraidVideoPlayerActivity;
import com.mopub.mobileads.RewardedMraidActivity;
import com.tapdaq.sdk.STATUS;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.common.TDAdapterStatus;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TDActivityUtil;
import com.tapdaq.sdk.helpers.TDDeviceInfo;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.model.TMAdSize;
import com.tapdaq.sdk.model.config.TDNetwork;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TMMoPubAdapter extends TMAdapter {

    /**
     * One instance serves every rewarded load and show, because it is re-registered with
     * MoPubRewardedVideos each time and keeps the list of adverts waiting for MoPub events.
     */
    private RewardedVideoListener mRewardedVideoListener = new RewardedVideoListener();

    @Override
    public void initialise(final Activity activity, TDNetwork network) {
        super.initialise(activity, network);

        // MoPub is initialised only while the superclass reports the waiting state, so repeated
        // calls after READY or FAILED do nothing here.
        if (isWaitingState()) {
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The SDK is configured with getAppId(), which is the first ad unit ID
                        // from the network credentials when one exists.
                        final SdkConfiguration config = new SdkConfiguration.Builder(getAppId()).build();

                        MoPub.initializeSdk(activity, config, new SdkInitializationListener() {
                            @Override
                            public void onInitializationFinished() {
                                // Consent is applied before READY is set, so no ad request reaches
                                // MoPub before the GDPR choice has been passed on.
                                setConsent(activity, Tapdaq.getInstance().isConsentGiven(activity));
                                setState(activity, TDAdapterStatus.READY);
                            }
                        });
                    }
                });
            } catch (Exception e) {
                TLog.error(e);
                setState(activity, TDAdapterStatus.FAILED);
            }
        }
    }

    @Override
    protected String getAppId() {
        // Either the network or its credentials may be missing. In that case, as with a null or
        // empty ID list, the superclass value is used.
        if (getNetwork() != null && getNetwork().getCredentials() != null) {
            List<String> adUnitIds = getNetwork().getCredentials().getAdUnitIDs();

            if (adUnitIds != null && !adUnitIds.isEmpty()) {
                return adUnitIds.get(0);
            }
        }

        return super.getAppId();
    }

    @Override
    public void setConsent(Context context, boolean consent) {
        super.setConsent(context, consent);
        // Consent is forwarded to MoPub only when the user is flagged as subject to GDPR. Any
        // other status leaves MoPub's consent untouched, though the superclass still records it.
        if (Tapdaq.getInstance().config().isUserSubjectToGDPR() == STATUS.TRUE) {
            final PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
            // A null PersonalInfoManager is skipped silently, so no consent is passed to MoPub in
            // that case.
            if(personalInfoManager != null) {
                if (consent) {
                    personalInfoManager.grantConsent();
                } else {
                    personalInfoManager.revokeConsent();
                }
            }
        }
    }

    @Override
    public String getAdapterVersion() {
        return "7.1.1";
    }

    @Override
    public String getSdkVersion() {
        String sdkVersion;
        try {
            // The version is read reflectively from MoPub's static SDK_VERSION field. Any failure
            // falls back to the superclass value.
            Field f = MoPub.class.getDeclaredField("SDK_VERSION");
            sdkVersion = (String) f.get(null);
        } catch (Exception e) {
            TLog.error(e);
            sdkVersion = super.getSdkVersion();
        }
        return sdkVersion;
    }

    @Override
    public int getID() {
        return 9;
    }

    @Override
    public boolean hasCredentials(Context context) {
        // Credentials count as present exactly when getAppId() yields a non-null ID, so a null
        // superclass fallback means the adapter has no credentials.
        return this.getAppId() != null;
    }

    @Override
    public boolean hasRequiredActivities(Context context) {
        // The short-circuiting && stops at the first activity that is not available, so all five
        // must be declared for the check to pass.
        return TDActivityUtil.IsActivityAvailable(context, MoPubActivity.class) &&
                TDActivityUtil.IsActivityAvailable(context, MraidActivity.class) &&
                TDActivityUtil.IsActivityAvailable(context, MoPubBrowser.class) &&
                TDActivityUtil.IsActivityAvailable(context, MraidVideoPlayerActivity.class) &&
                TDActivityUtil.IsActivityAvailable(context, RewardedMraidActivity.class);
    }

    @Override
    public boolean isBannerAvailable(Context context, TMAdSize size) {
        // Banners depend only on the MoPub browser activity being available, whatever size is
        // asked for.
        return TDActivityUtil.IsActivityAvailable(context, MoPubBrowser.class);
    }

    @Override
    public boolean canDisplayInterstitial(Context context) {
        return true;
    }

    @Override
    public boolean canDisplayVideo(Context context) {
        return true;
    }

    @Override
    public boolean canDisplayRewardedVideo(Context context) {
        return true;
    }

    @Override
    public boolean isAdReady(Activity activity, TDAdRequest adRequest) {
        boolean isReady = false;

        // Types 1 and 2 share the interstitial path and type 3 uses the rewarded cache. Any other
        // type, including banners, reports not ready.
        switch (adRequest.getType()) {
            case 1: // interstitial
            case 2: { // video
                // The interstitial is present only after InterstitialListener.onInterstitialLoaded
                // has stored it for this request, and it is removed again on dismissal.
                MoPubInterstitial ad = this.getAd(MoPubInterstitial.class, adRequest);
                isReady = ad != null && ad.isReady();
                break;
            }
            case 3: { // rewarded video
                // Readiness comes from MoPub's rewarded cache, keyed by the ad unit ID that
                // getAdUnitId derives, as the load and show use.
                String id = getAdUnitId(activity, adRequest);
                isReady = id != null && MoPubRewardedVideos.hasRewardedVideo(id);
                break;
            }
        }

        return isReady;
    }

    private String getAdUnitId(final Context context, final TDAdRequest adRequest) {
        return getAdUnitId(context, adRequest, null);
    }

    /**
     * Builds a lookup key from the ad type, a tablet or phone device type and, for interstitial
     * and video, the current orientation, then returns the request's ad unit ID stored under that
     * key. For example, a rewarded video on a phone looks up "rewarded_video_id_phone", and a
     * medium_rect banner on a tablet looks up "banner_id_tablet_medium".
     */
    private String getAdUnitId(final Context context, final TDAdRequest adRequest, final TMAdSize adSize) {
        String orientation = TDDeviceInfo.getDeviceOrientation(context);
        String deviceType;

        if (TDDeviceInfo.isTablet(context)) {
            deviceType = "tablet";
        } else {
            deviceType = "phone";
        }
        String key = null;

        switch (adRequest.getType()) {
            // Banner requests need a non-null adSize, since its name is read. A name matching none
            // of the four sizes leaves size null, which %s formats as the text null.
            case 0: { // banner
                String size = null;

                if (adSize.name.equalsIgnoreCase("standard")) {
                    size = "standard";
                } else if (adSize.name.equalsIgnoreCase("medium_rect")) {
                    size = "medium";
                } else if (adSize.name.equalsIgnoreCase("leaderboard")) {
                    size = "leaderboard";
                } else if (adSize.name.equalsIgnoreCase("skyscraper")) {
                    size = "skyscraper";
                }

                // adSize matters only for banners. The two-argument overload passes null, which is
                // fine for the other types.
                key = String.format(Locale.ENGLISH, "banner_id_%s_%s", deviceType, size);

                break;
            }
            case 1: { // interstitial
                key = String.format(Locale.ENGLISH, "interstitial_id_%s_%s", deviceType,
                        orientation);
                break;
            }
            case 2: { // video
                key = String.format(Locale.ENGLISH, "video_interstitial_id_%s_%s", deviceType,
                        orientation);
                break;
            }
            case 3: { // rewarded video
                key = String.format(Locale.ENGLISH, "rewarded_video_id_%s", deviceType);
                break;
            }
        }

        // An unknown type leaves key null, and a key missing from the map returns null. Every
        // caller treats a null result as a missing configuration.
        if ( adRequest.getAdUnitIds() != null && adRequest.getAdUnitIds().containsKey(key)) {
            return adRequest.getAdUnitIds().get(key);
        }

        return null;
    }

    @Override
    public ViewGroup loadAd(final Activity activity, final TMAdSize adSize, final TDAdRequest adRequest) {
        // The advert carries a timeout tied to this request, so a load that never reports back can
        // still be resolved by the Tapdaq side.
        TapdaqAd advert = new TapdaqAd(this.getStatsManager(), adRequest, this.getName())
                .withTimeout(activity, adRequest);
        MoPubView ad = null;

        String unitId = this.getAdUnitId(activity, adRequest, adSize);
        if (unitId != null) {
            ad = new MoPubView(activity);
            // Auto-refresh is turned off so that each banner corresponds to exactly one Tapdaq
            // load request.
            ad.setAutorefreshEnabled(false);
            ad.setAdUnitId(unitId);
            ad.loadAd();
            ad.setBannerAdListener(new BannerListener(activity, advert));
        } else {
            // When no ID is configured, the failure is reported at once and null is returned in
            // place of a view.
            this.getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, new TMAdError(1001, "Ad config ID missing"));
        }

        return ad;
    }

    @Override
    public void destroyBanner(View adView) {
        super.destroyBanner(adView);
        // Only MoPubView instances get MoPub's destroy, and other views receive just the
        // superclass handling.
        if (adView instanceof MoPubView) {
            ((MoPubView) adView).destroy();
        }
    }

    @Override
    public void loadInterstitial(Activity activity, TDAdRequest adRequest) {
        TapdaqAd advert = new TapdaqAd(this.getStatsManager(), adRequest, this.getName())
                .withTimeout(activity, adRequest);
        MoPubInterstitial ad;

        // The two-argument lookup uses the interstitial key for this request's type, so loadVideo,
        // with the same body, gets the video key instead.
        String unitid = getAdUnitId(activity, adRequest);

        if (unitid != null) {
            ad = new MoPubInterstitial(activity, unitid);

            // The listener is attached before load() so the load callback, which stores the
            // interstitial for isAdReady, is received.
            ad.setInterstitialAdListener(new InterstitialListener(activity, advert));
            ad.load();
        } else {
            TMAdError error = new TMAdError(1000, "Failed to load ad");
            this.getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, error);
        }
    }

    @Override
    public void loadVideo(Activity activity, TDAdRequest adRequest) {
        TapdaqAd advert = new TapdaqAd(this.getStatsManager(), adRequest, this.getName())
                .withTimeout(activity, adRequest);

        MoPubInterstitial ad;

        String unitid = getAdUnitId(activity, adRequest);

        if (unitid != null) {
            ad = new MoPubInterstitial(activity, unitid);

            ad.setInterstitialAdListener(new InterstitialListener(activity, advert));
            ad.load();
        } else {
            TMAdError error = new TMAdError(1000, "Failed to load ad");
            this.getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, error);
        }
    }

    @Override
    public void loadRewardedVideo(Activity activity, TDAdRequest adRequest) {
        TapdaqAd advert = new TapdaqAd(this.getStatsManager(), adRequest, this.getName())
                .withTimeout(activity, adRequest);

        String unitid = getAdUnitId(activity, adRequest);

        if (unitid != null) {
            // If MoPub already has a rewarded video cached for this unit, success is reported
            // straight away and the advert is not queued on the shared listener.
            if (MoPubRewardedVideos.hasRewardedVideo(unitid)) {
                this.getAdEventHandler().OnDidLoad(advert);
            } else {
                // The advert is queued before the listener is registered and the load starts, so
                // the load callback finds it in the list.
                mRewardedVideoListener.addAd(activity, advert);
                MoPubRewardedVideos.setRewardedVideoListener(mRewardedVideoListener);
                // An empty anonymous MediationSettings is passed, since the method takes an array
                // of settings.
                MoPubRewardedVideos.loadRewardedVideo(unitid, new MediationSettings[]{new MediationSettings() {
                }});
            }
        } else {
            TMAdError error = new TMAdError(1000, "Failed to load ad");
            this.getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, error);
        }
    }

    @Override
    public void showInterstitial(Activity activity, TDAdRequest adRequest) {
        // This advert has no timeout, unlike the one created at load time, because it only tracks
        // display events.
        TapdaqAd advert = new TapdaqAd(this.getStatsManager(), adRequest, this.getName());

        // isAdReady has already confirmed that the stored interstitial is non-null and ready, so
        // getAd below cannot return null.
        if (this.isAdReady(activity, adRequest)) {
            MoPubInterstitial ad = this.getAd(MoPubInterstitial.class, adRequest);
            // The load-time listener cleared its activity once loading finished, so a new listener
            // holding the showing activity is attached before show() to report display and close.
            ad.setInterstitialAdListener(new InterstitialListener(activity, advert));
            ad.show();
        } else {
            this.getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(1020, "No Ad loaded"));
        }
    }

    @Override
    public void showVideo(Activity activity, TDAdRequest adRequest) {
        TapdaqAd advert = new TapdaqAd(this.getStatsManager(), adRequest, this.getName());

        if (this.isAdReady(activity, adRequest)) {
            MoPubInterstitial ad = this.getAd(MoPubInterstitial.class, adRequest);
            ad.setInterstitialAdListener(new InterstitialListener(activity, advert));
            ad.show();
        } else {
            this.getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(1020, "No Ad loaded"));
        }
    }

    @Override
    public void showRewardedVideo(Activity activity, TDAdRequest adRequest) {
        super.showRewardedVideo(activity, adRequest);

        TapdaqAd advert = new TapdaqAd(this.getStatsManager(), adRequest, this.getName());

        String id = getAdUnitId(activity, adRequest);

        // If there is no ID, or MoPub has nothing cached for it, display fails with 1020 and no
        // listener is registered.
        if (id != null && MoPubRewardedVideos.hasRewardedVideo(id)) {
            // The advert is queued and the listener re-registered before showing, so the started,
            // clicked, completed and closed events reach this advert.
            mRewardedVideoListener.addAd(activity, advert);
            MoPubRewardedVideos.setRewardedVideoListener(mRewardedVideoListener);
            MoPubRewardedVideos.showRewardedVideo(id);
        } else {
            this.getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(1020, "No Ad loaded"));
        }
    }

    /**
     * Bridges banner events for one advert. The activity is dropped after the load result because
     * later events do not need it.
     */
    private class BannerListener implements MoPubView.BannerAdListener {

        private Activity mActivity;
        private TapdaqAd mAdvert;

        BannerListener(Activity activity, TapdaqAd advert) {
            mActivity = activity;
            mAdvert = advert;
        }

        @Override
        public void onBannerLoaded(MoPubView banner) {
            TLog.debug("onBannerLoaded");
            getAdEventHandler().OnDidLoad(mAdvert);
            mActivity = null;
        }

        @Override
        public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
            TLog.debug("onBannerFailed");

            // MoPub failures use the adapter's general error code, with the MoPub error name as
            // the message.
            TMAdError error = new TMAdError(18000, errorCode.name());

            getAdEventHandler().OnDidFailToLoad(mActivity, mAdvert, mAdvert.getAdRequest(), error);

            mActivity = null;
        }

        @Override
        public void onBannerClicked(MoPubView banner) {
            TLog.debug("onBannerClicked");
            getAdEventHandler().OnDidClick(mAdvert);
        }

        @Override
        public void onBannerExpanded(MoPubView banner) {
            TLog.debug("onBannerExpanded");
        }

        @Override
        public void onBannerCollapsed(MoPubView banner) {
            TLog.debug("onBannerCollapsed");
        }
    }

    /**
     * Bridges one MoPub interstitial to one Tapdaq advert. The same class is used for the load
     * phase and, as a fresh instance, for the show phase.
     */
    private class InterstitialListener implements MoPubInterstitial.InterstitialAdListener {

        private Activity mActivity;
        private TapdaqAd mAdvert;

        InterstitialListener(Activity activity, TapdaqAd advert) {
            mActivity = activity;
            mAdvert = advert;
        }

        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            // Storing the interstitial under its request is what lets isAdReady and the show
            // methods find it later.
            TMMoPubAdapter.this.storeAd(interstitial, mAdvert.getAdRequest());
            getAdEventHandler().OnDidLoad(mAdvert);
            mActivity = null;
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            TMAdError error = new TMAdError(18000, errorCode.name());

            getAdEventHandler().OnDidFailToLoad(mActivity, mAdvert, mAdvert.getAdRequest(), error);

            mActivity = null;
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
            // mActivity is set here only on the instance attached by a show method, since the
            // load-time instance nulls it after the load callback.
            getAdEventHandler().OnDidDisplay(mActivity, mAdvert);
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {
            getAdEventHandler().OnDidClick(mAdvert);
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            // The interstitial is destroyed and removed from storage before close is reported, so
            // a later isAdReady for this request returns false.
            interstitial.destroy();
            TMMoPubAdapter.this.removeAd(mAdvert.getAdRequest());

            getAdEventHandler().OnDidClose(mActivity, mAdvert);

            mActivity = null;
        }
    }

    /**
     * Fans each MoPub rewarded event out to every queued advert, without checking the ad unit ID
     * the event names. mActivity holds the activity of the most recent addAd call.
     */
    private class RewardedVideoListener implements MoPubRewardedVideoListener {

        private Activity mActivity;
        private List<TapdaqAd> mAdverts = new ArrayList<>();

        void addAd(Activity activity, TapdaqAd advert) {
            mActivity = activity;
            mAdverts.add(advert);
        }

        @Override
        public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onRewardedVideoLoadSuccess - %s", getName(), adUnitId));

            // The list is copied first so that handlers which queue another advert during the loop
            // do not change the list being iterated.
            List<TapdaqAd> adverts = new ArrayList<>(mAdverts);

            for (TapdaqAd advert : adverts) {
                getAdEventHandler().OnDidLoad(advert);
            }

            // A load result, either success or failure, empties the queue, so adverts queued for
            // the later show start from a fresh list.
            mAdverts.clear();

            mActivity = null;
        }

        @Override
        public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onRewardedVideoLoadFailure - %s - %s", getName(), adUnitId, errorCode.name()));

            TMAdError error = new TMAdError(18000, errorCode.name());

            List<TapdaqAd> adverts = new ArrayList<>(mAdverts);

            for (TapdaqAd advert : adverts) {
                getAdEventHandler().OnDidFailToLoad(mActivity, advert, advert.getAdRequest(), error);
            }

            mAdverts.clear();

            mActivity = null;
        }

        @Override
        public void onRewardedVideoStarted(@NonNull String adUnitId) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onRewardedVideoStarted - %s", getName(), adUnitId));

            // Start, click and completion events keep the queue, because close still has to be
            // reported to the same adverts.
            List<TapdaqAd> adverts = new ArrayList<>(mAdverts);

            for (TapdaqAd advert : adverts) {
                getAdEventHandler().OnDidDisplay(mActivity, advert);
            }
        }

        @Override
        public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onRewardedVideoPlaybackError - %s - %s", getName(), adUnitId, errorCode.name()));

            List<TapdaqAd> adverts = new ArrayList<>(mAdverts);

            for (TapdaqAd advert : adverts) {
                // This path uses toString() for the message, where the load failure uses name().
                TMAdError error = new TMAdError(18000, errorCode.toString());

                getAdEventHandler().OnDidFailToDisplay(advert, error);
            }

            // A playback error empties the queue but leaves mActivity set, so no close is reported
            // to these adverts.
            mAdverts.clear();
        }

        @Override
        public void onRewardedVideoClicked(@NonNull String adUnitId) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onRewardedVideoClicked - %s", getName(), adUnitId));

            List<TapdaqAd> adverts = new ArrayList<>(mAdverts);

            for (TapdaqAd advert : adverts) {
                getAdEventHandler().OnDidClick(advert);
            }
        }

        @Override
        public void onRewardedVideoClosed(@NonNull String adUnitId) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onRewardedVideoClosed - %s", getName(), adUnitId));

            // The activity is read before the loop and cleared only after the queue is emptied, so
            // every advert is closed with the same activity.
            Activity activity = mActivity;

            List<TapdaqAd> adverts = new ArrayList<>(mAdverts);

            for (TapdaqAd advert : adverts) {
                getAdEventHandler().OnDidClose(activity, advert);
            }

            mAdverts.clear();

            mActivity = null;
        }

        @Override
        public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward moPubReward) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onRewardedVideoCompleted - %s", getName(), adUnitIds.toArray()));

            List<TapdaqAd> adverts = new ArrayList<>(mAdverts);

            for (TapdaqAd advert : adverts) {
                getAdEventHandler().OnVideoComplete(advert);
                // Each advert is marked complete and then reward-verified, using MoPub's success
                // flag as the verification result.
                getAdEventHandler().OnRewardVerified(mActivity, advert, moPubReward.isSuccessful());
            }
        }
    }

}
