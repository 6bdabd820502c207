/*
 * Calls DownloadCallbackHelper's callbacks directly on stored rows, calls drain, and then checks
 * row fields, Stats log lines and the requests sent. It also covers CPIDatabase's row lookup,
 * CPIReportInfo's int extras and TaskHelper's failure log.
 */
package com.brivanix.download.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import com.brivanix.common.task.Task;
import com.brivanix.common.task.TaskHelper;
import com.brivanix.cpi.CPIReportInfo;
import com.brivanix.cpi.CPIReportInfo.CpiStatus;
import com.brivanix.cpi.db.CPIDatabase;

import org.junit.Test;

import java.io.IOException;

public class DownloadCallbackHelperTest extends TestSupport {

    @Test
    public void startSavesStatusAndSizeWithStartStats() throws Exception {
        storeRow("http://t/start", "com.start");
        CPIReportInfo ad = storeRow("http://t/start-ad", "com.start.ad");
        ad.mPortalStr = "ad";
        save(ad);
        ContentValues adInfo = new ContentValues();
        adInfo.put("ad_id", "ad7");
        adInfo.put("pkg_name", "com.start.ad");
        // TABLE_AD is public so that the test can add the ad7 row linking com.start.ad to an ad.
        CPIDatabase.getInstance(app).getWritableDatabase().insert(CPIDatabase.TABLE_AD, null, adInfo);
        CPIReportInfo noPortal = storeRow("http://t/start-null", "com.start.null");
        noPortal.mPortalStr = null;
        save(noPortal);
        CPIReportInfo paused = storeRow("http://t/start-paused", "com.start.paused");
        paused.mStatus = CpiStatus.PAUSE_DOWNLOAD.toInt();
        save(paused);

        for (String name : new String[]{"start", "start-ad", "start-null", "start-paused"}) {
            // Package names follow from the names ("start-ad" gives com.start.ad), so each call
            // matches its own row.
            DownloadCallbackHelper.onStartDownload("http://t/" + name, "com." + name.replace('-', '.'), 200);
        }
        drain();

        CPIReportInfo row = row("http://t/start");
        assertEquals(CpiStatus.START_DOWNLOAD.toInt(), row.mStatus);
        // Status 1 is START_DOWNLOAD, and 200 is the size passed to the callback.
        assertEquals(200, row.mFileSize);
        // The trailing space matches only the plain url, because Stats writes " pkg=" right after
        // it.
        assertEquals(1, logged("Stats", "download_start", "url=http://t/start "));
        // ad_id=ad7 is the form AdDownloadStats.ad gives for the cpi_ad row added above.
        assertEquals(1, logged("Stats", "ad_download_start", "start-ad", "ad_id=ad7"));
        // A null portal must be saved as "unknow".
        assertEquals("unknow", row("http://t/start-null").mPortalStr);
        // The paused row must produce no Stats line at all.
        assertEquals(0, logged("Stats", "start-paused"));
    }

    @Test
    public void pauseSavesStatusAndSendsStatsOnce() throws Exception {
        storeRow("http://t/pause", "com.pause");

        DownloadCallbackHelper.onPauseDownload("http://t/pause", "com.pause");
        // The second pause must add no Stats line.
        DownloadCallbackHelper.onPauseDownload("http://t/pause", "com.pause");
        DownloadCallbackHelper.onPauseDownload("http://t/pause-no-row", "com.pause.none");
        drain();

        assertEquals(CpiStatus.PAUSE_DOWNLOAD.toInt(), row("http://t/pause").mStatus);
        assertEquals(1, logged("Stats", "download_pause", "url=http://t/pause "));
        // A url with no row still logs, with portal "unknow".
        assertEquals(1, logged("Stats", "download_pause", "portal=unknow", "pause-no-row"));
    }

