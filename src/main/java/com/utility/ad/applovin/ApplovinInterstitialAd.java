/*
 * Interstitial ad shown through an AppLovin dialog. The constructor wires display, hide and click
 * events to the base onShow, onDismiss and onClick. _reloadAd loads the next ad into loadedAd and
 * reports onSuccess or onFailure. Until ApplovinAdParser.ApplovinInited is true, a reload is only
 * recorded, and the parser replays it through reloadIfPending once the SDK is ready. show renders
 * loadedAd, and hiding the ad clears it, so each show needs a fresh load.
 */
package com.utility.ad.applovin;

import android.content.Context;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.utility.CULogUtil;
import com.utility.ad.AdManager;
import com.utility.ad.common.AbstractAd;
import com.utility.ad.interstitial.RetryableInterstitialAd;

public class ApplovinInterstitialAd extends RetryableInterstitialAd {
    String zoneId;
    /**
     * Set when an ad is received. It is cleared when a reload starts, when a load fails and when
     * the ad is hidden. _isLoaded depends on it alone.
     */
    AppLovinAd loadedAd;
    AppLovinInterstitialAdDialog dialog;

    /**
     * Records one deferred load. Several reloads made before init still replay as a single load.
     */
    private boolean reloadPending = false;

    ApplovinInterstitialAd(Context context, String zoneId) {
        this.zoneId = zoneId;
        dialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(context), context);
        dialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd appLovinAd) {
                onShow(ApplovinInterstitialAd.this, "applovin", getID());
            }

            @Override
            public void adHidden(AppLovinAd appLovinAd) {
                // Clearing on hide makes _isLoaded false, so the same ad is not rendered again.
                loadedAd = null;
                onDismiss(ApplovinInterstitialAd.this);
            }
        });

        dialog.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd appLovinAd) {
                onClick(ApplovinInterstitialAd.this);
            }
        });
    }

    @Override
    protected boolean _isLoaded() {
        if (null == loadedAd) {
            return false;
        }
        return true;
    }

    @Override
    protected void _reloadAd() {
        // The load is deferred, not dropped, until the parser's init callback sets the flag.
        if (!ApplovinAdParser.ApplovinInited) {
            reloadPending = true;
            return;
        }

        loadedAd = null;
        AppLovinAdLoadListener loadlistener = new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd appLovinAd) {
                loadedAd = appLovinAd;
                onSuccess(ApplovinInterstitialAd.this);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                loadedAd = null;
                onFailure(ApplovinInterstitialAd.this);
                CULogUtil.d(String.format("applovin inter failed: %d", errorCode));
            }
        };

        // Only null uses the default slot; the parser gives null for a missing zone.
        if (zoneId == null) {
            AppLovinSdk.getInstance(AdManager.getContext()).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, loadlistener);
        } else {
            AppLovinSdk.getInstance(AdManager.getContext()).getAdService().loadNextAdForZoneId(zoneId, loadlistener);
        }
        // Logs the request with the base class's level field, after the load has been started.
        CULogUtil.LogInterAdRequest(getID(), level);
        CULogUtil.d(String.format("reload inter ad, decs: %s", getDescription()));
    }

    /**
     * Clears the flag before reloading, and goes through the base _reloadAadWrap rather than
     * calling _reloadAd directly.
     */
    public void reloadIfPending() {
        if (reloadPending) {
            reloadPending = false;
            _reloadAdWrap();
        }
    }

    @Override
    public String getDescription() {
        return "applovin";
    }

    @Override
    public String getID() {
        // A null zone gives "applovin_inter"; zone "abc" gives "applovin_abc".
        if (zoneId == null)
            return "applovin_inter";
        return "applovin_" + zoneId;
    }

    @Override
    public AbstractAd.ADProvider getProvider() {
        return AbstractAd.ADProvider.ADP_APPLOVIN;
    }

    @Override
    public boolean show() {
        // Uses the base isLoaded and returns false without touching the dialog when no ad is held.
        if (!isLoaded())
            return false;

        dialog.showAndRender(loadedAd);
        return true;
    }
}
