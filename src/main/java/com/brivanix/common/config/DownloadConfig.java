/*
 * Every getter reads through getSettings, so ContextUtils must hold a context before any of them
 * runs; CPIConfig reads the same file.
 */
package com.brivanix.common.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivanix.util.ContextUtils;

/**
 * Download settings, read from the app's settings file "brivanix_config" with the caller's default.
 */
public class DownloadConfig {

    /**
     * Package-private so CPIConfig shares this file. A value stored under a different type makes
     * the typed getter throw ClassCastException.
     */
    static SharedPreferences getSettings() {
        return ContextUtils.getContext().getSharedPreferences("brivanix_config", Context.MODE_PRIVATE);
    }

    public static int getDownloadRetryCount(int def) {
        return getSettings().getInt("download_retry_count", def);
    }

    public static long getAdDownloadRetryGap(long def) {
        return getSettings().getLong("ad_download_retry_gap", def);
    }
}
