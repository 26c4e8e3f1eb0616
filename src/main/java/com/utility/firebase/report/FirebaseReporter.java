/*
 * Reports paid ad impressions to Firebase Analytics and keeps two running revenue totals in the
 * "fa_logs" SharedPreferences. Each onAdRevPaid call logs the impression and adds the revenue to a
 * per-UTC-day total that is zeroed when the date changes. It then fires an event for each Remote
 * Config threshold that the day total crosses. The revenue also goes into a small buffer, which is
 * sent as a Total_Ads_Revenue_001 event once it reaches 0.01. The threshold fields are loaded from
 * Remote Config defaults in the constructor and loaded again when the fetch completes, and in
 * debug mode events only go to the local log.
 */
package com.utility.firebase.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.utility.CULogUtil;
import com.utility.ConfigUtility;
import com.utility.ad.AdManager;
import com.utility.ad.common.AdRevReporter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FirebaseReporter implements AdRevReporter {

    FirebaseAnalytics analytics;
    FirebaseRemoteConfig remoteConfig;
    private SharedPreferences prefs;
    /**
     * Read by logTopPercentEvents, where false turns off every threshold event; loadThresholds
     * writes it along with the five thresholds.
     */
    private boolean logTopEvent;
    /**
     * Compared against the day total in this order, top_50 through top_10, so that the array index
     * in logTopPercentEvents picks the matching event name.
     */
    private double top50Threshold;
    private double top40Threshold;
    private double top30Threshold;
    private double top20Threshold;
    private double top10Threshold;

    public FirebaseReporter() {
        prefs = AdManager.getContext()
                .getSharedPreferences("fa_logs", Context.MODE_PRIVATE);
        analytics = FirebaseAnalytics.getInstance(AdManager.getContext());
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Within 3600 seconds of an earlier fetch, Remote Config returns its cached values instead
        // of contacting the server.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Loads the defaults, or values activated earlier, right away so the thresholds are usable
        // before the asynchronous fetch finishes.
        loadThresholds();

        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(
                            Task<Boolean> task) {
                        // On success the newly activated values are copied into the fields, and
                        // updated is false when nothing changed; on failure the earlier values
                        // stay in effect.
                        if (task.isSuccessful())
                        {
                            boolean updated = task.getResult();
                            CULogUtil.d("Config params updated: " + updated);
                            loadThresholds();
                        }
                        else
                        {
                            CULogUtil.d("Config params fetch failed");
                        }
                    }
                });
    }

    /**
     * Copies the six Remote Config values into fields so that the per-impression path reads plain
     * fields instead of querying Remote Config.
     */
    private void loadThresholds() {
        logTopEvent = remoteConfig.getBoolean("log_top_event");
        top50Threshold = remoteConfig.getDouble("top_50_threshold");
        top40Threshold = remoteConfig.getDouble("top_40_threshold");
        top30Threshold = remoteConfig.getDouble("top_30_threshold");
        top20Threshold = remoteConfig.getDouble("top_20_threshold");
        top10Threshold = remoteConfig.getDouble("top_10_threshold");
    }

    /**
     * Sends the buffer that onAdRevPaid flushes, as a USD value; the float is widened to double
     * for the bundle.
     */
    private void logTotalRevenue(float revenue) {
        Bundle params = new Bundle();
        params.putDouble(FirebaseAnalytics.Param.VALUE, revenue);
        params.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
        if (ConfigUtility.getInstance().isDebug()) {
            CULogUtil.d(String.format(Locale.US, "Firebase Log: Total_Ads_Revenue_001 %.4f", revenue));
        } else {
            analytics.logEvent("Total_Ads_Revenue_001", params);
        }
    }

    /**
     * Fires an event for every threshold t with lastRevenue < t <= currentRevenue, so one large
     * impression can fire several events. For example, with thresholds 0.5, 0.8, 1.0, 1.5 and 2.0,
     * a last total of 0.7 and a current total of 1.2 fire Top40 and Top30. While the thresholds
     * stay unchanged, the day total only grows until its reset, so each threshold fires at most
     * once per UTC day.
     */
    private void logTopPercentEvents(float lastRevenue, float currentRevenue) {
        if (!logTopEvent) {
            return;
        }
        double[] thresholds = new double[] {top50Threshold, top40Threshold, top30Threshold, top20Threshold, top10Threshold};
        for (int i = 0; i < thresholds.length; i++) {
            double threshold = thresholds[i];
            if (lastRevenue < threshold && currentRevenue >= threshold) {
                Bundle params = new Bundle();
                params.putDouble(FirebaseAnalytics.Param.VALUE, threshold);
                params.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
                // Index 4, top_10_threshold, has no case and keeps this default name.
                String eventName = "AdLTV_OneDay_Top10Percent";
                switch (i) {
                    case 0:
                        eventName = "AdLTV_OneDay_Top50Percent";
                        break;
                    case 1:
                        eventName = "AdLTV_OneDay_Top40Percent";
                        break;
                    case 2:
                        eventName = "AdLTV_OneDay_Top30Percent";
                        break;
                    case 3:
                        eventName = "AdLTV_OneDay_Top20Percent";
                        break;
                }
                if (ConfigUtility.getInstance().isDebug()) {
                    CULogUtil.d(String.format(Locale.US, "Firebase Log: %s", eventName));
                } else {
                    analytics.logEvent(eventName, params);
                }
            }
        }
    }

    /**
     * Compares the stored date with today's date in UTC, and the empty default makes the first
     * call ever reset. On a new day it stores the date, zeroes the day total and commits at once,
     * so the getFloat that follows in onAdRevPaid reads 0.
     */
    private void resetDailyRevenueIfExpired(SharedPreferences.Editor prefsEditor) {
        String currentDate = prefs.getString("TaichitCPAOnedayAdRevenueDate", "");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String nowDate = sdf.format(new Date());
        if (!nowDate.equals(currentDate)) {
            CULogUtil.d("CPAOnedayAdRevenue expired and reset");
            prefsEditor.putString("TaichitCPAOnedayAdRevenueDate", nowDate);
            prefsEditor.putFloat("TaichitCPAOnedayAdRevenueCache", 0);
            prefsEditor.commit();
        }
    }

    @Override
    public void onAdRevPaid(String platform, String adSource, String adUnitName, String adFormat, double revenue, String currency) {
        // Zero or negative revenue is rejected before anything is logged or stored, which keeps
        // the day total from ever decreasing.
        if (revenue <= 0) {
            CULogUtil.d("error occur on Rev Report: " + platform);
            return;
        }

        //report impression_revenue, impression
        Bundle params = new Bundle();
        params.putDouble(FirebaseAnalytics.Param.VALUE, revenue);
        params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
        params.putString(FirebaseAnalytics.Param.AD_SOURCE, adSource);
        params.putString(FirebaseAnalytics.Param.AD_FORMAT, adFormat);
        params.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, adUnitName);
        params.putString("ad_platform", platform);

        if (ConfigUtility.getInstance().isDebug()) {
            CULogUtil.d(String.format(Locale.US, "Firebase Log Impression: %s %s %s %s%.4f",
                    platform, adSource, adFormat, currency, revenue));
        } else {
            // The same bundle is sent under two event names.
            analytics.logEvent("ad_impression_revenue", params);
            analytics.logEvent("ad_impression", params);
        }

        //report Ads_Revenue_CPA_Oneday
        SharedPreferences.Editor prefsEditor = prefs.edit();

        // Must run before the day total is read; otherwise the previous day's total would be
        // carried into today.
        resetDailyRevenueIfExpired(prefsEditor);

        float current = prefs.getFloat("TaichitCPAOnedayAdRevenueCache", 0);
        // Stored as a float, so the day total has float precision.
        float appendResult = (float) (current + revenue);
        prefsEditor.putFloat("TaichitCPAOnedayAdRevenueCache", appendResult);
        prefsEditor.commit();
        // Passes the totals from before and after this impression so that only thresholds crossed
        // by this impression fire.
        logTopPercentEvents(current, appendResult);


        // Holds revenue not yet reported. For example, 0.004 is kept, a second 0.004 makes 0.008
        // and is kept, and a third makes 0.012, which is logged before the buffer is set back to
        // 0.
        float revenueAppend = (float)(prefs.getFloat("TaichiTroasCache", 0)+revenue);
        if (revenueAppend >= 0.01) {
            logTotalRevenue(revenueAppend);
            prefsEditor.putFloat("TaichiTroasCache", 0);
        } else {
            prefsEditor.putFloat("TaichiTroasCache", revenueAppend);

        }
        // Commits the buffer change made through the same editor used for the day total.
        prefsEditor.commit();
    }
}
