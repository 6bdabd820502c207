/*
 * Robolectric tests that run real downloads through AppInnerDownloader using the helpers of
 * TestSupport. They then check the CPI row, the Stats log lines, the requests made and the install
 * intent.
 */
package com.brivanix.download.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.brivanix.cpi.CPIReportInfo.CpiStatus;
import com.brivanix.download.AppInnerDownloader;

import org.junit.Test;

public class AppInnerDownloaderTest extends TestSupport {

    private static final String HELPER_TAG = "Download.DownloadCallbackHelper";

    private String download(String path, String pkg) {
        String url = url(path);
        // The row is stored first so that the callbacks find it. The path doubles as the file
        // name, and 100 is the fallback size.
        storeRow(url, pkg);
        AppInnerDownloader.startDownload(app, url, path, pkg, "store", 100);
        return url;
    }

    @Test
    public void successSavesRowReportsAndInstalls() throws Exception {
        String url = download("/success.apk", "com.brivanix.demo");
        Intent[] install = new Intent[1];
        await(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        drain();

        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // This is the path startDownload builds: the app's Download folder plus "/success.apk".
        assertEquals(app.getExternalFilesDir("Download") + "/success.apk", install[0].getData().getPath());
        assertEquals(CpiStatus.DOWNLOAD_SUCCESS.toInt(), row(url).mStatus);
        assertEquals(1, logged("Stats", "download_result", "success.apk", "success=true"));
        // Version 1.2 and code 3 are never passed to startDownload, so they must come from the
        // downloaded file.
        assertEquals(1, count("event=download_success&pkg=com.brivanix.demo&version_name=1.2&version_code=3"));
    }

    @Test
    public void failureIsRetriedTwiceAfterTheGapThenStops() throws Exception {
        String url = download("/fail.apk", "com.fail");
        await(() -> logged(HELPER_TAG, "retryDownload=", url, "numberOfRetry=3") == 1);

        // Three requests are the first try plus two retries. Each failure logs reason "http 404",
        // the form AppInnerDownloader gives for a non-2xx answer.
        assertEquals(3, count("/fail.apk"));
        assertEquals(CpiStatus.DOWNLOAD_FAILED.toInt(), row(url).mStatus);
        assertEquals(3, logged("Stats", "download_result", url, "success=false", "reason=http 404"));
    }

    @Test
    public void retrySucceedsOnlyWithANetwork() throws Exception {
        String flaky = download("/flaky.apk", "com.flaky");
        await(() -> logged("Stats", flaky, "success=true", "reason=retry success") == 1);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, isNetworkAvailable returns false.
        shadowOf(cm).setActiveNetworkInfo(null);
        String offline = download("/offline-fail.apk", "com.offline");
        await(() -> logged("Stats", offline, "success=false") == 1);
        // The wait leaves time for a retry to happen; a count of one request means none did.
        Thread.sleep(6000);
        assertEquals(1, count("/offline-fail.apk"));
    }

    @Test
    public void fileThatIsNoApkIsNotInstalled() throws Exception {
        String url = download("/plain.txt", "com.plain");
        await(() -> row(url).mStatus == CpiStatus.DOWNLOAD_SUCCESS.toInt());
        drain();

        // The .txt file downloads, but createAppItemByPath finds no package in it, so no activity
        // starts.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
