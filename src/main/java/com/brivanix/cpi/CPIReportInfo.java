/*
 * Carries one cpi_report row between CPIDatabase and the report helpers. The extra column is kept
 * as JSON object text, which getIntExtra and addExtra parse again on every call. The two static
 * maps track reports in flight for this process only, keyed by reportKey, which is the same key
 * CPIDatabase uses to find the row.
 */
package com.brivanix.cpi;

import android.text.TextUtils;

import com.brivanix.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One download's CPI row, as CPIDatabase stores it.
 */
public class CPIReportInfo {

    private static final String TAG = "CPIReportInfo";
    /** The S2S report's state in this process, by download url (or package where the url is empty); -2 while it is under way. */
    public static final Map<String, Integer> CPI_212_REPORT_STATUS = new ConcurrentHashMap<>();
    /** The tracking report's state, keyed and valued as CPI_212_REPORT_STATUS. */
    public static final Map<String, Integer> TRACKER_REPORT_STATUS = new ConcurrentHashMap<>();

    public String mPkgName;
    public String mName;
    public String mVersionName;
    public int mVersionCode;
    public String mDownloadUrl;
    public String mPortalStr;
    public String mAdId;
    /**
     * Holds a CpiStatus value in the form toInt gives.
     */
    public int mStatus;
    public long mFileSize;
    public String mTrackUrls;
    /** 0 while the tracking URLs are not reported yet, 1 once they are. */
    public int mTrackStatus;
    public String mExtra;

    /**
     * The ints 0 to 5 are what the status column stores, so renumbering would change the meaning
     * of saved rows.
     */
    public enum CpiStatus {
        ADD_DOWNLOAD_LIST(0), START_DOWNLOAD(1), DOWNLOADING(2), PAUSE_DOWNLOAD(3), DOWNLOAD_FAILED(4),
        DOWNLOAD_SUCCESS(5);

        private final int mValue;

        CpiStatus(int value) {
            mValue = value;
        }

        public int toInt() {
            return mValue;
        }
    }

    /** The key of a download in the status maps and the database: its url, or its package where the url is empty. */
    public static String reportKey(String pkg, String url) {
        return TextUtils.isEmpty(url) ? pkg : url;
    }

    public static int get212CpiReportStatus(String key) {
        // An absent key reads as 0, so a finished report and one never started look the same.
        return CPI_212_REPORT_STATUS.getOrDefault(key, 0);
    }

    public static int getTrackerCpiReportStatus(String key) {
        return TRACKER_REPORT_STATUS.getOrDefault(key, 0);
    }

    public int getIntExtra(String key, int def) {
        try {
            // JSONObject.getInt also parses numeric strings, so the "1" that addExtra stores reads
            // back as 1. A missing key or unparsable mExtra throws and yields def.
            return getExtras().getInt(key);
        } catch (JSONException e) {
            return def;
        }
    }

    public void addExtra(String key, String value) {
        try {
            // put returns the same object, so the whole extra text is rewritten with the new key
            // included. If mExtra cannot be parsed, it stays unchanged.
            mExtra = getExtras().put(key, value).toString();
        } catch (JSONException e) {
            Logger.e(TAG, "addExtra: " + key, e);
        }
    }

    private JSONObject getExtras() throws JSONException {
        return TextUtils.isEmpty(mExtra) ? new JSONObject() : new JSONObject(mExtra);
    }
}
