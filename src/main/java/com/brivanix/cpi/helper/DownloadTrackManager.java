/*
 * unifiedTrackReport marks the download's key as under way in TRACKER_REPORT_STATUS at once. A
 * TaskHelper task then requests each tracking URL in turn and sets mTrackStatus on the row only if
 * every one answered 2xx. request is package-private so CPIReportHelper sends its reports the same
 * way.
 */
package com.brivanix.cpi.helper;

import android.content.Context;

import com.brivanix.common.task.Task;
import com.brivanix.common.task.TaskHelper;
import com.brivanix.cpi.CPIReportInfo;
import com.brivanix.cpi.db.CPIDatabase;
import com.brivanix.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests a download's tracking URLs, which the ad's tracking servers receive.
 */
public class DownloadTrackManager {

    private static final String TAG = "DownloadTrackManager";

    /**
     * Holds the tracker status of the download at -2 until the requests end, and marks the row
     * reported when every URL answers 2xx.
     */
    public static void unifiedTrackReport(final Context context, final String pkg, final String url,
                                          final String[] trackUrls, int reportType, final String id) {
        final String key = CPIReportInfo.reportKey(pkg, url);
        // Put before scheduling, so a check made right after this call already sees -2.
        CPIReportInfo.TRACKER_REPORT_STATUS.put(key, -2);
        TaskHelper.getInstance().run(new Task() {
            @Override
            public void execute() throws Exception {
                try {
                    boolean reported = true;
                    for (String trackUrl : trackUrls) {
                        // Trimmed so that URLs split from a list such as "a, b" still work. A
                        // thrown IOException ends the loop, and no row is changed.
                        int code = request(trackUrl.trim());
                        Logger.d(TAG, "track " + id + " " + trackUrl + " -> " + code);
                        // &= still sends every request after a failure: codes 200 then 500 leave
                        // reported false. An empty array leaves it true and marks the row.
                        reported &= code / 100 == 2;
                    }
                    CPIDatabase db = CPIDatabase.getInstance(context);
                    CPIReportInfo info = reported ? db.getCpiReportInfo(pkg, url) : null;
                    if (info != null) {
                        info.mTrackStatus = 1;
                        db.updateCpiReportInfo(info);
                    }
                } finally {
                    CPIReportInfo.TRACKER_REPORT_STATUS.remove(key);
                }
            }
        });
    }

    static int request(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 15 s each for connecting and for reading. getResponseCode sends the request, and the
        // body is never read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
