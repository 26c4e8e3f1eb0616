/*
 * Loads and shows a Google Mobile Ads app open ad for one ad unit, and reports load, show and
 * dismiss events to an InterstitialAdListener with null as the ad argument. The constructor starts
 * SDK initialization on the UI thread without waiting for it to finish. fetchAd() builds the load
 * callback and sends the first request; after a failure, up to three more requests are posted at
 * 30-second intervals. A loaded ad counts as available for four hours, and showAdIfAvailable()
 * shows it once, dropping it when it is dismissed or fails to show.
 */
package com.utility.ad.google;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.utility.CULogUtil;
import com.utility.ad.AdManager;
import com.utility.ad.interstitial.InterstitialAdListener;

import java.util.Date;

public class OpenAdsUnity {
  private String adUnitId;
  private InterstitialAdListener listener;
  private int orientation;
  private AppOpenAd appOpenAd = null;
  private AppOpenAd.AppOpenAdLoadCallback loadCallback;
  private Application application;
  /**
   * Static, so it is shared by every instance: while any instance's ad is on screen, all of them
   * refuse to show.
   */
  private static boolean fullScreenShowing;
  private long loadTimeMillis = 0; // used to track the time when an ad is loaded
  private int retryCount = 0;
  /**
   * Non-null while a retry chain is active; fetchAd() cancels anything still posted on it.
   */
  private Handler retryHandler = null;

  public OpenAdsUnity(final Activity activity, String adUnitId, InterstitialAdListener adListener) {
    this(activity, adUnitId, adListener, true);
  }

  public OpenAdsUnity(final Activity activity, String adUnitId, InterstitialAdListener adListener, boolean isPortrait) {
    this.application = activity.getApplication();
    // Initialization is only posted to the UI thread, and its completion listener does nothing, so
    // nothing here waits for it to finish.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
          @Override
          public void onInitializationComplete(InitializationStatus initializationStatus) {
          }
        });
      }
    });
    this.adUnitId = adUnitId;
    this.listener = adListener;
    // 1 = portrait, 2 = landscape
    this.orientation = isPortrait ? 1 : 2;
  }

  private void loadAd() {
    // Create a new ad request.
    AdRequest request = buildRequest();
    // Load a new app open ad.
    AppOpenAd.load(application, adUnitId, request, orientation, loadCallback);
  }

  private boolean isLoadedWithin(long intervalHour) {
    // Check if intervalHour hours have passed since load time.
    return (new Date()).getTime() - loadTimeMillis < (intervalHour * 3600 * 1000);
  }

  private AdRequest buildRequest() {
    return new AdRequest.Builder().build();
  }

  public void fetchAd() {
    // Have unused ad, no need to fetch another.
    if (isAdAvailable()) {
      return;
    }
    // Cancels retries left over from an earlier fetch, so two retry chains never run at once.
    if (retryHandler != null) {
      retryHandler.removeCallbacksAndMessages(null);
      retryHandler = null;
    }
    retryCount = 0;
    loadCallback =
        new AppOpenAd.AppOpenAdLoadCallback() {
          /**
           * Called when an app open ad has loaded.
           *
           * @param ad the loaded app open ad.
           */
          @Override
          public void onAdLoaded(AppOpenAd ad) {
            retryCount = 0;
            retryHandler = null;
            appOpenAd = ad;
            // Timestamp for the four-hour freshness check in isAdAvailable().
            loadTimeMillis = (new Date()).getTime();
            if (listener != null) {
              listener.onSuccess(null);
            }
          }

          /**
           * Called when an app open ad has failed to load.
           *
           * @param loadAdError the error.
           */
          @Override
          public void onAdFailedToLoad(LoadAdError loadAdError) {
            if (listener != null) {
              listener.onFailure(null);
            }
            // Traced: failures 1 to 3 each post a retry that raises retryCount to 1, 2 and 3 and
            // reloads; after failure 4 the runnable sees 3, clears the handler and stops. Because
            // retryCount stays 3, later failures post nothing until fetchAd() resets it.
            if (retryCount == 0 && retryHandler == null) {
              retryHandler = new Handler();
            }
            if (retryHandler != null) {
              retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  String log;
                  final int maxRetryCount = 3;
                  if (retryCount < maxRetryCount) {
                    retryCount++;
                    loadAd();
                    log = String.format("OpenAd retry load %d times", retryCount);
                  } else {
                    retryHandler = null;
                    log = "OpenAd retry load final";
                  }
                  CULogUtil.d(log);
                }
              }, 30 * 1000);
            }
          }
        };
    loadAd();
  }

  public boolean isAdAvailable() {
    return appOpenAd != null && isLoadedWithin(4);
  }

  public boolean showAdIfAvailable(
      final Activity activity
  ) {
    // Blocks a second app open ad while another one is on screen.
    if (fullScreenShowing) {
      return false;
    }
    // If the app open ad is not available yet, there is nothing to show.
    if (!isAdAvailable()) {
      return false;
    }

    FullScreenContentCallback fullScreenContentCallback =
        new FullScreenContentCallback() {
          @Override
          public void onAdDismissedFullScreenContent() {
            // Set the reference to null so isAdAvailable() returns false.
            appOpenAd = null;
            fullScreenShowing = false;
            if (listener != null) {
              listener.onDismiss(null);
            }
          }

          @Override
          public void onAdFailedToShowFullScreenContent(AdError adError) {
            // The unusable ad is dropped so the next fetchAd() loads a new one.
            appOpenAd = null;
            if (listener != null) {
              listener.onDismiss(null);
            }
          }

          @Override
          public void onAdShowedFullScreenContent() {
            fullScreenShowing = true;
            if (listener != null) {
              listener.onShow(null, "google", adUnitId);
            }
          }
        };
    appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
    // The paid listener is attached only if Adjust is enabled when the ad is shown.
    if (AdManager.isAdjustEnabled()) {
      appOpenAd.setOnPaidEventListener(new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue adValue) {
          final AdjustAdRevenue revenue = new AdjustAdRevenue("admob_sdk");
          // Dividing by a double keeps the fraction: 1 500 000 micros becomes 1.5 in the reported
          // currency.
          revenue.setRevenue(adValue.getValueMicros() / 1000000d, adValue.getCurrencyCode());
          Adjust.trackAdRevenue(revenue);
        }
      });
    }
    appOpenAd.show(activity);
    return true;
  }
}
