package com.facebook.appevents.a;

import android.app.Activity;

/**
 * The application that opened a session's activity.
 */
class h {
    private final String sourcePackage;

    h(String sourcePackage) {
        this.sourcePackage = sourcePackage;
    }

    String a() {
        return sourcePackage;
    }

    static class a_2 {
        /**
         * Null when the activity was not started by a caller that it can name.
         */
        static h a(Activity activity) {
            String callingPackage = activity.getCallingPackage();
            return callingPackage == null ? null : new h(callingPackage);
        }
    }
}
