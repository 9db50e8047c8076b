package com.dorvezo.lcdclock;

public final class R {
    public static final class array {
        public static final int military_time_zone_names = 2131427328;
        public static final int preference_announcement_interval_entries = 2131427329;
        public static final int preference_announcement_interval_values = 2131427330;
        public static final int preference_color_entries = 2131427331;
        public static final int preference_color_values = 2131427332;
        public static final int preference_date_timeout_entries = 2131427333;
        public static final int preference_date_timeout_values = 2131427334;
        public static final int preference_style_entries = 2131427335;
        public static final int preference_style_values = 2131427336;
        public static final int preference_time_format_entries = 2131427337;
        public static final int preference_time_format_values = 2131427338;
        public static final int preference_time_zone_entries = 2131427339;
        public static final int preference_time_zone_values = 2131427340;
        public static final int preference_widget_mode_entries = 2131427341;
        public static final int preference_widget_mode_values = 2131427342;
    }

    public static final class attr {
        public static final int adSize = 2130771968;
        public static final int adSizes = 2130771969;
        public static final int adUnitId = 2130771970;
        public static final int circleCrop = 2130771973;
        public static final int imageAspectRatio = 2130771972;
        public static final int imageAspectRatioAdjust = 2130771971;
    }

    public static final class bool {
        public static final int preference_keep_screen_on_default = 2131492864;
        public static final int preference_show_seconds_default = 2131492865;
        public static final int preference_show_time_zone_default = 2131492866;
    }

    public static final class color {
        public static final int black_bright = 2131558400;
        public static final int blue = 2131558401;
        public static final int blue_bright = 2131558402;
        public static final int common_action_bar_splitter = 2131558403;
        public static final int common_signin_btn_dark_text_default = 2131558404;
        public static final int common_signin_btn_dark_text_disabled = 2131558405;
        public static final int common_signin_btn_dark_text_focused = 2131558406;
        public static final int common_signin_btn_dark_text_pressed = 2131558407;
        public static final int common_signin_btn_default_background = 2131558408;
        public static final int common_signin_btn_light_text_default = 2131558409;
        public static final int common_signin_btn_light_text_disabled = 2131558410;
        public static final int common_signin_btn_light_text_focused = 2131558411;
        public static final int common_signin_btn_light_text_pressed = 2131558412;
        public static final int common_signin_btn_text_dark = 2131558423;
        public static final int common_signin_btn_text_light = 2131558424;
        public static final int green = 2131558413;
        public static final int green_bright = 2131558414;
        public static final int orange = 2131558415;
        public static final int orange_bright = 2131558416;
        public static final int purple = 2131558417;
        public static final int purple_bright = 2131558418;
        public static final int red = 2131558419;
        public static final int red_bright = 2131558420;
        public static final int shadow = 2131558421;
        public static final int white = 2131558422;
    }

    public static final class dimen {
        public static final int app_clock_face_padding = 2131230720;
        public static final int app_segment_display_min_character_padding = 2131230724;
        public static final int app_widget_character_padding = 2131230725;
        public static final int app_widget_clock_face_padding = 2131230726;
        public static final int app_widget_corner_radius = 2131230727;
        public static final int app_widget_margin = 2131230721;
        public static final int app_widget_min_height = 2131230722;
        public static final int app_widget_min_width = 2131230723;
    }

