package com.facebook.appevents.internal;

class Constants {
    /**
     * Session timeout in seconds used until app settings are available.
     */
    static int getDefaultAppEventsSessionTimeoutInSeconds() {
        // With this default the resume check compares the gap against 60 × 1000 = 60,000 ms.
        return 60;
    }
}
