/*
 * Turns download lifecycle callbacks into stats events, database status updates and follow-up
 * reports for one download, found by package name and URL. Each on… callback runs its work inside
 * a TaskHelper task. The task loads the matching CPIReportInfo row, derives a portal string, sends
 * an AdDownloadStats event and writes a new status back to CPIDatabase. Portal "ad" selects the ad
 * variants, using a CPIAdInfo looked up by ad id or package. Start and progress may trigger
 * tracking and server-to-server reports through retryReportDownloadCpi. A failure schedules a
 * delayed restart through AppInnerDownloader, counted in a static per-URL list of retry records
 * that a later success clears.
 */
package com.brivanix.download.helper;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.brivanix.common.config.CPIConfig;
import com.brivanix.common.config.DownloadConfig;
import com.brivanix.common.fs.SFile;
import com.brivanix.common.task.Task;
import com.brivanix.common.task.TaskHelper;
import com.brivanix.cpi.CPIAdInfo;
import com.brivanix.cpi.CPIItem;
import com.brivanix.cpi.CPIReportInfo;
import com.brivanix.cpi.db.CPIDatabase;
import com.brivanix.cpi.helper.CPIReportHelper;
import com.brivanix.cpi.helper.DownloadTrackManager;
import com.brivanix.download.AppInnerDownloader;
import com.brivanix.install.InstallHelper;
import com.brivanix.stats.AdDownloadStats;
import com.brivanix.util.ContextUtils;
import com.brivanix.util.Logger;
import com.brivanix.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadCallbackHelper {

    private static final String TAG = "Download.DownloadCallbackHelper";
    /**
     * Holds at most one record per URL, because addRetryDownloadRecord increments an existing
     * record instead of adding a second one. The list lives for the whole process and is shared by
     * the error, success and retry tasks.
     */
    private static final List<RetryDownloadRecord> retryDownloadRecords = new ArrayList<>();
    /**
     * Read once at class load, with a default of 2. With 2, the first and second failures of a URL
     * restart the download. The third failure raises the count to 3, which exceeds 2, so the
     * record is dropped and no restart is made.
     */
    private static final int maxRetry = DownloadConfig.getDownloadRetryCount(2);
    /**
     * Read once at class load, with a default of 5000. It is passed to every retry Task together
     * with its name.
     */
    private static final long gapRetry = DownloadConfig.getAdDownloadRetryGap(5000L);

    /**
     * 下载开始时调用，统一跟踪上报
     */
    public static void onStartDownload(String downloadUrl, final String pkgName, final long total) {
        TaskHelper.getInstance().run(new Task() {
            @Override
            public void execute() {
                CPIReportInfo cpiReportInfo = CPIDatabase.getInstance(ContextUtils.getContext()).getCpiReportInfo(pkgName,
                        downloadUrl);
                String portalStr = "";
                if (cpiReportInfo != null) {
                    portalStr = cpiReportInfo.mPortalStr != null ? cpiReportInfo.mPortalStr : "unknow";
                } else {
                    portalStr = "unknow";
                }
                if ("ad".equals(portalStr)) {
                    CPIAdInfo adInfo;
                    // Prefers the exact ad matched by ad id and package. Without an ad id it falls
                    // back to any ad for the package, which may return null.
                    if (cpiReportInfo != null && !TextUtils.isEmpty(cpiReportInfo.mAdId)) {
                        adInfo = CPIDatabase.getInstance(ContextUtils.getContext()).getAdInfoByIdAndPkg(cpiReportInfo.mAdId, pkgName);
                    } else {
                        adInfo = CPIDatabase.getInstance(ContextUtils.getContext()).getAdInfoByPkg(pkgName);
                    }
                    if (cpiReportInfo != null && cpiReportInfo.mStatus == CPIReportInfo.CpiStatus.ADD_DOWNLOAD_LIST.toInt()) {
                        AdDownloadStats.collectAdDownloadStart(portalStr, downloadUrl, adInfo, pkgName);
                    }
                } else {
                    if (cpiReportInfo != null && cpiReportInfo.mStatus == CPIReportInfo.CpiStatus.ADD_DOWNLOAD_LIST.toInt()) {
                        AdDownloadStats.collectDownloadStart(portalStr, downloadUrl, pkgName);
                    }
                }
                if (cpiReportInfo != null) {
                    cpiReportInfo.mStatus = CPIReportInfo.CpiStatus.START_DOWNLOAD.toInt();
                    cpiReportInfo.mPortalStr = portalStr;
                    // The size stored here is the file size that retryReportDownloadCpi later
                    // passes to reportDownloadS2S.
                    cpiReportInfo.mFileSize = total;
                    CPIDatabase.getInstance(ContextUtils.getContext()).updateCpiReportInfo(cpiReportInfo);
                }
                //retry download report
                Pair<Boolean, Boolean> pair = NetworkUtils.checkConnected(ContextUtils.getContext());
                if (pair.first || pair.second) {
                    retryReportDownloadCpi(ContextUtils.getContext(), 0, downloadUrl, pkgName);
                }
            }
        });
    }

    /**
     * 下载进度变化时调用，统一跟踪上报
     */
    public static void onProgressDownload(final String url, final String pkgName, final long total, final long completed) {
        TaskHelper.getInstance().run(new Task() {

            @Override
            public void execute() throws Exception {
                Context context = ContextUtils.getContext();
                CPIReportInfo cpiReportInfo = CPIDatabase.getInstance(context).getCpiReportInfo(pkgName, url);
                // The status is written only when it changes to DOWNLOADING, so later progress
                // ticks cause no database write.
                if (cpiReportInfo != null && (cpiReportInfo.mStatus != CPIReportInfo.CpiStatus.DOWNLOADING.toInt())) {
                    cpiReportInfo.mStatus = CPIReportInfo.CpiStatus.DOWNLOADING.toInt();
                    CPIDatabase.getInstance(context).updateCpiReportInfo(cpiReportInfo);
                }

                // A total of zero or less gives 0 and avoids a division by zero. For example, 30
                // of 200 bytes gives 15.0.
                float downloadPercent = total <= 0 ? 0 : (100f * completed / total);
                float progressMin = CPIConfig.getCpiUploadProgressMin();
                float progressMax = CPIConfig.getCpiUploadProgressMax();
                // The window is open at the bottom and closed at the top. With a min of 10 and a
                // max of 20, a value of 15 or 20 reports and 10 does not. Every tick inside the
                // window calls the report again, and the status checks in retryReportDownloadCpi
                // limit the repeats.
                if (downloadPercent > progressMin && downloadPercent <= progressMax) {
                    retryReportDownloadCpi(context, 1, url, pkgName);
                }
            }
        });
    }

    /**
     * 下载失败和失败次数增长时调用，统一跟踪上报
     */
    public static void onDownLoadError(final String url, final String pkgName, final String filePath,
                                       final long total, final String reason) {
        TaskHelper.getInstance().run(new Task() {
            @Override
            public void execute() throws Exception {
                CPIReportInfo cpiReportInfo = CPIDatabase.getInstance(ContextUtils.getContext()).getCpiReportInfo(pkgName, url);
                String portalStr = "";
                if (cpiReportInfo != null) {
                    portalStr = cpiReportInfo.mPortalStr != null ? cpiReportInfo.mPortalStr : "unknow";
                } else {
                    portalStr = "unknow";
                }
                // A failure always reports an empty speed, while a success passes "0".
                String downloadSpeed = "";
                if ("ad".equals(portalStr)) {
                    CPIAdInfo adInfo = null;
                    if (cpiReportInfo != null && !TextUtils.isEmpty(cpiReportInfo.mAdId)) {
                        adInfo = CPIDatabase.getInstance(ContextUtils.getContext()).getAdInfoByIdAndPkg(cpiReportInfo.mAdId, pkgName);
                    } else {
                        adInfo = CPIDatabase.getInstance(ContextUtils.getContext()).getAdInfoByPkg(pkgName);
                    }
                    // An ad portal with no matching ad info falls back to the generic result
                    // event, which is keyed by package.
                    if (adInfo != null) {
                        AdDownloadStats
                            .collectAdDownloadResult(portalStr, url, false, adInfo, downloadSpeed, reason);

                    } else {
                        AdDownloadStats.collectDownloadResult(portalStr, url, false, pkgName, downloadSpeed, reason);
                    }
                } else {
                    AdDownloadStats.collectDownloadResult(portalStr, url, false, pkgName, downloadSpeed, reason);
                }

                // The row is marked failed before the retry is scheduled, so the retry task starts
                // from a failed row.
                if (cpiReportInfo != null) {
                    cpiReportInfo.mStatus = CPIReportInfo.CpiStatus.DOWNLOAD_FAILED.toInt();
                    CPIDatabase.getInstance(ContextUtils.getContext()).updateCpiReportInfo(cpiReportInfo);
                }

                // The file name keeps its leading slash, so "/sdcard/d/app.apk" gives "/app.apk".
                // filePath must contain a "/": when lastIndexOf returns -1, substring(-1) throws.
                retryDownload(url, pkgName, filePath.substring(filePath.lastIndexOf("/")), total, portalStr);
                Logger.d(TAG, "download failed");
            }
        });
    }

    /**
     * 下载成功时调用，统一跟踪上报
     */
    public static void onDownLoadSuccess(String downloadUrl, final String pkgName, final String filePath) {
        TaskHelper.getInstance().run(new Task() {
            @Override
            public void execute() {
                CPIReportInfo cpiReportInfo = CPIDatabase.getInstance(ContextUtils.getContext()).getCpiReportInfo(pkgName, downloadUrl);
                String portalStr = "";
                if (cpiReportInfo != null) {
                    portalStr = cpiReportInfo.mPortalStr != null ? cpiReportInfo.mPortalStr : "unknow";
                } else {
                    portalStr = "unknow";
                }

                String failReason = "";
                Logger.d(TAG, "download success");
                // A success for a URL that still has a retry record is reported as "retry
                // success". The record is removed, so a later failure of the same URL starts
                // counting from 1 again.
                if (indexOfRetryRecord(downloadUrl) != -1) {
                    failReason = "retry success";
                    removeRetryDownloadRecord(downloadUrl);
                }

                if ("ad".equals(portalStr)) {

                    CPIAdInfo adInfo;
                    if (cpiReportInfo != null && !TextUtils.isEmpty(cpiReportInfo.mAdId)) {
                        adInfo = CPIDatabase.getInstance(ContextUtils.getContext()).getAdInfoByIdAndPkg(cpiReportInfo.mAdId, pkgName);
                    } else {
                        adInfo = CPIDatabase.getInstance(ContextUtils.getContext()).getAdInfoByPkg(pkgName);
                    }
                    if (adInfo != null) {
                        AdDownloadStats.collectAdDownloadResult(portalStr, downloadUrl, true, adInfo, "0", failReason);
                    } else {
                        AdDownloadStats.collectDownloadResult(portalStr, downloadUrl, true, pkgName, "0", failReason);
                    }
                } else {
                    AdDownloadStats.collectDownloadResult(portalStr, downloadUrl, true, pkgName, "0", failReason);
                }

                // The status is saved before the install attempt, so an exception in the block
                // below leaves the row marked as a success.
                if (cpiReportInfo != null) {
                    cpiReportInfo.mStatus = CPIReportInfo.CpiStatus.DOWNLOAD_SUCCESS.toInt();
                    CPIDatabase.getInstance(ContextUtils.getContext()).updateCpiReportInfo(cpiReportInfo);
                }

                // Exceptions from building the item, reporting or installing are caught and logged
                // here, so they do not leave the task.
                try {
                    Logger.d(TAG, "download file path: " + filePath);
                    CPIItem appItem = DownloadUtils.createAppItemByPath(SFile.create(filePath));
                    if (appItem != null) {
                        // The portal and URL are attached to the item before the success report
                        // and install calls receive it.
                        appItem.putExtra("portal", portalStr);
                        appItem.putExtra("url", downloadUrl);
                        CPIReportHelper.reportDownloadSuccess(appItem, downloadUrl, portalStr, 1, 3);
                        InstallHelper.installApp(appItem, portalStr);
                    } else {
                        Logger.w(TAG, "return installApp for appItem = null ");
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "onDownloadResult: ", e);
                }
            }
        });
    }

    /**
     * 下载暂停时调用，统一跟踪上报
     */
    public static void onPauseDownload(final String url, final String pkgName) {
        TaskHelper.getInstance().run(new Task() {
            @Override
            public void execute() throws Exception {
                CPIReportInfo cpiReportInfo = CPIDatabase.getInstance(ContextUtils.getContext()).getCpiReportInfo(pkgName, url);
                String portalStr = "";
                if (cpiReportInfo != null) {
                    // A repeated pause for the same row returns at once, with no event and no
                    // database write.
                    if (cpiReportInfo.mStatus == CPIReportInfo.CpiStatus.PAUSE_DOWNLOAD.toInt()) {
                        // 防止重复上报
                        return;
                    }
                    portalStr = cpiReportInfo.mPortalStr != null ? cpiReportInfo.mPortalStr : "unknow";
                    cpiReportInfo.mStatus = CPIReportInfo.CpiStatus.PAUSE_DOWNLOAD.toInt();
                } else {
                    portalStr = "unknow";
                }
                // Every pause is reported as a user pause, whatever the cause.
                String pauseType = "user_pause";
                AdDownloadStats.collectAdDownloadPause(portalStr, url, pkgName, pauseType);
                // The database write comes after the event, so the PAUSE_DOWNLOAD status set above
                // is kept only for a row that exists.
                if (cpiReportInfo != null) {
                    CPIDatabase.getInstance(ContextUtils.getContext()).updateCpiReportInfo(cpiReportInfo);
                }
            }
        });
    }

    /**
     * Returns the position of the first record whose URL is equal, or -1 for an empty URL, an
     * empty list or no match. indexOf compares the record with itself by equals, and
     * RetryDownloadRecord does not override equals.
     */
    private static int indexOfRetryRecord(String downUrl) {
        if (!TextUtils.isEmpty(downUrl) && retryDownloadRecords.size() > 0) {
            for (RetryDownloadRecord r : retryDownloadRecords) {
                if (downUrl.equals(r.downUrl)) {
                    return retryDownloadRecords.indexOf(r);
                }
            }
        }
        return -1;
    }

    /**
     * Removes only the first matching record and returns straight away. This way the for-each
     * iterator is never advanced after the list has changed, which would throw
     * ConcurrentModificationException.
     */
    public static void removeRetryDownloadRecord(String downUrl) {
        if (TextUtils.isEmpty(downUrl)) {
            return;
        }

        Logger.d(TAG, "removeRetryDownloadRecord->url = " + downUrl);
        for (RetryDownloadRecord r : retryDownloadRecords) {
            if (downUrl.equals(r.downUrl)) {
                retryDownloadRecords.remove(r);
                return;
            }
        }
    }

    private static void retryReportDownloadCpi(Context context, int status, String downloadUrl, String pkgName) {
        Logger.d(TAG, "onStart->status:" + status + "->downloadUrl:" + downloadUrl);
        if (status != 1 && status != 2) return;
        Logger.d(TAG, "retryReportDownloadCpi->downloadUrl:" + downloadUrl);
        // At least one key is needed. When the URL is empty, the in-memory status maps are keyed
        // by package instead.
        if (TextUtils.isEmpty(downloadUrl) && TextUtils.isEmpty(pkgName)) return;
        CPIReportInfo cpiReportInfo = CPIDatabase.getInstance(context).getCpiReportInfo(
                pkgName, downloadUrl);
        if (cpiReportInfo != null) {
            String portalStr = cpiReportInfo.mPortalStr != null ? cpiReportInfo.mPortalStr : "unknow";

            Logger.d(TAG, "retryReportDownloadCpi->cpiReportInfo:" + cpiReportInfo.mTrackStatus + "----extra:" + cpiReportInfo.mExtra);
            if (!TextUtils.isEmpty(cpiReportInfo.mTrackUrls)) {
                // Tracking is fired only while the row's track status is 0 and the in-memory
                // tracker status for this key is not -2. The comma-separated track URLs are sent
                // with the ad id when the portal is "ad" and the row has one, and with the package
                // otherwise.
                if (cpiReportInfo.mTrackStatus == 0) {// 未上报
                    int trackStatus = TextUtils.isEmpty(downloadUrl) ? CPIReportInfo.getTrackerCpiReportStatus(pkgName) : CPIReportInfo.getTrackerCpiReportStatus(downloadUrl);
                    if (trackStatus != -2) {
                    String[] trackUrlArr = cpiReportInfo.mTrackUrls.split(",");
                    if ("ad".equals(portalStr)) {
                        DownloadTrackManager.unifiedTrackReport(context, pkgName, downloadUrl, trackUrlArr, 0,
                                TextUtils.isEmpty(cpiReportInfo.mAdId) ? pkgName : cpiReportInfo.mAdId);
                    } else {
                        DownloadTrackManager.unifiedTrackReport(context, pkgName, downloadUrl, trackUrlArr, 0, pkgName);
                    }
                    }
                }
            }

            // isReporting is set when the in-memory S2S status is -2, which is the value this
            // method stores after sending.
            int reportStatus = TextUtils.isEmpty(downloadUrl) ? CPIReportInfo.get212CpiReportStatus(pkgName) : CPIReportInfo.get212CpiReportStatus(downloadUrl);
            boolean isReporting = reportStatus == -2;
            Logger.d(TAG, "-----reportStatus:" + reportStatus);
            // The S2S report is sent when the track status is 3, when the stored extra is 0, or
            // when the extra is -1 and this process has not yet marked the key -2. A missing extra
            // reads as -3 and never matches. After sending, the key is set to -2 and the extra to
            // "-1". Later ticks in the same process therefore skip the report, while after a
            // restart the map is empty and the report is sent again.
            if (cpiReportInfo.mTrackStatus == 3 || cpiReportInfo.getIntExtra("s2s_track_status", -3) == 0
                    || (cpiReportInfo.getIntExtra("s2s_track_status", -3) == -1 && !isReporting)) {
                CPIReportHelper.reportDownloadS2S(context, cpiReportInfo.mPkgName,
                        cpiReportInfo.mVersionName,
                        cpiReportInfo.mVersionCode,
                        portalStr, cpiReportInfo.mDownloadUrl, cpiReportInfo.mName, cpiReportInfo.mFileSize,
                        1,
                        cpiReportInfo.getIntExtra("download_type", 1));
                if (TextUtils.isEmpty(downloadUrl)) {
                    CPIReportInfo.CPI_212_REPORT_STATUS.put(pkgName, -2);
                } else {
                    CPIReportInfo.CPI_212_REPORT_STATUS.put(downloadUrl, -2);
                }
                cpiReportInfo.addExtra("s2s_track_status", "-1");
                CPIDatabase.getInstance(context).updateCpiReportInfo(cpiReportInfo);
            }
        }
    }

    private static void retryDownload(final String downloadUrl, String pkg, final String fileName, final long fileSize, String portal) {
        Logger.d(TAG, "retryDownload->url = " + downloadUrl);
        // Without a network, the record is cleared and no retry is scheduled, so the next failure
        // counts from 1.
        if (!NetworkUtils.isNetworkAvailable(ContextUtils.getContext())) {
            removeRetryDownloadRecord(downloadUrl);
            return;
        }

        TaskHelper.getInstance().run(new Task("retry_download", gapRetry) {
            @Override
            public void execute() {
                // Counts this attempt before the limit check. The first failure creates a record
                // with a count of 1.
                RetryDownloadRecord r = addRetryDownloadRecord(downloadUrl, fileSize);
                Logger.d(TAG, "retryDownload= " + (r == null ? "null" : r.toString()));
                if (r == null || r.numberOfRetry > maxRetry) {
                    removeRetryDownloadRecord(downloadUrl);
                    return;
                }
                // The restart goes ahead only when getDownloadStatus returns 0. Any other value
                // clears the record and skips the download.
                if (DownloadUtils.getDownloadStatus(downloadUrl) != 0) {
                    removeRetryDownloadRecord(downloadUrl);
                    return;
                }
                AppInnerDownloader.startDownload(ContextUtils.getContext(), downloadUrl, fileName, pkg, portal, fileSize);
            }
        });
    }

    /**
     * Returns the existing record for the URL after incrementing its count, or a new record with a
     * count of 1 added to the list. An empty URL returns null, and the caller treats null as a
     * reason to stop.
     */
    private static RetryDownloadRecord addRetryDownloadRecord(String downUrl, long size) {
        if (TextUtils.isEmpty(downUrl)) {
            return null;
        }
        for (RetryDownloadRecord r : retryDownloadRecords) {
            if (downUrl.equals(r.downUrl)) {
                r.numberOfRetry++;
                return r;
            }
        }
        RetryDownloadRecord record = new RetryDownloadRecord(downUrl, size);
        retryDownloadRecords.add(record);
        return record;
    }

    /**
     * Tracks how many times one URL has been retried. In the code above, size is read only by
     * toString for logging.
     */
    private static class RetryDownloadRecord {
        public String downUrl;
        public int numberOfRetry;
        public long size;

        public RetryDownloadRecord(String downUrl, long size) {
            this.downUrl = downUrl;
            this.numberOfRetry = 1;
            this.size = size;
        }

        @Override
        public String toString() {
            return "RetryDownloadRecord{" +
                    "downUrl='" + downUrl + '\'' +
                    ", size=" + size +
                    ", numberOfRetry=" + numberOfRetry +
                    '}';
        }
    }
}
