package com.facebook.appevents.internal;

import android.app.Activity;

/**
 * The application that opened a session's activity.
 */
class SourceApplicationInfo {
    /**
     * Only the package name is kept. This is also what is stored to disk and read back.
     */
    private final String sourcePackage;

    SourceApplicationInfo(String sourcePackage) {
        this.sourcePackage = sourcePackage;
    }

    String getCallingApplicationPackage() {
        return sourcePackage;
    }

    static class Factory {
        /**
         * Null when the activity was not started by a caller that it can name.
         */
        static SourceApplicationInfo create(Activity activity) {
            // Activity.getCallingPackage() is non-null only for an activity started for a result.
            String callingPackage = activity.getCallingPackage();
            return callingPackage == null ? null : new SourceApplicationInfo(callingPackage);
        }
    }
}
