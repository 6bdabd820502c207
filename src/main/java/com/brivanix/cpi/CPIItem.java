/*
 * An app read from an APK file by DownloadUtils and handed to the report and install helpers,
 * which read its public fields directly.
 */
package com.brivanix.cpi;

import java.util.HashMap;
import java.util.Map;

public class CPIItem {

    public String mPkgName;
    public String mVersionName;
    public int mVersionCode;
    public String mFilePath;
    private final Map<String, String> mExtras = new HashMap<>();

    public void putExtra(String key, String value) {
        mExtras.put(key, value);
    }
}
