package com.jalbero.smart.mobile.android.ioref;

public final class R {

    public static final class attr {

        public static final int imageAspectRatioAdjust = 2130771977;

        public static final int buttonSize = 2130771980;

        public static final int circleCrop = 2130771979;

        public static final int colorScheme = 2130771981;

        public static final int fontWeight = 2130771976;

        public static final int scopeUris = 2130771982;

        public static final int fontProviderAuthority = 2130771968;

        public static final int fontProviderCerts = 2130771971;

        public static final int font = 2130771975;

        public static final int imageAspectRatio = 2130771978;

        public static final int fontProviderFetchStrategy = 2130771972;

        public static final int fontProviderFetchTimeout = 2130771973;

        public static final int fontProviderPackage = 2130771969;

        public static final int fontStyle = 2130771974;

        public static final int fontProviderQuery = 2130771970;
    }

    public static final class integer {

        public static final int status_bar_notification_info_maxnum = 2131558402;

        public static final int cancel_button_image_alpha = 2131558400;

        public static final int google_play_services_version = 2131558401;
    }

    public static final class xml {

        public static final int config = 2131034112;
    }

    public static final class color {

        public static final int common_google_signin_btn_text_light_default = 2131361799;

        public static final int dialogButtonBorderGray = 2131361805;

        public static final int common_google_signin_btn_text_dark_disabled = 2131361796;

        public static final int common_google_signin_btn_text_light_focused = 2131361801;

        public static final int notification_action_color_filter = 2131361792;

        public static final int blackOpacity70 = 2131361794;

        public static final int common_google_signin_btn_text_dark_focused = 2131361797;

        public static final int white = 2131361817;

        public static final int common_google_signin_btn_text_light_pressed = 2131361802;

        public static final int ripple_material_light = 2131361814;

        public static final int common_google_signin_btn_text_dark = 2131361818;

        public static final int dialogBorder = 2131361804;

        public static final int notification_icon_bg_color = 2131361809;

        public static final int dialogTextRed = 2131361808;

        public static final int common_google_signin_btn_text_dark_default = 2131361795;

        public static final int common_google_signin_btn_text_light = 2131361819;

        public static final int primary_text_default_material_dark = 2131361811;

        public static final int red = 2131361812;

        public static final int dialogHeaderBlue = 2131361806;

        public static final int common_google_signin_btn_text_light_disabled = 2131361800;

        public static final int common_google_signin_btn_tint = 2131361820;

        public static final int regular_text_color = 2131361813;

        public static final int notification_material_background_media_default_color = 2131361810;

        public static final int secondary_text_default_material_light = 2131361816;

        public static final int dialogBackgroundGray = 2131361803;

        public static final int secondary_text_default_material_dark = 2131361815;

        public static final int common_google_signin_btn_text_dark_pressed = 2131361798;

        public static final int black = 2131361793;

        public static final int dialogTextBlue = 2131361807;
    }

    public static final class layout {

        public static final int notification_media_action = 2130968579;

        public static final int dialog_push_message = 2130968576;

        public static final int notification_template_media_custom = 2130968589;

        public static final int notification_template_icon_group = 2130968586;

        public static final int notification_template_part_time = 2130968591;

        public static final int notification_template_custom_big = 2130968585;

        public static final int notification_media_cancel_action = 2130968580;

        public static final int toast = 2130968592;

        public static final int notification_template_part_chronometer = 2130968590;

        public static final int notification_template_big_media_custom = 2130968582;

        public static final int notification_action_tombstone = 2130968578;

        public static final int notification_template_big_media_narrow = 2130968583;

        public static final int notification_template_lines_media = 2130968587;

        public static final int notification_action = 2130968577;

        public static final int notification_template_big_media_narrow_custom = 2130968584;

        public static final int notification_template_big_media = 2130968581;

        public static final int notification_template_media = 2130968588;
    }

    public static final class dimen {

        public static final int notification_media_narrow_margin = 2131296259;

        public static final int push_message_horizontal_padding = 2131296285;

        public static final int push_message_vertical_padding = 2131296287;

        public static final int notification_subtext_size = 2131296280;

        public static final int zero = 2131296289;

        public static final int notification_top_pad = 2131296281;

        public static final int notification_big_circle_margin = 2131296274;

        public static final int activity_horizontal_margin = 2131296260;

        public static final int push_message_top_button_padding = 2131296286;

        public static final int info_image_horizontal_padding = 2131296270;

        public static final int notification_large_icon_width = 2131296276;

        public static final int dialog_vertical_margin = 2131296267;

        public static final int push_dialog_horizontal_padding = 2131296284;

        public static final int titleFontSize = 2131296288;

