/*
 * Parses JSON entries of type "applovin" into interstitial and rewarded ads for the AppLovin SDK,
 * and returns null for banner views. onCreate returns at once once the static flag is set.
 * Otherwise it starts SDK initialisation, or only sets the flag when Max mediation is in use. When
 * the SDK reports ready, every ad this instance parsed gets reloadIfPending, so loads asked for
 * earlier start then. onDestroy empties both lists, and ads parsed before it no longer get that
 * replay.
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

public class ApplovinAdParser extends AdParser {
    /**
     * Ads parsed by this instance, kept so the init callback can replay their deferred loads.
     */
    private ArrayList<ApplovinInterstitialAd> interstitialAds = new ArrayList<>();
    private ArrayList<ApplovinRewardedAd> rewardedAds = new ArrayList<>();

    /**
     * Static and shared by all instances; true once the SDK has initialised, after which
     * onCreate does nothing.
     */
    public static boolean ApplovinInited = false;

    @Override
    public String getStatus() {
        StringBuilder builder = new StringBuilder();
        builder.append("PARSER: ");
        builder.append("applovin");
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
        if (ApplovinInited)
            return;

        if (AdManager.isUseMaxMediation()) {
            // A Max setup initialises the SDK itself, so ads loaded afterwards do not wait here.
            ApplovinInited = true;
            CULogUtil.d("skip applovin initialize when use Max Mediation");
            return;
        }

        AppLovinSdk.initializeSdk(AdManager.getContext(), new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                CULogUtil.d("applovin initialized");
                // Set only now, so loads requested before this point wait and are replayed below.
                ApplovinInited = true;

                for (ApplovinInterstitialAd ad : interstitialAds) {
                    ad.reloadIfPending();
                }
                for (ApplovinRewardedAd ad : rewardedAds) {
                    ad.reloadIfPending();
                }
            }
        });

        // Test device ids are set right after initialisation starts, not inside its callback.
        if (ConfigUtility.getInstance().isDebug()) {
            AppLovinSdk.getInstance(context).getSettings().setTestDeviceAdvertisingIds(AdManager.testdevices);
            CULogUtil.d("Set Applovin Test Mode");
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        interstitialAds.clear();
        rewardedAds.clear();
    }

    @Override
    public AdView parseAdView(JSONObject obj) {
        return null;
    }

    @Override
    public InterstitialAd parseInterstitialAd(JSONObject obj) {
        try {
            // getString throws when "type" is missing, and the catch turns that into a null
            // result.
            String type = obj.getString("type");
            if (!"applovin".equals(type))
                return null;

            // A missing zone gives null, so the ad loads the default slot.
            String zone = obj.optString("zone", null);
            ApplovinInterstitialAd ad = new ApplovinInterstitialAd(AdManager.getContext(), zone);
            interstitialAds.add(ad);
            return ad;
        } catch (JSONException e) {
        }

        return null;
    }

    @Override
    public RewardedAd parseRewardedAd(JSONObject obj) {
        try {
            String type = obj.getString("type");
            if (!"applovin".equals(type))
                return null;

            // optString without a fallback gives an empty string for a missing zone, not null.
            String zone = obj.optString("zone");
            ApplovinRewardedAd ad = new ApplovinRewardedAd(AdManager.getContext(), zone);
            rewardedAds.add(ad);
            return ad;
        } catch (JSONException e) {
        }

        return null;
    }
}
