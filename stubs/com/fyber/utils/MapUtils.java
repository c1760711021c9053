// Stand-in for the ad SDK's map check.
package com.fyber.utils;

import java.util.Map;

public class MapUtils {
    public static boolean notNullNorEmpty(Map<?, ?> map) { return map != null && !map.isEmpty(); }
}
