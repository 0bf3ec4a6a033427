// Stand-in for the billing SDK's AppInfoUtil: reads the app's manifest meta-data and installed apk size.
package net.melsafen.jhub.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;

public class AppInfoUtil {

    public static Integer getMetaDataInt(Context context, String name) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData == null || !metaData.containsKey(name)) {
                return null;
            }
            return metaData.getInt(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static long getApplicationSize(Context context) {
        String sourceDir = context.getApplicationInfo().sourceDir;
        return sourceDir == null ? 0 : new File(sourceDir).length();
    }
}
