/*
 * Groups int resource id constants by kind: drawables, Play Services strings, sign-in text
 * entries, styleable attribute tables and shaders. The styleable group pairs each int[] of
 * attribute ids with index constants into that array, while the other groups are plain ids. Like
 * PlayServicesIds, these are compile-time constants, so classes that use them must be recompiled
 * after a value changes.
 */
package com.welletec.resources;

public final class ResourceIds {

    /**
     * Drawable ids for sign-in buttons and icons in dark, light, focused, normal and disabled
     * variants.
     */
    public static final class DrawableIds {
        public static final int common_full_open_on_phone = 2130837606;
        public static final int common_google_signin_btn_icon_dark = 2130837607;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837608;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837609;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2130837610;
        public static final int common_google_signin_btn_icon_disabled = 2130837611;
        public static final int common_google_signin_btn_icon_light = 2130837612;
        public static final int common_google_signin_btn_icon_light_focused = 2130837613;
        public static final int common_google_signin_btn_icon_light_normal = 2130837614;
        public static final int common_google_signin_btn_icon_light_normal_background = 2130837615;
        public static final int common_google_signin_btn_text_dark = 2130837616;
        public static final int common_google_signin_btn_text_dark_focused = 2130837617;
        public static final int common_google_signin_btn_text_dark_normal = 2130837618;
        public static final int common_google_signin_btn_text_dark_normal_background = 2130837619;
        public static final int common_google_signin_btn_text_disabled = 2130837620;
        public static final int common_google_signin_btn_text_light = 2130837621;
        public static final int common_google_signin_btn_text_light_focused = 2130837622;
        public static final int common_google_signin_btn_text_light_normal = 2130837623;
        public static final int common_google_signin_btn_text_light_normal_background = 2130837624;
        public static final int googleg_disabled_color_18 = 2130837625;
        public static final int googleg_standard_color_18 = 2130837626;
    }

    /**
     * The common_ entries have the same values as PlayServicesIds.StringIds for the same names.
     */
    public static final class PlayServicesStrings {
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
         * s1 to s6 appear only here, with no counterpart in PlayServicesIds.
         */
        public static final int s1 = 2131230774;
        public static final int s2 = 2131230775;
        public static final int s3 = 2131230776;
        public static final int s4 = 2131230777;
        public static final int s5 = 2131230778;
        public static final int s6 = 2131230779;
    }

    /**
     * Ids for sign-in button text in dark and light schemes, with default, disabled, focused and
     * pressed variants, plus a tint entry.
     */
    public static final class SignInTextIds {
        public static final int common_google_signin_btn_text_dark = 2131558502;
        public static final int common_google_signin_btn_text_dark_default = 2131558441;
        public static final int common_google_signin_btn_text_dark_disabled = 2131558442;
        public static final int common_google_signin_btn_text_dark_focused = 2131558443;
        public static final int common_google_signin_btn_text_dark_pressed = 2131558444;
        public static final int common_google_signin_btn_text_light = 2131558503;
        public static final int common_google_signin_btn_text_light_default = 2131558445;
        public static final int common_google_signin_btn_text_light_disabled = 2131558446;
        public static final int common_google_signin_btn_text_light_focused = 2131558447;
        public static final int common_google_signin_btn_text_light_pressed = 2131558448;
        public static final int common_google_signin_btn_tint = 2131558504;
    }

    /**
     * Each int[] lists attribute ids, and each Name_attr constant is a position in that array, as
     * used to index a TypedArray read with it. For example LoadingImageView_circleCrop = 2 selects
     * 2130772146 while imageAspectRatioAdjust = 0 selects the first entry, so index order does not
     * follow name order.
     */
    public static final class StyleableIds {
        /**
         * Reordering an array changes which attribute each index selects, so an array and its
         * indices have to change together.
         */
        public static final int[] AdsAttrs = {2130771999, 2130772000, 2130772001};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = {2130772144, 2130772145, 2130772146};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = {2130772171, 2130772172, 2130772173};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }

    /**
     * Ids for two shader resources and one named sphere.
     */
    public static final class ShaderIds {
        public static final int per_pixel_fragment_shader = 2131165184;
        public static final int per_pixel_vertex_shader = 2131165185;
        public static final int sphere = 2131165186;
    }
}
