/*
 * One static slot that DownloadConfig, DownloadUtils and InstallHelper read through getContext.
 */
package com.brivanix.util;

import android.content.Context;

/**
 * Holds the application context, which the host app hands in once before any download starts.
 */
public class ContextUtils {

    private static Context sContext;

    public static void setContext(Context context) {
        // Storing the application context keeps no Activity alive. getContext returns null until
        // this has run.
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