    public static final class drawable {
        public static final int app_widget_bg_black = 2130837504;
        public static final int app_widget_bg_blue = 2130837505;
        public static final int app_widget_bg_green = 2130837506;
        public static final int app_widget_bg_orange = 2130837507;
        public static final int app_widget_bg_purple = 2130837508;
        public static final int app_widget_bg_red = 2130837509;
        public static final int app_widget_bg_white = 2130837510;
        public static final int app_widget_preview = 2130837511;
        public static final int common_full_open_on_phone = 2130837512;
        public static final int common_ic_googleplayservices = 2130837513;
        public static final int common_signin_btn_icon_dark = 2130837514;
        public static final int common_signin_btn_icon_disabled_dark = 2130837515;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837516;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837517;
        public static final int common_signin_btn_icon_disabled_light = 2130837518;
        public static final int common_signin_btn_icon_focus_dark = 2130837519;
        public static final int common_signin_btn_icon_focus_light = 2130837520;
        public static final int common_signin_btn_icon_light = 2130837521;
        public static final int common_signin_btn_icon_normal_dark = 2130837522;
        public static final int common_signin_btn_icon_normal_light = 2130837523;
        public static final int common_signin_btn_icon_pressed_dark = 2130837524;
        public static final int common_signin_btn_icon_pressed_light = 2130837525;
        public static final int common_signin_btn_text_dark = 2130837526;
        public static final int common_signin_btn_text_disabled_dark = 2130837527;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837528;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837529;
        public static final int common_signin_btn_text_disabled_light = 2130837530;
        public static final int common_signin_btn_text_focus_dark = 2130837531;
        public static final int common_signin_btn_text_focus_light = 2130837532;
        public static final int common_signin_btn_text_light = 2130837533;
        public static final int common_signin_btn_text_normal_dark = 2130837534;
        public static final int common_signin_btn_text_normal_light = 2130837535;
        public static final int common_signin_btn_text_pressed_dark = 2130837536;
        public static final int common_signin_btn_text_pressed_light = 2130837537;
        public static final int ic_plusone_medium_off_client = 2130837538;
        public static final int ic_plusone_small_off_client = 2130837539;
        public static final int ic_plusone_standard_off_client = 2130837540;
        public static final int ic_plusone_tall_off_client = 2130837541;
        public static final int ic_settings = 2130837542;
    }

    public static final class fraction {
        public static final int app_segment_display_width = 2131623936;
        public static final int app_widget_segment_display_width = 2131623937;
        public static final int fourteen_segment_display_height = 2131623938;
        public static final int fourteen_segment_display_segment_width = 2131623939;
        public static final int segment_display_corner_radius = 2131623940;
        public static final int segment_display_segment_distance = 2131623941;
        public static final int seven_segment_display_height = 2131623942;
        public static final int seven_segment_display_segment_width = 2131623943;
    }

    public static final class id {
        public static final int action_settings = 2131755023;
        public static final int adView = 2131755021;
        public static final int adjust_height = 2131755008;
        public static final int adjust_width = 2131755009;
        public static final int background = 2131755022;
        public static final int clock_face = 2131755011;
        public static final int hour_1 = 2131755013;
        public static final int hour_2 = 2131755014;
        public static final int hours_minutes = 2131755012;
        public static final int minute_1 = 2131755016;
        public static final int minute_2 = 2131755017;
        public static final int none = 2131755010;
        public static final int punctuation = 2131755015;
        public static final int second_1 = 2131755019;
        public static final int second_2 = 2131755020;
        public static final int seconds = 2131755018;
    }

    public static final class integer {
        public static final int fullscreen_delay = 2131296256;
        public static final int google_play_services_version = 2131296257;
        public static final int segment_display_angle = 2131296258;
    }

    public static final class layout {
        public static final int clock_app = 2130968576;
        public static final int clock_app_widget = 2130968577;
    }

    public static final class menu {
        public static final int options = 2131689472;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131099648;
    }