        public static final int info_image_vertical_padding = 2131296271;

        public static final int notification_small_icon_background_padding = 2131296278;

        public static final int notification_top_pad_large_text = 2131296282;

        public static final int compat_button_inset_vertical_material = 2131296262;

        public static final int push_dialog_button_height = 2131296283;

        public static final int compat_button_padding_vertical_material = 2131296264;

        public static final int header_image_horizontal_padding = 2131296268;

        public static final int notification_small_icon_size_as_large = 2131296279;

        public static final int notification_content_margin_start = 2131296257;

        public static final int compat_button_padding_horizontal_material = 2131296263;

        public static final int defaultFontSize = 2131296266;

        public static final int notification_large_icon_height = 2131296275;

        public static final int compat_button_inset_horizontal_material = 2131296261;

        public static final int header_image_vertical_padding = 2131296269;

        public static final int notification_action_text_size = 2131296273;

        public static final int compat_control_corner_material = 2131296265;

        public static final int notification_main_column_padding_top = 2131296258;

        public static final int notification_right_icon_size = 2131296277;

        public static final int notification_action_icon_size = 2131296272;

        public static final int notification_right_side_padding_top = 2131296256;
    }

    public static final class drawable {

        public static final int notification_bg_normal_pressed = 2130837541;

        public static final int notify_panel_notification_icon_bg = 2130837544;

        public static final int dialog_border = 2130837525;

        public static final int dialog_header_border = 2130837526;

        public static final int notification_tile_bg = 2130837543;

        public static final int common_google_signin_btn_text_disabled = 2130837520;

        public static final int common_google_signin_btn_text_light_normal = 2130837523;

        public static final int common_google_signin_btn_text_light_normal_background = 2130837524;

        public static final int common_google_signin_btn_icon_dark_normal_background = 2130837510;

        public static final int common_google_signin_btn_icon_dark_focused = 2130837508;

        public static final int googleg_disabled_color_18 = 2130837527;

        public static final int common_google_signin_btn_text_light_focused = 2130837522;

        public static final int ic_action_next_item = 2130837529;

        public static final int notification_action_background = 2130837535;

        public static final int common_google_signin_btn_icon_light_focused = 2130837513;

        public static final int common_google_signin_btn_text_light = 2130837521;

        public static final int button_border = 2130837505;

        public static final int ic_action_remove = 2130837531;

        public static final int common_google_signin_btn_icon_disabled = 2130837511;

        public static final int common_full_open_on_phone = 2130837506;

        public static final int notification_bg_low = 2130837537;

        public static final int notification_bg_normal = 2130837540;

        public static final int notification_icon_background = 2130837542;

        public static final int common_google_signin_btn_text_dark_normal = 2130837518;

        public static final int common_google_signin_btn_text_dark_normal_background = 2130837519;

        public static final int common_google_signin_btn_icon_light_normal_background = 2130837515;

        public static final int info_circle = 2130837533;

        public static final int common_google_signin_btn_icon_light_normal = 2130837514;

        public static final int toast_border = 2130837547;

        public static final int common_google_signin_btn_icon_dark = 2130837507;

        public static final int screen = 2130837545;

        public static final int notification_template_icon_bg = 2130837548;

        public static final int common_google_signin_btn_text_dark_focused = 2130837517;

        public static final int ic_notification = 2130837532;

        public static final int notification_bg_low_normal = 2130837538;

        public static final int googleg_standard_color_18 = 2130837528;

        public static final int notification_template_icon_low_bg = 2130837549;

        public static final int notification_bg_low_pressed = 2130837539;

        public static final int notification_bg = 2130837536;

        public static final int common_google_signin_btn_icon_dark_normal = 2130837509;

        public static final int splash = 2130837546;

        public static final int alert_icon = 2130837504;

        public static final int ic_action_previous_item = 2130837530;

        public static final int common_google_signin_btn_text_dark = 2130837516;

        public static final int common_google_signin_btn_icon_light = 2130837512;

        public static final int ioref_logo = 2130837534;
    }

    public static final class string {

        public static final int connection_error_disabled = 2131165211;

        public static final int version_number = 2131165286;

        public static final int project_id = 2131165282;

        public static final int add_geofences_result_success = 2131165206;

        public static final int connection_error_unknown = 2131165223;

        public static final int geofence_transition_entered = 2131165236;

        public static final int default_locale = 2131165225;

        public static final int register_geofence = 2131165260;

        public static final int first_message_type = 2131165231;

        public static final int google_api_key = 2131165278;

        public static final int google_storage_bucket = 2131165281;

        public static final int no_resolution = 2131165254;

        public static final int error = 2131165227;

