package com.norrino.location;

public final class R {

    public static final class attr {
        public static int coordinatorLayoutStyle = 2130903219;
        public static int font = 2130903302;
        public static int fontProviderAuthority = 2130903304;
        public static int fontProviderCerts = 2130903305;
        public static int fontProviderFetchStrategy = 2130903306;
        public static int fontProviderFetchTimeout = 2130903307;
        public static int fontProviderPackage = 2130903308;
        public static int fontProviderQuery = 2130903309;
        public static int fontStyle = 2130903311;
        public static int fontWeight = 2130903313;
        public static int keylines = 2130903343;
        public static int layout_anchor = 2130903350;
        public static int layout_anchorGravity = 2130903351;
        public static int layout_behavior = 2130903352;
        public static int layout_dodgeInsetEdges = 2130903399;
        public static int layout_insetEdge = 2130903409;
        public static int layout_keyline = 2130903410;
        public static int statusBarBackground = 2130903576;

        private attr() {
        }
    }

    public static final class bool {
        public static int abc_action_bar_embed_tabs = 2130968576;

        private bool() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 2131034242;
        public static int notification_icon_bg_color = 2131034243;
        public static int notification_material_background_media_default_color = 2131034244;
        public static int primary_text_default_material_dark = 2131034249;
        public static int ripple_material_light = 2131034254;
        public static int secondary_text_default_material_dark = 2131034255;
        public static int secondary_text_default_material_light = 2131034256;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131099758;
        public static int compat_button_inset_vertical_material = 2131099759;
        public static int compat_button_padding_horizontal_material = 2131099760;
        public static int compat_button_padding_vertical_material = 2131099761;
        public static int compat_control_corner_material = 2131099762;
        public static int notification_action_icon_size = 2131099799;
        public static int notification_action_text_size = 2131099800;
        public static int notification_big_circle_margin = 2131099801;
        public static int notification_content_margin_start = 2131099802;
        public static int notification_large_icon_height = 2131099803;
        public static int notification_large_icon_width = 2131099804;
        public static int notification_main_column_padding_top = 2131099805;
        public static int notification_media_narrow_margin = 2131099806;
        public static int notification_right_icon_size = 2131099807;
        public static int notification_right_side_padding_top = 2131099808;
        public static int notification_small_icon_background_padding = 2131099809;
        public static int notification_small_icon_size_as_large = 2131099810;
        public static int notification_subtext_size = 2131099811;
        public static int notification_top_pad = 2131099812;
        public static int notification_top_pad_large_text = 2131099813;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 2131165381;
        public static int notification_bg = 2131165382;
        public static int notification_bg_low = 2131165383;
        public static int notification_bg_low_normal = 2131165384;
        public static int notification_bg_low_pressed = 2131165385;
        public static int notification_bg_normal = 2131165386;
        public static int notification_bg_normal_pressed = 2131165387;
        public static int notification_icon_background = 2131165388;
        public static int notification_template_icon_bg = 2131165389;
        public static int notification_template_icon_low_bg = 2131165390;
        public static int notification_tile_bg = 2131165391;
        public static int notify_panel_notification_icon_bg = 2131165392;

        private drawable() {
        }
    }

    public static final class id {
        public static int action0 = 2131230764;
        public static int action_container = 2131230775;
        public static int action_divider = 2131230777;
        public static int action_image = 2131230778;
        public static int action_text = 2131230785;
        public static int actions = 2131230786;
        public static int async = 2131230827;
        public static int blocking = 2131230842;
        public static int bottom = 2131230844;
        public static int cancel_action = 2131230859;
        public static int chronometer = 2131230870;
        public static int end = 2131230931;
        public static int end_padder = 2131230932;
        public static int forever = 2131230939;
        public static int icon = 2131230954;
        public static int icon_group = 2131230955;
        public static int info = 2131230967;
        public static int italic = 2131230978;
        public static int left = 2131230985;
        public static int line1 = 2131230988;
        public static int line3 = 2131230989;
        public static int media_actions = 2131230997;
        public static int none = 2131231017;
        public static int normal = 2131231018;
        public static int notification_background = 2131231020;
        public static int notification_main_column = 2131231021;
        public static int notification_main_column_container = 2131231022;
        public static int right = 2131231058;
        public static int right_icon = 2131231059;
        public static int right_side = 2131231060;
        public static int start = 2131231103;
        public static int status_bar_latest_event_content = 2131231108;
        public static int tag_transition_group = 2131231124;
        public static int text = 2131231130;
        public static int text2 = 2131231132;
        public static int time = 2131231137;
        public static int title = 2131231138;
        public static int top = 2131231142;

        private id() {
        }
    }

    public static final class integer {
        public static int cancel_button_image_alpha = 2131296258;
        public static int status_bar_notification_info_maxnum = 2131296261;

        private integer() {
        }
    }

    public static final class layout {
        public static int notification_action = 2131427389;
        public static int notification_action_tombstone = 2131427390;
        public static int notification_media_action = 2131427391;
        public static int notification_media_cancel_action = 2131427392;
        public static int notification_template_big_media = 2131427393;
        public static int notification_template_big_media_custom = 2131427394;
        public static int notification_template_big_media_narrow = 2131427395;
        public static int notification_template_big_media_narrow_custom = 2131427396;
        public static int notification_template_custom_big = 2131427397;
        public static int notification_template_icon_group = 2131427398;
        public static int notification_template_lines_media = 2131427399;
        public static int notification_template_media = 2131427400;
        public static int notification_template_media_custom = 2131427401;
        public static int notification_template_part_chronometer = 2131427402;
        public static int notification_template_part_time = 2131427403;

        private layout() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131689615;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131755251;
        public static int TextAppearance_Compat_Notification_Info = 2131755252;
        public static int TextAppearance_Compat_Notification_Info_Media = 2131755253;
        public static int TextAppearance_Compat_Notification_Line2 = 2131755254;
        public static int TextAppearance_Compat_Notification_Line2_Media = 2131755255;
        public static int TextAppearance_Compat_Notification_Media = 2131755256;
        public static int TextAppearance_Compat_Notification_Time = 2131755257;
        public static int TextAppearance_Compat_Notification_Time_Media = 2131755258;
        public static int TextAppearance_Compat_Notification_Title = 2131755259;
        public static int TextAppearance_Compat_Notification_Title_Media = 2131755260;
        public static int Widget_Compat_NotificationActionContainer = 2131755372;
        public static int Widget_Compat_NotificationActionText = 2131755373;
        public static int Widget_Support_CoordinatorLayout = 2131755374;

        private style() {
        }
    }

    public static final class styleable {
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFetchStrategy = 2;
        public static int FontFamily_fontProviderFetchTimeout = 3;
        public static int FontFamily_fontProviderPackage = 4;
        public static int FontFamily_fontProviderQuery = 5;
        public static int FontFamily_fontProviderSystemFontFamily = 6;
        public static int[] CoordinatorLayout = {2130903343, 2130903576};
        public static int[] CoordinatorLayout_Layout = {16842931, 2130903350, 2130903351, 2130903352, 2130903399, 2130903409, 2130903410};
        public static int[] FontFamily = {2130903304, 2130903305, 2130903306, 2130903307, 2130903308, 2130903309, 2130903310};
        public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903302, 2130903311, 2130903312, 2130903313, 2130903660};

        private styleable() {
        }
    }

    private R() {
    }
}
