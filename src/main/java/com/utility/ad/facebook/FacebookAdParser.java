/*
 * Turns JSON ad entries into Facebook-backed banner, interstitial and rewarded ad objects. Each
 * parse method checks that the entry's "type" is "facebook", reads its "id" and builds the ad with
 * the context from AdManager; any other type gives null.
 */
package com.utility.ad.facebook;

import com.utility.ad.AdManager;
import com.utility.ad.interstitial.InterstitialAd;
import com.utility.ad.parser.AdParser;
import com.utility.ad.rewarded.RewardedAd;
import com.utility.ad.view.AdView;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAdParser extends AdParser {
    @Override
    public AdView parseAdView(JSONObject adObject) {
        try {
            if (!"facebook".equals(adObject.getString("type"))) {
                return null;
            }
            String id = adObject.getString("id");
            // optInt yields 0 when "valid" is absent or not numeric, so unlike "type" and "id"
            // this key is optional.
            int valid = adObject.optInt("valid");
            return new FacebookAdView(AdManager.getContext(), id, valid);
        } catch (JSONException jsonException) {
            return null;
        }
    }

    @Override
    public InterstitialAd parseInterstitialAd(JSONObject adObject) {
        try {
            if (!"facebook".equals(adObject.getString("type"))) {
                return null;
            }
            String id = adObject.getString("id");
            return new FacebookInterstitialAd(AdManager.getContext(), id);
        } catch (JSONException jsonException) {
            return null;
        }
    }

    @Override
    public RewardedAd parseRewardedAd(JSONObject adObject) {
        try {
            if (!"facebook".equals(adObject.getString("type"))) {
                return null;
            }
            String id = adObject.getString("id");
            return new FacebookRewardedAd(AdManager.getContext(), id);
        } catch (JSONException jsonException) {
            return null;
        }
    }
}
