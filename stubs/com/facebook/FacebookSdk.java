// Stand-in for the analytics SDK's entry: holds the application id and context that the host gives it.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile Context applicationContext;
    private static volatile String applicationId;

    public static void initialize(Context context, String appId) {
        applicationContext = context.getApplicationContext();
        applicationId = appId;
    }

    public static Context getApplicationContext() { return applicationContext; }

    public static String getApplicationId() { return applicationId; }
}
