/*
 * Reads the CPI report settings from the same settings file as DownloadConfig, each with a fixed
 * default that applies while its key is absent.
 */
package com.brivanix.common.config;

public class CPIConfig {

    /** Progress in percent above which the CPI reports may go out; 0 by default. */
    public static float getCpiUploadProgressMin() {
        return DownloadConfig.getSettings().getFloat("cpi_upload_progress_min", 0f);
    }

    /** Progress in percent up to which the CPI reports may go out; 100 by default. */
    public static float getCpiUploadProgressMax() {
        return DownloadConfig.getSettings().getFloat("cpi_upload_progress_max", 100f);
    }

    /** The CPI report server's URL; null, so that nothing is sent, until one is set. */
    public static String getCpiReportUrl() {
        // An empty string stops sending too, since CPIReportHelper.send tests the value with
        // TextUtils.isEmpty.
        return DownloadConfig.getSettings().getString("cpi_report_url", null);
    }
}
