/*
 * Parses JSON entries for AppLovin Max mediation. Types "max" or "maxwrap" give banner views,
 * while "max" alone gives interstitial and rewarded ads, each built from "id" and the current
 * activity. onCreate sets its own static flag before starting SDK initialisation, so later calls
 * return at once even while initialisation is still running. When the SDK reports ready, every ad
 * parsed here gets retryPendingLoad, the mediation debugger opens in debug mode, and any listener
 * registered with AdManager is told. This flag is separate from ApplovinAdParser.ApplovinInited.
 */
package com.utility.ad.applovin;

import android.app.Activity;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.utility.CULogUtil;
import com.utility.ConfigUtility;
import com.utility.ad.AdManager;
import com.utility.ad.interstitial.InterstitialAd;
import com.utility.ad.parser.AdParser;
import com.utility.ad.rewarded.RewardedAd;
import com.utility.ad.view.AdView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MaxMediationAdParser extends AdParser {
    /**
     * Ads parsed by this instance, kept so the init callback can retry their pending loads.
     */
    private ArrayList<MaxInterstitialAd> interstitialAds = new ArrayList<>();
    private ArrayList<AppLovinRewardedAd> rewardedAds = new ArrayList<>();
    private ArrayList<MaxBannerAd> bannerAds = new ArrayList<>();

    /**
     * Set before initialisation finishes, unlike ApplovinAdParser's flag, which waits for the SDK
     * callback.
     */
    public static boolean ApplovinInited = false;

    @Override
    public String getStatus() {
        StringBuilder builder = new StringBuilder();
        builder.append("PARSER: ");
        builder.append("max");
        builder.append(". VERSION: ");
        builder.append("1.2.47");
        if (isSatisfied()) {
            builder.append(". NETWORK VERSION: ");
            builder.append(AppLovinSdk.VERSION);
        } else {
            builder.append(".").append(" NETWORK not found");
        }
        return builder.toString();
    }

    @Override
    public boolean isSatisfied() {
        try {
            Class.forName("com.applovin.sdk.AppLovinSdk");
        } catch (ClassNotFoundException e) {
            return false;
        }

        return true;
    }

    @Override
    public void onCreate(Activity context) {
        if (ApplovinInited) {
            return;
        }
        ApplovinInited = true;
        // The mediation provider is set on the SDK instance before initializeSdk is called.
        AppLovinSdk.getInstance(context).setMediationProvider("max");
        AppLovinSdk.initializeSdk(context, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                CULogUtil.d("applovin initailized");

                // Retries run for banners first, then interstitials, then rewarded ads.
                for (MaxBannerAd ad : bannerAds) {
                    ad.retryPendingLoad();
                }
                for (MaxInterstitialAd ad : interstitialAds) {
                    ad.retryPendingLoad();
                }
                for (AppLovinRewardedAd ad : rewardedAds) {
                    ad.retryPendingLoad();
                }

                if (ConfigUtility.getInstance().isDebug()) {
                    AppLovinSdk.getInstance(AdManager.getContext()).showMediationDebugger();
                }

                // The listener is optional; the null check lets initialisation finish without one.
                if (AdManager.getMaxInitializeListener() != null) {
                    AdManager.getMaxInitializeListener().onMaxInitialized();
                }
            }
        });

        if (ConfigUtility.getInstance().isDebug()) {
            AppLovinSdk.getInstance(context).getSettings().setTestDeviceAdvertisingIds(AdManager.testdevices);
            CULogUtil.d("Set Applovin Test Mode");
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        // After this, ads parsed earlier are no longer retried when initialisation completes.
        interstitialAds.clear();
        bannerAds.clear();
        rewardedAds.clear();
    }

    @Override
    public AdView parseAdView(JSONObject obj) {
        try {
            String type = obj.getString("type");
            if (!"maxwrap".equals(type) && !"max".equals(type))
                return null;

            String id = obj.optString("id");
            // Both optString and optInt return defaults for missing keys ("" and 0), so only a
            // missing "type" ends in null.
            int refresh = obj.optInt("valid");

            // Built with the current activity from AdManager, while ApplovinAdParser builds its
            // ads with the application context.
            MaxBannerAd ad = new MaxBannerAd(AdManager.getCurrentActivity(), id, refresh);
            bannerAds.add(ad);
            return ad;
        } catch (JSONException ignored) {
        }

        return null;
    }

    @Override
    public InterstitialAd parseInterstitialAd(JSONObject obj) {
        try {
            String type = obj.getString("type");
            if (!"max".equals(type))
                return null;

            // A missing "id" gives an empty string, which is still passed to the ad.
            String id = obj.optString("id");
            MaxInterstitialAd ad = new MaxInterstitialAd(AdManager.getCurrentActivity(), id);
            interstitialAds.add(ad);
            return ad;
        } catch (JSONException ignored) {
        }

        return null;
    }

    @Override
    public RewardedAd parseRewardedAd(JSONObject obj) {
        try {
            String type = obj.getString("type");
            if (!"max".equals(type))
                return null;

            String id = obj.optString("id");
            AppLovinRewardedAd ad = new AppLovinRewardedAd(AdManager.getCurrentActivity(), id);
            rewardedAds.add(ad);
            return ad;
        } catch (JSONException ignored) {
        }

        return null;
    }
}
