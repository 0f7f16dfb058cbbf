package com.poc.global;

public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int green_pure = 2131034216;
        public static int orange_accent = 2131034301;
        public static int purple_200 = 2131034311;
        public static int purple_500 = 2131034312;
        public static int purple_700 = 2131034313;
        public static int teal_200 = 2131034327;
        public static int teal_700 = 2131034328;
        public static int white = 2131034333;

        private color() {
        }
    }

    public static final class dimen {
        public static int btn_menu_height = 2131099731;
        public static int btn_menu_width = 2131099732;
        public static int btn_ptt_size = 2131099733;
        public static int common_drawable_padding = 2131099737;
        public static int group_header_line_height = 2131099797;
        public static int group_header_line_width = 2131099798;
        public static int group_header_margin_bottom = 2131099799;
        public static int group_icon_size = 2131099800;
        public static int group_screen_padding = 2131099801;
        public static int icon_shortcut_maps_size = 2131099809;
        public static int info_box_margin_top = 2131099810;
        public static int info_box_padding = 2131099811;
        public static int item_icon_size = 2131099812;
        public static int item_padding = 2131099813;
        public static int item_text_margin_start = 2131099814;
        public static int item_user_icon_size = 2131099818;
        public static int last_speaking_margin_start = 2131099819;
        public static int list_divider_height = 2131099820;
        public static int main_screen_padding = 2131099821;
        public static int margin_brand_top = 2131099822;
        public static int margin_motto_top = 2131099823;
        public static int margin_progress_horizontal = 2131099824;
        public static int margin_progress_top = 2131099825;
        public static int margin_shortcut_maps_top = 2131099826;
        public static int margin_status_top = 2131099827;
        public static int margin_version_bottom = 2131099828;
        public static int margin_welcome_top = 2131099829;
        public static int menu_bar_padding_vertical = 2131099835;
        public static int menu_divider_height = 2131099836;
        public static int menu_drawable_padding = 2131099837;
        public static int menu_item_padding = 2131099838;
        public static int menu_screen_padding = 2131099839;
        public static int menu_text_size = 2131099840;
        public static int overlay_dialog_width = 2131100019;
        public static int overlay_inner_padding = 2131100020;
        public static int progress_bar_height = 2131100028;
        public static int ptt_margin_bottom = 2131100029;
        public static int setting_audio_list_padding = 2131100030;
        public static int setting_card_margin_bottom = 2131100031;
        public static int setting_card_padding = 2131100032;
        public static int setting_header_line_height = 2131100033;
        public static int setting_header_line_width = 2131100034;
        public static int setting_header_margin_bottom = 2131100035;
        public static int setting_icon_size = 2131100036;
        public static int setting_item_inner_padding = 2131100037;
        public static int setting_screen_padding = 2131100038;
        public static int splash_padding_bottom = 2131100039;
        public static int splash_padding_horizontal = 2131100040;
        public static int splash_padding_top = 2131100041;
        public static int text_brand = 2131100043;
        public static int text_button_menu = 2131100044;
        public static int text_date = 2131100045;
        public static int text_detected_key = 2131100046;
        public static int text_digital_clock = 2131100047;
        public static int text_group_title = 2131100048;
        public static int text_item_name = 2131100049;
        public static int text_last_speaking = 2131100050;
        public static int text_main_header = 2131100051;
        public static int text_motto = 2131100052;
        public static int text_overlay_body = 2131100053;
        public static int text_overlay_title = 2131100054;
        public static int text_ptt_timer = 2131100055;
        public static int text_setting_caption = 2131100056;
        public static int text_setting_label_small = 2131100057;
        public static int text_setting_section_title = 2131100058;
        public static int text_setting_title = 2131100059;
        public static int text_status = 2131100060;
        public static int text_user_id = 2131100061;
        public static int text_user_list_title = 2131100062;
        public static int text_version = 2131100063;
        public static int text_weather = 2131100064;
        public static int text_welcome = 2131100065;
        public static int user_header_line_height = 2131100074;
        public static int user_header_line_width = 2131100075;
        public static int user_header_margin_bottom = 2131100076;
        public static int user_icon_size = 2131100077;
        public static int user_screen_padding = 2131100078;
        public static int view_divider_height = 2131100079;
        public static int view_divider_margin_vertical = 2131100080;
        public static int weather_drawable_padding = 2131100081;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bg_menu_chip = 2131165272;
        public static int frame_background = 2131165309;
        public static int ic_calender = 2131165313;
        public static int ic_cellular = 2131165314;
        public static int ic_channel = 2131165315;
        public static int ic_launcher_background = 2131165316;
        public static int ic_launcher_foreground = 2131165317;
        public static int ic_logout = 2131165318;
        public static int ic_maps = 2131165319;
        public static int ic_no_network = 2131165328;
        public static int ic_setting = 2131165329;
        public static int ic_status = 2131165330;
        public static int ic_user = 2131165331;
        public static int ic_weather_cloudy = 2131165332;
        public static int ic_weather_fog = 2131165333;
        public static int ic_weather_rain = 2131165334;
        public static int ic_weather_sunny = 2131165335;
        public static int ic_weather_thunder = 2131165336;
        public static int ic_wifi = 2131165337;
        public static int menu_item_background = 2131165347;
        public static int progress_marquee = 2131165381;
        public static int ptt_button_selector = 2131165382;
        public static int ptt_key_background = 2131165383;
        public static int ptt_key_button_background = 2131165384;
        public static int radio_button_selector = 2131165385;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnCancelRecording = 2131230795;
        public static int btnMenu = 2131230796;
        public static int btnPtt = 2131230797;
        public static int btnResetToDefault = 2131230798;
        public static int btnSetPtt = 2131230799;
        public static int cbAutoWake = 2131230808;
        public static int cbKeepScreenOn = 2131230809;
        public static int cbOutdoorMode = 2131230810;
        public static int cbPttToggle = 2131230811;
        public static int cbShowVirtualPtt = 2131230812;
        public static int cbSoundEnd = 2131230813;
        public static int cbSoundPush = 2131230814;
        public static int cbSoundRx = 2131230815;
        public static int cbStartOnBoot = 2131230816;
        public static int imgChannel = 2131230883;
        public static int imgUserIcon = 2131230884;
        public static int ivShortcutMaps = 2131230888;
        public static int layoutInfoBox = 2131230891;
        public static int layoutPttContainer = 2131230892;
        public static int layoutRecordingOverlay = 2131230893;
        public static int layoutVirtualPttContainer = 2131230894;
        public static int lvChannels = 2131230903;
        public static int lvUsers = 2131230904;
        public static int map = 2131230905;
        public static int menuGroup = 2131230909;
        public static int menuLogout = 2131230910;
        public static int menuMap = 2131230911;
        public static int menuSettings = 2131230912;
        public static int menuUser = 2131230913;
        public static int pbLoading = 2131230960;
        public static int progressBar = 2131230966;
        public static int rbGainNormal = 2131230970;
        public static int rbGainOn = 2131230971;
        public static int rbGainReduce = 2131230972;
        public static int rgMicGain = 2131230974;
        public static int tvChannelName = 2131231073;
        public static int tvDate = 2131231074;
        public static int tvDetectedKey = 2131231075;
        public static int tvDigitalClock = 2131231076;
        public static int tvEmptyUsers = 2131231077;
        public static int tvLastSpeaking = 2131231078;
        public static int tvLoadingStatus = 2131231079;
        public static int tvMacAddress = 2131231080;
        public static int tvMicGainValue = 2131231081;
        public static int tvProvider = 2131231082;
        public static int tvPttTimer = 2131231083;
        public static int tvSource = 2131231084;
        public static int tvStatus = 2131231085;
        public static int tvUserId = 2131231086;
        public static int tvUserName = 2131231087;
        public static int tvWeather = 2131231088;
        public static int tvWelcome = 2131231089;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_group = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_maps = 2131427358;
        public static int activity_menu = 2131427359;
        public static int activity_setting = 2131427360;
        public static int activity_splash = 2131427361;
        public static int activity_user = 2131427362;
        public static int item_channel = 2131427382;
        public static int item_user = 2131427383;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int end = 2131623936;
        public static int push = 2131623937;
        public static int rx = 2131623938;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131689501;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PoC = 2131755506;
        public static int Theme_PocGlobal = 2131755507;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int network_security_config = 2131886082;

        private xml() {
        }
    }

    private R() {
    }
}
