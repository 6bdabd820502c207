/*
 * Builds each report as URL query parameters on the caller's thread, then sends it from a
 * TaskHelper task through send. send prefixes the configured server and makes the request with
 * DownloadTrackManager.request. reportDownloadS2S also loads, changes and saves the download's row
 * after a 2xx answer, relying on TaskHelper running one task at a time.
 */
package com.brivanix.cpi.helper;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.brivanix.common.config.CPIConfig;
import com.brivanix.common.task.Task;
import com.brivanix.common.task.TaskHelper;
import com.brivanix.cpi.CPIItem;
import com.brivanix.cpi.CPIReportInfo;
import com.brivanix.cpi.db.CPIDatabase;
import com.brivanix.util.Logger;

/**
 * Sends CPI reports to the CPI report server whose URL CPIConfig gives.
 */
public class CPIReportHelper {

    private static final String TAG = "CPIReportHelper";

    /**
     * On a 2xx answer the row's "s2s_track_status" extra is saved as 1; either way the download's
     * key then leaves -2 in CPI_212_REPORT_STATUS.
     */
    public static void reportDownloadS2S(final Context context, final String pkg, String versionName, int versionCode,
                                         String portal, final String url, String name, long fileSize,
                                         int reportType, int downloadType) {
        // Computed before scheduling, so the finally below removes the same key the caller may
        // have set to -2. This method never puts -2 itself.
        final String key = CPIReportInfo.reportKey(pkg, url);
        final Uri.Builder query = query("download_s2s", pkg, versionName, versionCode, portal, url)
                .appendQueryParameter("name", name)
                .appendQueryParameter("file_size", String.valueOf(fileSize))
                .appendQueryParameter("report_type", String.valueOf(reportType))
                .appendQueryParameter("download_type", String.valueOf(downloadType));
        TaskHelper.getInstance().run(new Task() {
            @Override
            public void execute() throws Exception {
                try {
                    CPIDatabase db = CPIDatabase.getInstance(context);
                    // send returns -1 when no server is set, and -1 / 100 is 0, so nothing is
                    // saved. 204 / 100 is 2 and saves; 302 / 100 is 3 and does not.
                    CPIReportInfo info = send(query) / 100 == 2 ? db.getCpiReportInfo(pkg, url) : null;
                    if (info != null) {
                        info.addExtra("s2s_track_status", "1");
                        db.updateCpiReportInfo(info);
                    }
                } finally {
                    // Runs even when send throws, so the key never stays at -2; the exception
                    // itself goes on to TaskHelper's log.
                    CPIReportInfo.CPI_212_REPORT_STATUS.remove(key);
                }
            }
        });
    }

    public static void reportDownloadSuccess(CPIItem item, String url, String portal, int reportType,
                                             int downloadType) {
        // The item's fields are read here, before the task runs, so later changes to the item do
        // not reach the report.
        final Uri.Builder query = query("download_success", item.mPkgName, item.mVersionName, item.mVersionCode,
                portal, url);
        TaskHelper.getInstance().run(new Task() {
            @Override
            public void execute() throws Exception {
                // The answer code is ignored and no row is touched.
                send(query);
            }
        });
    }

    private static Uri.Builder query(String event, String pkg, String versionName, int versionCode, String portal,
                                     String url) {
        // Parameters are encoded in the order appended, giving for example
        // "event=download_success&pkg=com.brivanix.demo&version_name=1.2&version_code=3&portal=...".
        return new Uri.Builder().appendQueryParameter("event", event)
                .appendQueryParameter("pkg", pkg)
                .appendQueryParameter("version_name", versionName)
                .appendQueryParameter("version_code", String.valueOf(versionCode))
                .appendQueryParameter("portal", portal)
                .appendQueryParameter("url", url);
    }

    private static int send(Uri.Builder query) throws Exception {
        String server = CPIConfig.getCpiReportUrl();
        if (TextUtils.isEmpty(server)) {
            Logger.w(TAG, "no CPI report url set");
            return -1;
        }
        String encodedQuery = query.build().getEncodedQuery();
        // An IOException from the request propagates to the calling task.
        int code = DownloadTrackManager.request(server + "?" + encodedQuery);
        Logger.d(TAG, "report " + encodedQuery + " -> " + code);
        return code;
    }
}
