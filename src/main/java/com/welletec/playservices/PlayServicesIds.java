/*
 * Holds int resource id constants in StringIds for Play Services messages, sign-in button text,
 * gamehelper errors and app_id. Each common_ entry carries the same value as the entry of the same
 * name in ResourceIds.PlayServicesStrings, so changing one and not the other leaves the two
 * classes disagreeing.
 */
package com.welletec.playservices;

public final class PlayServicesIds {

    /**
     * As static final ints these are copied into any class that reads them at compile time, so a
     * changed value only takes effect once those classes are recompiled.
     */
    public static final class StringIds {
        public static final int common_google_play_services_enable_button = 2131230756;
        public static final int common_google_play_services_enable_text = 2131230757;
        public static final int common_google_play_services_enable_title = 2131230758;
        public static final int common_google_play_services_install_button = 2131230759;
        public static final int common_google_play_services_install_text = 2131230760;
        public static final int common_google_play_services_install_title = 2131230761;
        public static final int common_google_play_services_notification_ticker = 2131230762;
        public static final int common_google_play_services_unknown_issue = 2131230763;
        public static final int common_google_play_services_unsupported_text = 2131230764;
        public static final int common_google_play_services_update_button = 2131230765;
        public static final int common_google_play_services_update_text = 2131230766;
        public static final int common_google_play_services_update_title = 2131230767;
        public static final int common_google_play_services_updating_text = 2131230768;
        public static final int common_google_play_services_wear_update_text = 2131230769;
        public static final int common_open_on_phone = 2131230770;
        public static final int common_signin_button_text = 2131230771;
        public static final int common_signin_button_text_long = 2131230772;
        /**
         * These gamehelper entries and app_id have no counterpart in ResourceIds.
         */
        public static final int gamehelper_app_misconfigured = 2131230781;
        public static final int gamehelper_license_failed = 2131230782;
        public static final int gamehelper_sign_in_failed = 2131230783;
        public static final int gamehelper_sign_in_other_error = 2131230784;
        public static final int gamehelper_unknown_error = 2131230785;
        public static final int app_id = 2131230788;



    }
}
