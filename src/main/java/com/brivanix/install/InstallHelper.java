/*
 * Opens the system installer for a downloaded APK by starting an ACTION_VIEW activity with the APK
 * MIME type on the file's Uri.
 */
package com.brivanix.install;

import android.content.Intent;
import android.net.Uri;

import com.brivanix.cpi.CPIItem;
import com.brivanix.util.ContextUtils;
import com.brivanix.util.Logger;

import java.io.File;

public class InstallHelper {

    private static final String TAG = "InstallHelper";

    public static void installApp(CPIItem item, String portal) {
        Logger.d(TAG, "installApp->pkg = " + item.mPkgName + ", portal = " + portal);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(item.mFilePath)), "application/vnd.android.package-archive");
        // Required because the activity is started from the application context rather than an
        // Activity. portal is only logged.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ContextUtils.getContext().startActivity(intent);
    }
}