    @Test
    public void progressInTheWindowReportsTrackersAndS2S() throws Exception {
        String url = url("/progress.apk");
        CPIReportInfo info = storeRow(url, "com.progress");
        // Two tracking URLs joined by a comma, with an s2s extra of 0 that the S2S task turns into
        // 1 after a 2xx answer.
        info.mTrackUrls = url("/track?n=1") + "," + url("/track?n=2");
        info.addExtra("s2s_track_status", "0");
        save(info);

        // 50 of 200 bytes is 25 percent, inside the default 0 to 100 window from CPIConfig.
        DownloadCallbackHelper.onProgressDownload(url, "com.progress", 200, 50);
        drain();

        CPIReportInfo row = row(url);
        assertEquals(CpiStatus.DOWNLOADING.toInt(), row.mStatus);
        // Expects one request per tracking URL, one S2S report, and both results saved back on the
        // row.
        assertEquals(2, count("/track?n="));
        assertEquals(1, count("event=download_s2s"));
        assertEquals(1, row.mTrackStatus);
        assertEquals(1, row.getIntExtra("s2s_track_status", 0));

        row.mTrackUrls = url("/track-outside");
        row.mTrackStatus = 0;
        save(row);
        // With a total of 0, the request count must stay at 3: the two tracker requests plus the
        // one S2S report from above.
        DownloadCallbackHelper.onProgressDownload(url, "com.progress", 0, 50);
        drain();
        assertEquals(3, requests.size());
    }

    @Test
    public void s2sReportFollowsTrackStatusExtraAndTrackerKey() throws Exception {
        CPIReportInfo three = storeRow(url("/three.apk"), "com.three");
        // A track status of 3 and no s2s extra; one request naming three.apk is expected.
        three.mTrackStatus = 3;
        save(three);
        storeRow(url("/no-extra.apk"), "com.no-extra");
        CPIReportInfo held = storeRow(url("/held.apk"), "com.held");
        held.mTrackUrls = url("/track-held");
        held.addExtra("s2s_track_status", "0");
        save(held);
        // The tracker key is the download url, as reportKey gives for a non-empty url. -2 marks
        // that report as under way, so no /track-held request may go out, while the S2S report
        // still does.
        CPIReportInfo.TRACKER_REPORT_STATUS.put(held.mDownloadUrl, -2);

        for (String name : new String[]{"three", "no-extra", "held"}) {
            DownloadCallbackHelper.onProgressDownload(url("/" + name + ".apk"), "com." + name, 200, 50);
        }
        drain();

        assertEquals(1, count("three.apk"));
        assertEquals(0, count("no-extra.apk"));
        assertEquals(1, count("held.apk"));
        assertEquals(0, count("/track-held"));
    }

    @Test
    public void rowsAreFoundByUrlOrByPackageAndExtrasReadAsInts() {
        CPIDatabase db = CPIDatabase.getInstance(app);
        storeRow("http://t/rules", "com.rules");
        storeRow("", "com.rules.no.url");
        // The url is given, so the lookup uses download_url alone and the package com.other does
        // not matter.
        assertEquals("com.rules", db.getCpiReportInfo("com.other", "http://t/rules").mPkgName);
        // An empty url switches the lookup to pkg_name.
        assertEquals("com.rules.no.url", db.getCpiReportInfo("com.rules.no.url", "").mPkgName);
        assertNull(db.getCpiReportInfo("com.rules.none", ""));

        CPIReportInfo info = new CPIReportInfo();
        info.mExtra = "{\"download_type\":4}";
        // Stored as the string "-1"; getIntExtra still reads -1 because JSONObject.getInt parses
        // numeric strings.
        info.addExtra("s2s_track_status", "-1");
        // A missing key throws inside getIntExtra, which then returns the default.
        assertEquals(-3, info.getIntExtra("missing", -3));
        assertEquals(-1, info.getIntExtra("s2s_track_status", -3));
        // The number set before addExtra survives the rewrite of mExtra.
        assertEquals(4, info.getIntExtra("download_type", 1));
    }

    @Test
    public void tasksGoOnAfterOneThrows() throws Exception {
        TaskHelper.getInstance().run(new Task() {
            @Override
            public void execute() throws Exception {
                throw new IOException("broken task");
            }
        });
        drain();
        // The task has the default name, so the logged line reads "task task failed".
        assertEquals(1, logged("TaskHelper", "failed"));
    }
}
