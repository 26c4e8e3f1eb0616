/*
 * Loads a banner ad for one unit and reports a single result once every piece of its content is
 * ready. The request method builds the request parameters and starts a loader. Its listener
 * filters the returned campaigns, arms a 60-second timer and queues image downloads. It then
 * either downloads the banner URL, writes the HTML to a local file, or marks both content flags
 * done. The content callback a(unitId, mediaType, url, success) gathers the results, and
 * notifyIfComplete fires only when a content flag is set and no image is pending. Under the object
 * lock, h stops a failure from ending a finished load, and callbackSent stops a second success
 * report.
 */
package com.mbridge.msdk.mbbanner.common.c;

import android.content.Context;
import android.text.TextUtils;

import com.mbridge.msdk.foundation.entity.CampaignEx;
import com.mbridge.msdk.foundation.entity.CampaignUnit;
import com.mbridge.msdk.foundation.same.a_2;
import com.mbridge.msdk.foundation.same.b.e;
import com.mbridge.msdk.foundation.tools.SameMD5;
import com.mbridge.msdk.foundation.tools.aa;
import com.mbridge.msdk.foundation.tools.ae;
import com.mbridge.msdk.foundation.tools.af;
import com.mbridge.msdk.mbbanner.common.b.d;
import com.mbridge.msdk.mbbanner.common.b.f;
import com.mbridge.msdk.videocommon.download.g;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

public class b {
    private static final String TAG = b.class.getSimpleName();
    /**
     * Application context kept from the constructor; the loader, the image loader and
     * extractCampaigns all use it.
     */
    Context b_3;
    /**
     * Null until the request method stores it, so the content callback must not be reached before
     * a request starts. Each end of a load, whether success, failure or error, calls its
     * a(unitId).
     */
    private d listener;
    /**
     * Stored count read by getCampaignCount when the request starts, sent with the request, and
     * then added to the number of shown campaigns.
     */
    private int campaignCount;
    /**
     * Becomes true when the load ends by either success or failure. A failed result that arrives
     * after this is dropped.
     */
    volatile boolean h = false;
    /**
     * A java.util.Timer rejects new tasks once cancelled, so each instance serves one load.
     */
    private Timer timer = new Timer();
    /**
     * Image URLs whose downloads have not yet reported. A URL shared by two campaigns is added
     * twice, and each result removes one copy.
     */
    private volatile List<String> pendingImages = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Set by a successful mediaType 3 result, or when the first campaign has neither banner URL
     * nor HTML. Either this flag or htmlLoaded lets completion go ahead.
     */
    private volatile boolean bannerLoaded = false;
    private volatile boolean htmlLoaded = false;
    private volatile boolean callbackSent = false;
    private com.mbridge.msdk.mbbanner.common.a.c unitConfig;
    private com.mbridge.msdk.mbbanner.common.b.b adListener;
    private com.mbridge.msdk.mbbanner.common.util.a reporter;

    public b(Context context, com.mbridge.msdk.mbbanner.common.a.c config,
            com.mbridge.msdk.mbbanner.common.b.b listener, com.mbridge.msdk.mbbanner.common.util.a reporter) {
        this.b_3 = context.getApplicationContext();
        this.unitConfig = config;
        this.adListener = listener;
        this.reporter = reporter;
    }

    /**
     * Returns without effect until three things hold: no success has been sent, the banner or HTML
     * flag is set, and the image list is empty. For example, with HTML written and one image still
     * queued it returns, and that image's result calls here again. On success it cancels the
     * timeout task and calls the reporter before the listener.
     */
    private synchronized void notifyIfComplete(String unitId) {
        if (callbackSent || (!bannerLoaded && !htmlLoaded)) {
            return;
        }
        if (!pendingImages.isEmpty()) {
            return;
        }

        // Setting h here makes any later failed result return early in the content callback.
        h = true;
        callbackSent = true;
        timer.cancel();
        reporter.a(adListener, unitId);
        listener.a(unitId);
    }

