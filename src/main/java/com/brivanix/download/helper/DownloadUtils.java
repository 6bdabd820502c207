/*
 * Answers two questions about downloads: whether a url is downloading right now, and which app an
 * APK file holds, as read by PackageManager.
 */
package com.brivanix.download.helper;

import android.content.pm.PackageInfo;

import com.brivanix.common.fs.SFile;
import com.brivanix.cpi.CPIItem;
import com.brivanix.download.AppInnerDownloader;
import com.brivanix.util.ContextUtils;

public class DownloadUtils {

    public static int getDownloadStatus(String url) {
        // 1 only while the url's download thread runs in this process; after a process restart the
        // answer is always 0.
        return AppInnerDownloader.isDownloading(url) ? 1 : 0;
    }

    /**
     * @return the app of the APK at that path, or null where the file is missing or is no APK
     */
    public static CPIItem createAppItemByPath(SFile file) {
        PackageInfo info = file.exists()
                ? ContextUtils.getContext().getPackageManager().getPackageArchiveInfo(file.getPath(), 0) : null;
        if (info == null) {
            return null;
        }
        CPIItem item = new CPIItem();
        item.mPkgName = info.packageName;
        item.mVersionName = info.versionName;
        item.mVersionCode = info.versionCode;
        item.mFilePath = file.getPath();
        return item;
    }
}
