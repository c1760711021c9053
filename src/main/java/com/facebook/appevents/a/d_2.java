package com.facebook.appevents.a;

class d_2 {
    /**
     * Session timeout in seconds used until app settings are available.
     */
    static int a() {
        return 60;
    }
}
