/*
 * Reads this app's installed version and compares dotted version strings numerically.
 */
package com.example.tangping.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

public class VersionCompare {

    /**
     * "versionName" and "versionCode" of this app; empty when the package can't be read.
     */
    public static Map<String, Object> getVersion(Context context) {
        Map<String, Object> map = new HashMap<>();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            map.put("versionName", info.versionName);
            map.put("versionCode", info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Compares dotted numbers part by part, a missing part counting as 0: "1.2" < "1.10",
     * "1.2" == "1.2.0". Returns -1, 0 or 1.
     */
    public static int compare(String version1, String version2) {
        // split drops trailing empty parts, so "1." counts as "1"; an empty string or a
        // non-numeric part makes parseInt throw NumberFormatException.
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            // Example: comparing "2.0.1" with "2", the parts 2/2 and 0/(missing) 0 match, then 1
            // against a missing 0 gives 1.
            int part1 = i < parts1.length ? Integer.parseInt(parts1[i].trim()) : 0;
            int part2 = i < parts2.length ? Integer.parseInt(parts2[i].trim()) : 0;
            if (part1 != part2) {
                // The first differing part decides; later parts are not read.
                return part1 < part2 ? -1 : 1;
            }
        }
        return 0;
    }
}