        public static final int push_notification_popup_width = 2131165284;

        public static final int connection_error_missing = 2131165218;

        public static final int common_signin_button_text_long = 2131165201;

        public static final int default_web_client_id = 2131165275;

        public static final int remove_geofences_id_success = 2131165263;

        public static final int geofence_transition_error_detail = 2131165237;

        public static final int longitude_error_message = 2131165252;

        public static final int invalid_action = 2131165243;

        public static final int invalid_integer_id = 2131165245;

        public static final int location_no_network_title = 2131165249;

        public static final int connected = 2131165209;

        public static final int common_signin_button_text = 2131165200;

        public static final int location_no_network_content = 2131165248;

        public static final int first_message_content = 2131165229;

        public static final int push_notification_popup_height = 2131165283;

        public static final int connection_error_invalid = 2131165213;

        public static final int common_google_play_services_update_text = 2131165195;

        public static final int invalid_action_detail = 2131165244;

        public static final int geofence_transition_notification_text = 2131165240;

        public static final int geofence_transition_unknown = 2131165242;

        public static final int common_google_play_services_wear_update_text = 2131165198;

        public static final int unregister_geofence1 = 2131165273;

        public static final int google_app_id = 2131165279;

        public static final int remove_geofences_intent_success = 2131165265;

        public static final int geofence_transition_invalid_type = 2131165239;

        public static final int add_geofences_already_requested_error = 2131165204;

        public static final int transition_entered = 2131165267;

        public static final int add_geofences_result_failure = 2131165205;

        public static final int google_crash_reporting_api_key = 2131165280;

        public static final int sender_id = 2131165285;

        public static final int common_google_play_services_updating_text = 2131165197;

        public static final int connection_error_internal = 2131165212;

        public static final int first_message_title = 2131165230;

        public static final int geofence_input_error_latitude_invalid = 2131165232;

        public static final int connection_error_code = 2131165210;

        public static final int pushMessageTitle = 2131165257;

        public static final int lat_lng_pattern = 2131165246;

        public static final int status_bar_notification_info_overflow = 2131165203;

        public static final int common_google_play_services_install_text = 2131165188;

        public static final int transition_exited = 2131165268;

        public static final int geofence_transition_exited = 2131165238;
        public static final int connection_error_invalid_account = 2131165214;

        public static final int close = 2131165208;
        public static final int play_services_available = 2131165256;
        public static final int no_internet_or_server = 2131165253;
        public static final int server_not_available = 2131165266;
        public static final int radius_pattern = 2131165259;
        public static final int radius_error_message = 2131165258;

        public static final int common_google_play_services_notification_ticker = 2131165191;

        public static final int geofence_input_error_radius_invalid = 2131165235;

        public static final int connection_failed = 2131165224;

        public static final int common_google_play_services_install_button = 2131165187;

        public static final int common_google_play_services_enable_button = 2131165184;

        public static final int geofence_input_error_missing = 2131165234;
        public static final int latitude_error_message = 2131165247;

        public static final int geofence_transition_notification_title = 2131165241;

        public static final int transition_unknown = 2131165269;
        public static final int unregister_geofence2 = 2131165274;

        public static final int firebase_database_url = 2131165276;
        public static final int connection_error_outdated = 2131165221;
        public static final int location_services_error = 2131165250;
        public static final int location_services_error_content = 2131165251;
        public static final int unregister_geofence = 2131165272;
        public static final int remove_geofences_already_requested_error = 2131165261;

        public static final int common_google_play_services_enable_title = 2131165186;

        public static final int connection_error_sign_in_required = 2131165222;
        public static final int common_google_play_services_enable_text = 2131165185;

        public static final int open = 2131165255;
        public static final int connection_error_message = 2131165216;
        public static final int remove_geofences_id_failure = 2131165262;

        public static final int fcm_fallback_notification_channel_label = 2131165202;
        public static final int app_name = 2131165207;
        public static final int connection_error_misconfigured = 2131165217;

        public static final int geofence_input_error_longitude_invalid = 2131165233;
        public static final int disconnected = 2131165226;

        public static final int unknown_activity_request_code = 2131165271;
        public static final int gcm_defaultSenderId = 2131165277;
        public static final int common_google_play_services_notification_channel_name = 2131165190;

        public static final int common_open_on_phone = 2131165199;
        public static final int connection_error_license_check_failed = 2131165215;
        public static final int unknown = 2131165270;
        public static final int remove_geofences_intent_failure = 2131165264;

        public static final int connection_error_network = 2131165220;
        public static final int errorNetworkUnavailable = 2131165228;

        public static final int common_google_play_services_update_title = 2131165196;