    public static final class string {
        public static final int accept = 2131165215;
        public static final int banner_ad_unit_id = 2131165216;
        public static final int banner_ad_unit_test_id = 2131165217;
        public static final int common_android_wear_notification_needs_update_text = 2131165184;
        public static final int common_android_wear_update_text = 2131165185;
        public static final int common_android_wear_update_title = 2131165186;
        public static final int common_google_play_services_enable_button = 2131165187;
        public static final int common_google_play_services_enable_text = 2131165188;
        public static final int common_google_play_services_enable_title = 2131165189;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131165190;
        public static final int common_google_play_services_install_button = 2131165191;
        public static final int common_google_play_services_install_text_phone = 2131165192;
        public static final int common_google_play_services_install_text_tablet = 2131165193;
        public static final int common_google_play_services_install_title = 2131165194;
        public static final int common_google_play_services_invalid_account_text = 2131165195;
        public static final int common_google_play_services_invalid_account_title = 2131165196;
        public static final int common_google_play_services_needs_enabling_title = 2131165197;
        public static final int common_google_play_services_network_error_text = 2131165198;
        public static final int common_google_play_services_network_error_title = 2131165199;
        public static final int common_google_play_services_notification_needs_installation_title = 2131165200;
        public static final int common_google_play_services_notification_needs_update_title = 2131165201;
        public static final int common_google_play_services_notification_ticker = 2131165202;
        public static final int common_google_play_services_sign_in_failed_text = 2131165203;
        public static final int common_google_play_services_sign_in_failed_title = 2131165204;
        public static final int common_google_play_services_unknown_issue = 2131165205;
        public static final int common_google_play_services_unsupported_text = 2131165206;
        public static final int common_google_play_services_unsupported_title = 2131165207;
        public static final int common_google_play_services_update_button = 2131165208;
        public static final int common_google_play_services_update_text = 2131165209;
        public static final int common_google_play_services_update_title = 2131165210;
        public static final int common_open_on_phone = 2131165211;
        public static final int common_signin_button_text = 2131165212;
        public static final int common_signin_button_text_long = 2131165213;
        public static final int commono_google_play_services_api_unavailable_text = 2131165214;
        public static final int create_calendar_message = 2131165218;
        public static final int create_calendar_title = 2131165219;
        public static final int decline = 2131165220;
        public static final int preference_announcement_interval_default = 2131165221;
        public static final int preference_color_default = 2131165222;
        public static final int preference_date_timeout_default = 2131165223;
        public static final int preference_style_default = 2131165224;
        public static final int preference_time_format_default = 2131165225;
        public static final int preference_time_zone_default = 2131165226;
        public static final int preference_widget_mode_default = 2131165227;
        public static final int store_picture_message = 2131165228;
        public static final int store_picture_title = 2131165229;
        public static final int summary_facebook = 2131165230;
        public static final int summary_play_store = 2131165231;
        public static final int summary_show_seconds = 2131165232;
        public static final int summary_show_time_zone = 2131165233;
        public static final int title_about = 2131165234;
        public static final int title_activate_widget = 2131165235;
        public static final int title_announcement_interval = 2131165236;
        public static final int title_app = 2131165237;
        public static final int title_appearance = 2131165238;
        public static final int title_application = 2131165239;
        public static final int title_color = 2131165240;
        public static final int title_date_timeout = 2131165241;
        public static final int title_facebook = 2131165242;
        public static final int title_keep_screen_on = 2131165243;
        public static final int title_license = 2131165244;
        public static final int title_play_store = 2131165245;
        public static final int title_remove_ads = 2131165246;
        public static final int title_select_announcement_interval = 2131165247;
        public static final int title_select_color = 2131165248;
        public static final int title_select_date_timeout = 2131165249;
        public static final int title_select_style = 2131165250;
        public static final int title_select_time_format = 2131165251;
        public static final int title_select_time_zone = 2131165252;
        public static final int title_select_widget_mode = 2131165253;
        public static final int title_settings = 2131165254;
        public static final int title_show_seconds = 2131165255;
        public static final int title_show_time_zone = 2131165256;
        public static final int title_style = 2131165257;
        public static final int title_time = 2131165258;
        public static final int title_time_format = 2131165259;
        public static final int title_time_zone = 2131165260;
        public static final int title_version = 2131165261;
        public static final int title_widget = 2131165262;
        public static final int title_widget_mode = 2131165263;
        public static final int tts_hours = 2131165264;
        public static final int tts_hundred = 2131165265;
        public static final int tts_oclock = 2131165266;
        public static final int tts_oh = 2131165267;
        public static final int tts_prefix = 2131165268;
        public static final int tts_zero = 2131165269;
    }

    public static final class style {
        public static final int ActionBar = 2131361792;
        public static final int AppTheme = 2131361793;
        public static final int Theme_IAPTheme = 2131361794;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = { 2130771968, 2130771969, 2130771970 };
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = { 2130771971, 2130771972, 2130771973 };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    }

    public static final class xml {
        public static final int info_app_widget = 2131034112;
        public static final int preferences_settings = 2131034113;
    }
}
