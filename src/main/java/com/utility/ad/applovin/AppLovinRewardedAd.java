/*
 * Wraps one AppLovin MAX rewarded ad unit behind the RewardedAd API. It forwards MAX load,
 * display, click and reward events to a single RewardedAdListener and logs each one. load() starts
 * loading only once MaxMediationAdParser.ApplovinInited is true; before that the request is parked
 * in loadPending until retryPendingLoad() runs. A failed load schedules a retry with growing
 * delays, and isLoaded() and onNetworkBecomeAvailable() can cancel that wait and reload at once.
 * Revenue goes to Adjust when it is enabled and to the Firebase reporter when one exists.
 */
package com.utility.ad.applovin;

import android.app.Activity;
import android.os.Handler;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.utility.CULogUtil;
import com.utility.ad.AdManager;
import com.utility.ad.common.AdRevReporter;
import com.utility.ad.rewarded.RewardedAd;
import com.utility.ad.rewarded.RewardedAdListener;

import java.util.concurrent.TimeUnit;

public class AppLovinRewardedAd extends RewardedAd {
  private String adUnitId;
  private MaxRewardedAd rewardedAd;
  protected RewardedAdListener adListener;
  private MaxRewardedAdListener maxListener;
  /**
   * Set when load() arrives before the SDK is initialized, and consumed by retryPendingLoad().
   */
  private boolean loadPending = false;
  /**
   * Makes sure only the first load() or retryPendingLoad() starts a request; later loads come from
   * the callbacks and from isLoaded().
   */
  private boolean loadRequested = false;
  private boolean loading = false;
  /**
   * Time of the last load result, success or failure, and 0 until the first result arrives; the
   * show-time log and the 120-second check in isLoaded() both measure from it.
   */
  private long lastLoadTime = 0;
  private int retryCount;
  /**
   * Non-null only while a backoff retry is waiting; isLoaded() and onNetworkBecomeAvailable() use
   * it to tell a pending retry apart from no activity.
   */
  private Handler retryHandler;
  private Runnable retryRunnable;

  public AppLovinRewardedAd(Activity activity, String adUnitId) {
    this.adUnitId = adUnitId;

    rewardedAd = MaxRewardedAd.getInstance(adUnitId, activity);
    maxListener = new MaxRewardedAdListener() {
      @Override
      public void onAdLoadFailed(String adUnitId, MaxError error) {
        CULogUtil.LogRewardAdFailed(getID(), level, error.getCode(), error.getMessage());
        // retryCount is reset only by a successful load or by a network change, so the delay keeps
        // growing across failures in a row: the 1st failure waits 2 s, the 3rd 8 s, and the 6th
        // and later 64 s.
        retryCount++;
        // Exponential backoff, capped at 2^6 seconds.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryCount)));
        // The no-argument Handler posts to the Looper of the thread running this callback.
        retryHandler = new Handler();
        retryRunnable = new Runnable() {
          @Override
          public void run() {
            // Clears the pending-retry state around the reload, so isLoaded() then sees the
            // request as in flight through loading.
            retryRunnable = null;
            reloadAd();
            retryHandler = null;
          }
        };
        retryHandler.postDelayed(retryRunnable, delayMillis);
        loading = false;
        // Stamped on failure as well, so the timeout in isLoaded() counts from the last result,
        // not from the last request.
        lastLoadTime = System.currentTimeMillis();
        if (adListener != null) {
          adListener.onFailure(AppLovinRewardedAd.this);
        }
      }

      @Override
      public void onAdLoaded(MaxAd maxAd) {
        loading = false;
        lastLoadTime = System.currentTimeMillis();
        retryCount = 0;
        if (adListener != null) {
          adListener.onSuccess(AppLovinRewardedAd.this);
        }
        CULogUtil.LogRewardAdSuccess(getID(), level);
      }

      @Override
      public void onAdDisplayed(MaxAd ad) {
        if (adListener != null) {
          adListener.onShow(AppLovinRewardedAd.this, "max", getID());
        }
        CULogUtil.d(String.format("Interad %d show", AppLovinRewardedAd.this.hashCode()));
        CULogUtil.LogRewardAdImpressions(getID(), level, AdManager.interPlace);
        long showTime = System.currentTimeMillis();
        long delta = showTime - lastLoadTime;
        CULogUtil.LogFullScreenAdShowTimeElapse(getID(), level, null, delta);
      }

      @Override
      public void onAdDisplayFailed(MaxAd maxAd, MaxError error) {
        // Starts a new load straight away; the listener is told onDismiss rather than a failure.
        reloadAd();
        CULogUtil.LogRewardAdImpFailed(getID(), level, AdManager.interPlace);
        if (adListener != null) {
          adListener.onDismiss(AppLovinRewardedAd.this);
        }
      }

      @Override
      public void onAdHidden(MaxAd maxAd) {
        // Loads the next ad as soon as this one closes, so the unit is refilled for the next
        // show().
        reloadAd();
        if (adListener != null) {
          adListener.onDismiss(AppLovinRewardedAd.this);
        }
      }

      @Override
      public void onAdClicked(MaxAd ad) {
        if (adListener != null) {
          adListener.onClick(AppLovinRewardedAd.this);
        }
        CULogUtil.LogRewardAdClick(getID(), level, AdManager.interPlace);
      }

      @Override
      public void onUserRewarded(MaxAd ad, MaxReward reward) {
        if (adListener != null) {
          adListener.onFinishWithReward(AppLovinRewardedAd.this);
        }
      }

      @Override
      public void onRewardedVideoStarted(MaxAd ad) {

      }

      @Override
      public void onRewardedVideoCompleted(MaxAd ad) {

      }
    };
    rewardedAd.setListener(maxListener);
    rewardedAd.setRevenueListener(new MaxAdRevenueListener() {
      @Override
      public void onAdRevenuePaid(MaxAd ad) {
        if (AdManager.isAdjustEnabled()) {
          AdjustAdRevenue adRevenue = new AdjustAdRevenue("applovin_max_sdk");
          adRevenue.setRevenue(ad.getRevenue(), "USD");
          adRevenue.setAdRevenueNetwork(ad.getNetworkName());
          adRevenue.setAdRevenueUnit(ad.getAdUnitId());
          adRevenue.setAdRevenuePlacement(ad.getPlacement());
          Adjust.trackAdRevenue(adRevenue);
        }
        AdRevReporter reporter = AdManager.getFirebaseReporter();
        if (reporter != null) {
          reporter.onAdRevPaid("Max", ad.getNetworkName(), ad.getAdUnitId(),
              ad.getFormat().getLabel(), ad.getRevenue(), "USD");
        }
      }
    });
  }

