/*
 * Reads integer settings from the app's own manifest meta-data. It falls back to the default when
 * there is no meta-data, the key is absent, or the package is not found.
 */
package cn.uc.gamesdk.sa.c;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads the SDK's settings from the app's manifest meta-data.
 */
public class ConfigReader {
    public static int get(String key, int defaultValue) {
        try {
            // Needs SdkContext.appContext to be set before the first call.
            ApplicationInfo info = SdkContext.appContext.getPackageManager()
                    .getApplicationInfo(SdkContext.appContext.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? defaultValue : info.metaData.getInt(key, defaultValue);
        } catch (PackageManager.NameNotFoundException e) {
            return defaultValue;
        }
    }
}
