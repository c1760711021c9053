// Stand-in for the analytics SDK's settings fetcher: no server; it answers with the settings set for an app id, else null.
package com.facebook.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FetchedAppSettingsManager {
    private static final Map<String, FetchedAppSettings> settings = Collections.synchronizedMap(new HashMap<>());

    public static void setAppSettings(String applicationId, FetchedAppSettings appSettings) {
        settings.put(applicationId, appSettings);
    }

    public static FetchedAppSettings getAppSettingsWithoutQuery(String applicationId) { return settings.get(applicationId); }

    /**
     * forceRequery is ignored here, whereas the SDK would fetch again.
     */
    public static FetchedAppSettings queryAppSettings(String applicationId, boolean forceRequery) { return settings.get(applicationId); }
}