  public void retryPendingLoad() {
    if (loadPending) {
      loadPending = false;
      // Marks the request as made, so a later load() call does not issue a second request.
      loadRequested = true;
      reloadAd();
    }
  }

  private void reloadAd() {
    loading = true;
    rewardedAd.loadAd();
    CULogUtil.LogRewardAdRequest(getID(), level);
    String log = String.format("reload reward ad, decs: %s", getDescription());
    CULogUtil.d(log);
  }

  @Override
  public String getDescription() {
    return "max";
  }

  @Override
  public String getID() {
    return adUnitId;
  }

  @Override
  public boolean isLoaded() {
    boolean ready = rewardedAd.isReady();
    if (!ready) {
      // While a request is in flight, a retry is queued or the SDK is not yet initialized, no new
      // load starts here.
      if (loading || retryHandler != null || loadPending) {
        if (lastLoadTime != 0) {
          long elapsedMs = System.currentTimeMillis() - lastLoadTime;
          CULogUtil.LogFullScreenAdLastTryTime(getID(), level, "isLoaded", elapsedMs);
          long seconds = elapsedMs / 1000;
          // Integer division truncates, so 120 999 ms counts as 120 s and does not trigger; 150
          // 000 ms gives 150 s, which cancels the queued retry and reloads now.
          if (seconds > 120) {
            if (retryHandler != null && retryRunnable != null) {
              retryHandler.removeCallbacks(retryRunnable);
              retryHandler = null;
              retryRunnable = null;
              reloadAd();
              CULogUtil.LogManuallyRetry(getID(), level, "LoadTimeout");
            }
          }
        }
      } else {
        // Nothing is pending and no ad is ready, for example after a show, so a load starts here.
        reloadAd();
        CULogUtil.LogManuallyRetry(getID(), level, "isLoaded");
      }
    }
    return ready;
  }

  @Override
  public void load(RewardedAdListener listener) {
    // The listener is replaced on every call, even when no new request is made.
    adListener = listener;
    if (!MaxMediationAdParser.ApplovinInited) {
      loadPending = true;
    } else {
      if (!loadRequested) {
        loadRequested = true;
        reloadAd();
      }
    }
  }

  @Override
  public void onNetworkBecomeAvailable() {
    boolean loaded = rewardedAd.isReady();
    if (!loaded) {
      // Acts only when a backoff retry is queued, and resets retryCount so that later failures
      // restart at a 2 s delay.
      if (retryHandler != null && retryRunnable != null) {
        retryHandler.removeCallbacks(retryRunnable);
        retryHandler = null;
        retryRunnable = null;
        retryCount = 0;
        reloadAd();
        CULogUtil.LogManuallyRetry(getID(), level, "NetworkChange");
      }
    }
  }

  @Override
  public boolean show() {
    boolean loaded = rewardedAd.isReady();
    if (loaded) {
      rewardedAd.showAd();
      return true;
    }
    return false;
  }
}