        public static final int common_google_play_services_unsupported_text = 2131165193;
        public static final int common_google_play_services_unknown_issue = 2131165192;
        public static final int connection_error_needs_resolution = 2131165219;

        public static final int common_google_play_services_update_button = 2131165194;
        public static final int common_google_play_services_install_title = 2131165189;
    }

    public static final class style {

        public static final int Widget_Compat_NotificationActionContainer = 2131427336;

        public static final int TextAppearance_Compat_Notification_Title = 2131427334;

        public static final int TextAppearance_Compat_Notification = 2131427328;

        public static final int TextAppearance_Compat_Notification_Info = 2131427329;

        public static final int TextAppearance_Compat_Notification_Time = 2131427332;

        public static final int TextAppearance_Compat_Notification_Media = 2131427331;

        public static final int TextAppearance_Compat_Notification_Title_Media = 2131427335;

        public static final int Widget_Compat_NotificationActionText = 2131427337;

        public static final int TextAppearance_Compat_Notification_Info_Media = 2131427330;

        public static final int TextAppearance_Compat_Notification_Time_Media = 2131427333;

        public static final int TextAppearance_Compat_Notification_Line2 = 2131427338;

        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131427339;
    }

    public static final class raw {

        public static final int smart_trust_store = 2131099648;
    }

    public static final class id {

        public static final int blocking = 2131492870;

        public static final int forever = 2131492871;

        public static final int media_actions = 2131492896;

        public static final int chronometer = 2131492902;

        public static final int italic = 2131492872;

        public static final int icon_only = 2131492877;

        public static final int line1 = 2131492864;

        public static final int line3 = 2131492865;

        public static final int logoImage = 2131492884;

        public static final int btnClose = 2131492888;

        public static final int action_divider = 2131492897;

        public static final int text2 = 2131492867;

        public static final int adjust_width = 2131492875;

        public static final int text = 2131492866;

        public static final int action_text = 2131492892;

        public static final int icon = 2131492904;

        public static final int ToastContent = 2131492911;

        public static final int action_container = 2131492890;

        public static final int standard = 2131492878;

        public static final int adjust_height = 2131492874;

        public static final int pushMessageText = 2131492885;

        public static final int end_padder = 2131492909;

        public static final int alertWrapper = 2131492883;

        public static final int auto = 2131492880;

        public static final int wide = 2131492879;

        public static final int info = 2131492903;

        public static final int action0 = 2131492893;

        public static final int normal = 2131492873;

        public static final int icon_group = 2131492908;

        public static final int notification_background = 2131492905;

        public static final int light = 2131492882;

        public static final int btnOpen = 2131492889;

        public static final int ToastTitle = 2131492910;
        public static final int infoImage = 2131492886;
        public static final int pushMessageTextContent = 2131492887;
        public static final int title = 2131492868;

        public static final int cancel_action = 2131492894;
        public static final int actions = 2131492907;
        public static final int right_icon = 2131492906;
        public static final int right_side = 2131492900;

        public static final int status_bar_latest_event_content = 2131492895;

        public static final int time = 2131492901;

        public static final int dark = 2131492881;

        public static final int async = 2131492869;

        public static final int notification_main_column_container = 2131492898;

        public static final int notification_main_column = 2131492899;

        public static final int none = 2131492876;

        public static final int action_image = 2131492891;
    }

    public static final class bool {

        public static final int default_geo_fence_enabled = 2131230723;
        public static final int abc_action_bar_embed_tabs = 2131230720;
        public static final int workmanager_test_configuration = 2131230724;
        public static final int enable_system_alarm_service_default = 2131230721;
        public static final int enable_system_job_service_default = 2131230722;
    }

    public static final class mipmap {

        public static final int icon = 2130903040;
    }

    public static final class styleable {
        public static final int[] FontFamily = new int[]{2130771968, 2130771969, 2130771970, 2130771971, 2130771972, 2130771973};
        public static final int FontFamilyFont_fontStyle = 0;

        public static final int[] LoadingImageView = new int[]{2130771977, 2130771978, 2130771979};
        public static final int SignInButton_colorScheme = 1;
        public static final int LoadingImageView_circleCrop = 2;
        public static final int FontFamily_fontProviderAuthority = 0;

        public static final int[] SignInButton = new int[]{2130771980, 2130771981, 2130771982};

        public static final int[] FontFamilyFont = new int[]{2130771974, 2130771975, 2130771976};
        public static final int FontFamilyFont_fontWeight = 2;

        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int SignInButton_scopeUris = 2;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int SignInButton_buttonSize = 0;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int FontFamilyFont_font = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        public static final int FontFamily_fontProviderPackage = 1;
    }
}
