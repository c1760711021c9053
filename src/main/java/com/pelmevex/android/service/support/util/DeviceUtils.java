/*
 * Static Android helpers: checking whether external storage is mounted, copying string values
 * between a Bundle and a map, and formatting the current time.
 */
package com.pelmevex.android.service.support.util;

import android.os.Bundle;
import android.os.Environment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DeviceUtils {
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static HashMap<String, String> bundleToMap(Bundle data) {
        HashMap<String, String> result = new HashMap<String, String>();
        if (data != null) {
            for (String key : data.keySet()) {
                // Bundle.getString returns null for values that are not Strings, so those keys map
                // to null rather than being skipped.
                String val = data.getString(key);
                result.put(key, val);
            }
        }
        return result;
    }

    /**
     * Writes into the caller's Bundle, which must be non-null, and returns it. A null map leaves
     * the Bundle unchanged.
     */
    public static Bundle mapToBundle(Map<String, String> data, Bundle result) {
        if (data != null) {
            for (String key : data.keySet()) {
                String val = data.get(key);
                result.putString(key, val);
            }
        }
        return result;
    }

    public static String getCurrentDate() {
        // The no-argument SimpleDateFormat uses the default locale's pattern, so the output format
        // varies by device locale.
        SimpleDateFormat s = new SimpleDateFormat();
        return s.format(new Date());
    }
}