    /**
     * A failed result of any type ends the load, at most once, through the h check under the lock.
     * A successful result changes state by type. Type 1 removes that image URL from the pending
     * list, type 2 marks the HTML ready, and type 3 marks the banner ready; other types are
     * ignored.
     */
    public final void a(String unitId, int mediaType, String url, boolean success) {
        if (!success) {
            synchronized (this) {
                if (h) {
                    return;
                }
                h = true;
            }
            this.timer.cancel();
            this.reporter.b(adListener, unitId);
            listener.a(unitId);
            return;
        }
        if (mediaType == 1) {
            synchronized (this) {
                // Removal and the size check share the lock with notifyIfComplete, so only a
                // result that empties the list goes on to try completion.
                pendingImages.remove(url);
                if (pendingImages.size() == 0) {
                    notifyIfComplete(unitId);
                }
            }
        } else if (mediaType == 2) {
            htmlLoaded = true;
            notifyIfComplete(unitId);
        } else if (mediaType == 3) {
            bannerLoaded = true;
            notifyIfComplete(unitId);
        }
    }

    /**
     * Stores the end listener, reads the stored campaign count, and builds the request parameters.
     * It adds "j" only when aa.g(unitId) is non-empty. It passes a non-empty params.c() to the
     * load listener and passes whether that value was present to the reporter. Any exception
     * during setup ends the load through the reporter, the timer and the listener.
     */
    public final void a(String adType, final String unitId, com.mbridge.msdk.mbbanner.common.a.b params, d listener) {
        try {
            this.listener = listener;
            com.mbridge.msdk.mbbanner.common.f.a loadListener = new com.mbridge.msdk.mbbanner.common.f.a() {
                @Override
                public final void a(CampaignUnit campaignUnit) {
                    try {
                        b.this.reporter.a(b.this.adListener, campaignUnit, unitId);
                        if (campaignUnit == null) {
                            b.this.reporter.a(b.this.adListener, "campaignUnit is NULL!", unitId);
                            b.this.timer.cancel();
                            b.this.listener.a(unitId);
                            return;
                        }

                        // get show campaign list
                        final List<CampaignEx> showCampaigns = extractCampaigns(unitId, campaignUnit);
                        new Thread(new b$3(b.this, campaignUnit)).start();
                        if (showCampaigns == null || showCampaigns.size() == 0) {
                            b.this.reporter.a(b.this.adListener, "Need show campaign list is NULL!", unitId);
                            b.this.timer.cancel();
                            b.this.listener.a(unitId);
                            return;
                        }

                        // The timeout is scheduled only after a non-empty campaign list is known,
                        // at 60000 ms.
                        b$1 timeoutTask = new b$1(b.this, unitId);
                        final int timeout = 60000;
                        b.this.timer.schedule(timeoutTask, timeout);
                        String sessionId = campaignUnit.getSessionId();
                        b.this.unitConfig.a(sessionId);
                        // New count = stored count + shown campaigns, reset to 0 when it exceeds
                        // unitConfig.c(). For example, stored 4, 3 shown and a limit of 6 give 7 >
                        // 6, so 0 is stored. The store is skipped unless ae.b(unitId) is true.
                        int count = b.this.campaignCount;
                        try {
                            if (showCampaigns != null && showCampaigns.size() > 0) {
                                count = b.this.campaignCount + showCampaigns.size();
                            }
                            if (count > b.this.unitConfig.c()) {
                                count = 0;
                            }
                            if (ae.b(unitId)) {
                                b.this.unitConfig.a(count);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Only the first campaign decides the content path; the other campaigns
                        // copy its banner URL or HTML path.
                        CampaignEx campaign = showCampaigns.get(0);
                        // Images are pending before any content result can complete the batch.
                        b.this.preloadImages(unitId, showCampaigns);
                        // A campaign may carry HTML or an image and no banner URL.
                        String adUrl = campaign.getBannerUrl() == null ? "" : campaign.getBannerUrl().trim();
                        if (!TextUtils.isEmpty(adUrl)) {
                            g.a().a(adUrl, new com.mbridge.msdk.mbbanner.common.b.e(b.this, unitId));
                            if (showCampaigns != null && showCampaigns.size() > 0) {
                                for (int i = 0; i < showCampaigns.size(); i++) {
                                    // Each campaign gets the first campaign's banner URL as
                                    // stored, untrimmed, and has its template mark set to true.
                                    showCampaigns.get(i).setBannerUrl(showCampaigns.get(0).getBannerUrl());
                                    showCampaigns.get(i).setHasMBTplMark(true);
                                }

                            }
                        } else {
                            String adHtml = campaign.getBannerHtml() == null ? "" : campaign.getBannerHtml().trim();
                            if (!TextUtils.isEmpty(adHtml)) {
                                // Writes the trimmed HTML and gets back its absolute path.
                                String localPath = b.this.saveHtmlToFile(unitId, adHtml);
                                if (showCampaigns != null && showCampaigns.size() > 0) {
                                    for (int i = 0; i < showCampaigns.size(); i++) {
                                        showCampaigns.get(i).setBannerHtml(localPath);
                                        // The mark is true only when the literal tag appears in
                                        // the trimmed HTML.
                                        showCampaigns.get(i).setHasMBTplMark(adHtml.contains("<MBTPLMARK>"));
                                    }

                                }
                                // Reported once the campaigns hold the local path.
                                File file = new File(localPath);
                                // A missing or unreadable file becomes a failed result, which ends
                                // the load through the failure branch.
                                b.this.a(unitId, 2, adHtml, file.exists() && file.isFile() && file.canRead());
                            } else {
                                // With neither a banner URL nor HTML, completion rests on the
                                // pending images alone. If none are pending, it completes at once.
                                b.this.htmlLoaded = true;
                                b.this.bannerLoaded = true;
                                b.this.notifyIfComplete(unitId);
                            }
                        }

                    } catch (Exception e) {
                        b.this.reporter.a(b.this.adListener, e.getMessage(),
                                unitId);
                        b.this.timer.cancel();
                        b.this.listener.a(unitId);
                    }
                }

                @Override
                public final void a(int code, String s) {
                    b.this.reporter.a(b.this.adListener, s, unitId);
                    b.this.timer.cancel();
                    b.this.listener.a(unitId);
                }
            };
            loadListener.d_3 = unitId;
            loadListener.e_3 = adType;
            loadListener.f_3 = 296;

            com.mbridge.msdk.mbbanner.common.e.a loader = new com.mbridge.msdk.mbbanner.common.e.a(b_3);

            // Read before the parameters are built, so the request carries the same value that the
            // received-unit callback later adds to.
            this.campaignCount = getCampaignCount(unitId);
            com.mbridge.msdk.foundation.same.net.g.d urlParams = com.mbridge.msdk.mbbanner.common.a.d.a(
                    false,
                    b_3,
                    unitId,
                    unitConfig.a(),
                    campaignCount, params);
            String userId = aa.g(unitId);
            if (!TextUtils.isEmpty(userId)) {
                urlParams.a("j", userId);
            }

            boolean useHeaderBidding = false;
            String adSource = params.c();
            if (!TextUtils.isEmpty(adSource)) {
                loadListener.a(adSource);
                useHeaderBidding = true;
            }
            reporter.a(useHeaderBidding);
            loader.a(1, urlParams, loadListener, adSource);
        } catch (Exception e) {
            e.printStackTrace();
            reporter.a(adListener, e.getMessage(), unitId);
            timer.cancel();
            listener.a(unitId);
        }
    }

    /**
     * Keeps campaigns that are non-null, whose offer type is not 99, and that carry a banner URL,
     * HTML or an image URL. Such a campaign is shown when getWtick() is 1 or aa.c(...) is false,
     * or else when aa.b(campaign) is true. Otherwise it goes to aa.a with the unit id and is left
     * out. A null unit gives an empty list, and an exception returns whatever was kept so far.
     */
    private List<CampaignEx> extractCampaigns(String unitId, CampaignUnit campaignUnit) {
        List<CampaignEx> showCampaigns = new ArrayList<>();
        if (campaignUnit != null) {
            try {
                if (campaignUnit.getAds() != null && campaignUnit.getAds().size() > 0) {
                    ArrayList<CampaignEx> campaigns = campaignUnit.getAds();
                    for (int i = 0; i < campaigns.size(); i++) {
                        CampaignEx campaign = campaigns.get(i);
                        if (campaign != null
                                && campaign.getOfferType() != 99
                                && (!TextUtils.isEmpty(campaign.getBannerUrl())
                                || !TextUtils.isEmpty(campaign.getBannerHtml())
                                || !TextUtils.isEmpty(campaign.getImageUrl())
                        )) {
                            if (aa.b(campaign)) {
                                // The rtins type is 1 when aa.c(...) is true for the package, else
                                // 2, and it is set before the show check uses aa.c again.
                                int rtinsType = aa.c(b_3, campaign.getPackageName()) ? 1 : 2;
                                campaign.setRtinsType(rtinsType);
                            }

                            if (campaign.getWtick() == 1 || !aa.c(b_3, campaign.getPackageName())) {
                                showCampaigns.add(campaign);
                            } else if (aa.b(campaign)) {
                                showCampaigns.add(campaign);
                            } else {
                                aa.a(unitId, campaign, a_2.v);
                            }
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return showCampaigns;
    }

    /**
     * Campaigns without an image URL add nothing. When no campaign has one, completion depends
     * only on the banner and HTML flags.
     */
    private void preloadImages(String unitId, List<CampaignEx> showCampaigns) {
        if (showCampaigns != null && showCampaigns.size() > 0) {
            for (CampaignEx campaign : showCampaigns) {
                if (!TextUtils.isEmpty(campaign.getImageUrl())) {
                    pendingImages.add(campaign.getImageUrl());
                    f imageLoaderListener = new f(this, unitId);
                    com.mbridge.msdk.foundation.same.c.b.a(this.b_3).a(campaign.getImageUrl(), imageLoaderListener);
                }
            }
        }
    }

    /**
     * Writes the HTML to a file named by the MD5 of the processed content, falling back to the
     * current time. Returns "" when the write fails.
     */
    private String saveHtmlToFile(String unitId, String html) {
        String localPath = "";
        if (!TextUtils.isEmpty(html)) {
            FileOutputStream os = null;
            try {
                String parentFilePath = e.b(com.mbridge.msdk.foundation.same.b.c.MBRIDGE_700_HTML);
                // When the MD5 step yields an empty name, the current time in milliseconds names
                // the file.
                String fileNameMD5 = SameMD5.getMD5(af.a(html));
                if (TextUtils.isEmpty(fileNameMD5)) {
                    fileNameMD5 = String.valueOf(System.currentTimeMillis());
                }
                String fileName = fileNameMD5 + ".html";
                File file = new File(parentFilePath, fileName);
                os = new FileOutputStream(file);
                // getBytes() encodes with the platform default charset.
                byte[] bytes = html.getBytes();
                os.write(bytes);
                os.flush();
                localPath = file.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing happens in finally, so the stream is released even after a failed write.
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return localPath;
    }


    /**
     * Returns the stored count only while it does not exceed unitConfig.c(). For example, stored 8
     * with a limit of 6 gives 0, and any exception also gives 0.
     */
    private int getCampaignCount(String unitId) {
        int count = 0;
        try {
            int storedCount = this.unitConfig.b();
            if (storedCount <= this.unitConfig.c()) {
                count = storedCount;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }
}
