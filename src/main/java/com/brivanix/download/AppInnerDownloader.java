/*
 * startDownload claims the url in a process-wide set, then a new thread fetches it into the app's
 * external Download folder. The thread calls onStartDownload once, onProgressDownload per chunk,
 * and finally either onDownLoadSuccess or onDownLoadError. The set entry is removed when the
 * thread ends, so isDownloading and DownloadUtils.getDownloadStatus see the url only while its
 * thread runs.
 */
package com.brivanix.download;

import android.content.Context;
import android.os.Environment;

import com.brivanix.download.helper.DownloadCallbackHelper;
import com.brivanix.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads an app over HTTP on a thread of its own and runs each step of the download through
 * DownloadCallbackHelper.
 */
public class AppInnerDownloader {

    private static final String TAG = "Download.AppInnerDownloader";
    private static final Set<String> sDownloading = ConcurrentHashMap.newKeySet();

    public static boolean isDownloading(String url) {
        return sDownloading.contains(url);
    }

    /**
     * @param fileName the name in the app's download folder, with its leading slash
     * @param fileSize the size to report where the answer gives none
     */
    public static void startDownload(final Context context, final String url, final String fileName, final String pkg,
                                     String portal, final long fileSize) {
        Logger.d(TAG, "startDownload->url = " + url + ", portal = " + portal);
        // add returns false when the url is already claimed, so a second start for the same url is
        // ignored, not queued.
        if (!sDownloading.add(url)) {
            return;
        }
        new Thread(() -> {
            // fileName is appended as it is, so "/success.apk" ends up as the Download folder path
            // followed by /success.apk.
            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + fileName);
            // Starts at the passed size so that an error before any response still reports it.
            long total = fileSize;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    int code = connection.getResponseCode();
                    if (code / 100 != 2) {
                        DownloadCallbackHelper.onDownLoadError(url, pkg, file.getPath(), total, "http " + code);
                        // This return still passes through both finally blocks, which drop the
                        // connection and free the url.
                        return;
                    }
                    // getContentLengthLong is -1 when the length is unknown, so -1 with a fileSize
                    // of 100 gives 100.
                    total = connection.getContentLengthLong() > 0 ? connection.getContentLengthLong() : fileSize;
                    DownloadCallbackHelper.onStartDownload(url, pkg, total);
                    file.getParentFile().mkdirs();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        long completed = 0;
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            completed += n;
                            // Called after every read of up to 8192 bytes. completed can exceed
                            // total when the passed size is too small.
                            DownloadCallbackHelper.onProgressDownload(url, pkg, total, completed);
                        }
                    }
                } finally {
                    connection.disconnect();
                }
                // Reached only after the streams are closed and the connection dropped, so the
                // whole file is on disk.
                DownloadCallbackHelper.onDownLoadSuccess(url, pkg, file.getPath());
            } catch (IOException e) {
                DownloadCallbackHelper.onDownLoadError(url, pkg, file.getPath(), total, "io " + e.getMessage());
            } finally {
                // Freed on every outcome, including a RuntimeException, so the same url can be
                // started again.
                sDownloading.remove(url);
            }
        }, "download").start();
    }
}
