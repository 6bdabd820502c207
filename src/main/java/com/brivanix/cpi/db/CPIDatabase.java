/*
 * A singleton SQLiteOpenHelper over cpi.db with two tables, cpi_report and cpi_ad, neither with a
 * key. The report helpers load a row with getCpiReportInfo, change it, and write it back with
 * updateCpiReportInfo. The where and args helpers make both methods pick their column and value by
 * the same rule as reportKey, so a row saved with a url is found by url and a row saved without
 * one is found by package.
 */
package com.brivanix.cpi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.brivanix.cpi.CPIAdInfo;
import com.brivanix.cpi.CPIReportInfo;

/**
 * The CPI rows of the downloads and the ads they came from. A row is found by its download url,
 * or by its package where the url is empty.
 */
public class CPIDatabase extends SQLiteOpenHelper {

    private static final String TABLE_REPORT = "cpi_report";
    public static final String TABLE_AD = "cpi_ad";
    private static CPIDatabase sInstance;

    private CPIDatabase(Context context) {
        super(context, "cpi.db", null, 1);
    }

    /**
     * synchronized so two first callers cannot build two helpers. Keeping the application context
     * means no Activity is held.
     */
    public static synchronized CPIDatabase getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CPIDatabase(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here is what the fixed indices rely on: 0 to 11 in getCpiReportInfo and
        // 0 and 1 in getAdInfo, since both query with null columns.
        db.execSQL("CREATE TABLE " + TABLE_REPORT + " (pkg_name TEXT, name TEXT, version_name TEXT,"
                + " version_code INTEGER, download_url TEXT, portal TEXT, ad_id TEXT, status INTEGER,"
                + " file_size INTEGER, track_urls TEXT, track_status INTEGER, extra TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_AD + " (ad_id TEXT, pkg_name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public CPIReportInfo getCpiReportInfo(String pkg, String url) {
        try (Cursor c = getReadableDatabase().query(TABLE_REPORT, null, where(url), args(pkg, url), null, null,
                null, "1")) {
            if (!c.moveToFirst()) {
                // Null means no row exists; the report tasks then save nothing.
                return null;
            }
            CPIReportInfo info = new CPIReportInfo();
            info.mPkgName = c.getString(0);
            info.mName = c.getString(1);
            info.mVersionName = c.getString(2);
            info.mVersionCode = c.getInt(3);
            info.mDownloadUrl = c.getString(4);
            info.mPortalStr = c.getString(5);
            info.mAdId = c.getString(6);
            info.mStatus = c.getInt(7);
            info.mFileSize = c.getLong(8);
            info.mTrackUrls = c.getString(9);
            info.mTrackStatus = c.getInt(10);
            info.mExtra = c.getString(11);
            return info;
        }
    }

    /**
     * Writes every field of the row back, or inserts the row where it is not stored yet.
     */
    public void updateCpiReportInfo(CPIReportInfo info) {
        ContentValues values = new ContentValues();
        values.put("pkg_name", info.mPkgName);
        values.put("name", info.mName);
        values.put("version_name", info.mVersionName);
        values.put("version_code", info.mVersionCode);
        values.put("download_url", info.mDownloadUrl);
        values.put("portal", info.mPortalStr);
        values.put("ad_id", info.mAdId);
        values.put("status", info.mStatus);
        values.put("file_size", info.mFileSize);
        values.put("track_urls", info.mTrackUrls);
        values.put("track_status", info.mTrackStatus);
        values.put("extra", info.mExtra);
        SQLiteDatabase db = getWritableDatabase();
        // update changes every row matching the key and returns their count, so insert runs only
        // when that count is 0. The two steps are not one transaction.
        if (db.update(TABLE_REPORT, values, where(info.mDownloadUrl), args(info.mPkgName, info.mDownloadUrl)) == 0) {
            db.insert(TABLE_REPORT, null, values);
        }
    }

    public CPIAdInfo getAdInfoByIdAndPkg(String adId, String pkg) {
        return getAdInfo("ad_id = ? AND pkg_name = ?", adId, pkg);
    }

    public CPIAdInfo getAdInfoByPkg(String pkg) {
        return getAdInfo("pkg_name = ?", pkg);
    }

    private CPIAdInfo getAdInfo(String selection, String... selectionArgs) {
        try (Cursor c = getReadableDatabase().query(TABLE_AD, null, selection, selectionArgs, null, null, null, "1")) {
            if (!c.moveToFirst()) {
                return null;
            }
            CPIAdInfo info = new CPIAdInfo();
            info.mAdId = c.getString(0);
            info.mPkgName = c.getString(1);
            return info;
        }
    }

    private static String where(String url) {
        // Must use the same emptiness test as reportKey so the chosen column and the value in args
        // always agree.
        return TextUtils.isEmpty(url) ? "pkg_name = ?" : "download_url = ?";
    }

    private static String[] args(String pkg, String url) {
        return new String[]{CPIReportInfo.reportKey(pkg, url)};
    }
}
