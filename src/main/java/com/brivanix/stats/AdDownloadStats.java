/*
 * Each event is one log line: an event name followed by space-separated key=value pairs.
 */
package com.brivanix.stats;

import com.brivanix.cpi.CPIAdInfo;
import com.brivanix.util.Logger;

/**
 * Download stats events. The module has no analytics service: this plain stand-in writes each
 * event to the log under the tag "Stats".
 */
public class AdDownloadStats {

    private static final String TAG = "Stats";

    public static void collectDownloadStart(String portal, String url, String pkg) {
        Logger.d(TAG, "download_start portal=" + portal + " url=" + url + " pkg=" + pkg);
    }

    public static void collectAdDownloadStart(String portal, String url, CPIAdInfo adInfo, String pkg) {
        Logger.d(TAG, "ad_download_start portal=" + portal + " url=" + url + ad(adInfo) + " pkg=" + pkg);
    }

    public static void collectDownloadResult(String portal, String url, boolean success, String pkg, String speed,
                                             String reason) {
        Logger.d(TAG, "download_result portal=" + portal + " url=" + url + " success=" + success + " pkg=" + pkg
                + " speed=" + speed + " reason=" + reason);
    }

    public static void collectAdDownloadResult(String portal, String url, boolean success, CPIAdInfo adInfo,
                                               String speed, String reason) {
        // The ad result line has no separate pkg field; the package appears only as ad_pkg.
        Logger.d(TAG, "ad_download_result portal=" + portal + " url=" + url + " success=" + success + ad(adInfo)
                + " speed=" + speed + " reason=" + reason);
    }

    public static void collectAdDownloadPause(String portal, String url, String pkg, String pauseType) {
        // The event name is download_pause, with no ad prefix.
        Logger.d(TAG, "download_pause portal=" + portal + " url=" + url + " pkg=" + pkg + " type=" + pauseType);
    }

    private static String ad(CPIAdInfo adInfo) {
        // Example: null gives " ad=none"; an ad with id ad7 gives " ad_id=ad7 ad_pkg=" followed by
        // its package.
        return adInfo == null ? " ad=none" : " ad_id=" + adInfo.mAdId + " ad_pkg=" + adInfo.mPkgName;
    }
}
