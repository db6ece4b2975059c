package com.velderex.cloud.gps;

public final class R {

    public static final class array {
        public static final int camera_size_item = 2131230720;
    }

    public static final class attr {
    }

    public static final class color {
        public static final int ZTOblue = 2131034131;
        public static final int back_color = 2131034138;
        public static final int black = 2131034116;
        public static final int blue = 2131034114;
        public static final int blue_color = 2131034121;
        public static final int border_clo = 2131034141;
        public static final int button_color_cancel = 2131034137;
        public static final int button_color_disable = 2131034133;
        public static final int button_color_enable = 2131034134;
        public static final int button_color_photo = 2131034135;
        public static final int button_color_save = 2131034136;
        public static final int enable_false = 2131034126;
        public static final int end_color = 2131034122;
        public static final int gray_12 = 2131034118;
        public static final int gray_7 = 2131034119;
        public static final int gray_s = 2131034125;
        public static final int green = 2131034115;
        public static final int header_color = 2131034139;
        public static final int juse = 2131034120;
        public static final int light_blue = 2131034129;
        public static final int light_gray = 2131034123;
        public static final int light_green = 2131034124;
        public static final int light_pink = 2131034128;
        public static final int line_color = 2131034132;
        public static final int pink = 2131034113;
        public static final int red = 2131034117;
        public static final int route_color = 2131034143;
        public static final int search_result_color = 2131034140;
        public static final int shop_list_color = 2131034127;
        public static final int text_clo = 2131034142;
        public static final int titleblack = 2131034130;
        public static final int white = 2131034112;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099648;
        public static final int activity_vertical_margin = 2131099649;
    }

    public static final class drawable {
        public static final int aboard = 2130837504;
        public static final int aboard_down = 2130837505;
        public static final int aboard_down_32 = 2130837506;
        public static final int aboard_no = 2130837507;
        public static final int aboard_no_32 = 2130837508;
        public static final int aboard_up = 2130837509;
        public static final int aboard_up_32 = 2130837510;
        public static final int aboard_up_down = 2130837511;
        public static final int aboard_up_down_32 = 2130837512;
        public static final int all_student_32 = 2130837513;
        public static final int all_student_white_32 = 2130837514;
        public static final int bg_layout_shape = 2130837515;
        public static final int blue_point_32 = 2130837516;
        public static final int bottom_layout_selector = 2130837517;
        public static final int bottom_select = 2130837518;
        public static final int bottom_unselect = 2130837519;
        public static final int btn_exit = 2130837520;
        public static final int btn_exit_32 = 2130837521;
        public static final int btn_exit_w = 2130837522;
        public static final int btn_exit_w_32 = 2130837523;
        public static final int btn_temp_32 = 2130837524;
        public static final int bus_on_32 = 2130837525;
        public static final int bus_on_white = 2130837526;
        public static final int bus_on_white_32 = 2130837527;
        public static final int camera_32 = 2130837528;
        public static final int check_32 = 2130837529;
        public static final int current = 2130837530;
        public static final int current_site_32 = 2130837531;
        public static final int dropoff = 2130837532;
        public static final int end = 2130837533;
        public static final int ic_launcher = 2130837534;
        public static final int icon_gcoding = 2130837535;
        public static final int login_button_nor = 2130837536;
        public static final int login_button_press = 2130837537;
        public static final int login_button_selector = 2130837538;
        public static final int logo = 2130837539;
        public static final int logo_144 = 2130837540;
        public static final int logo_32 = 2130837541;
        public static final int mid_layout_selector = 2130837542;
        public static final int network_32 = 2130837543;
        public static final int next_site_32 = 2130837544;
        public static final int nfc_32 = 2130837545;
        public static final int options_32 = 2130837546;
        public static final int phone_32 = 2130837547;
        public static final int red_point_32 = 2130837548;
        public static final int return_btn = 2130837549;
        public static final int route = 2130837550;
        public static final int route_32 = 2130837551;
        public static final int route_down = 2130837552;
        public static final int route_down_white = 2130837553;
        public static final int route_up = 2130837554;
        public static final int route_up_white = 2130837555;
        public static final int route_white = 2130837556;
        public static final int setting_arrow = 2130837557;
        public static final int single_layout_selector = 2130837558;
        public static final int single_select = 2130837559;
        public static final int single_unselect = 2130837560;
        public static final int site_end = 2130837561;
        public static final int site_end_1 = 2130837562;
        public static final int site_middle = 2130837563;
        public static final int site_middle_1 = 2130837564;
        public static final int site_start = 2130837565;
        public static final int site_start_1 = 2130837566;
        public static final int splash_bg = 2130837567;
        public static final int splash_bg1 = 2130837568;
        public static final int splash_bg2 = 2130837569;
        public static final int start = 2130837570;
        public static final int student_icon = 2130837571;
        public static final int switch_down = 2130837572;
        public static final int switch_up = 2130837573;
        public static final int time = 2130837574;
        public static final int time_32 = 2130837575;
        public static final int top_layout_selector = 2130837576;
        public static final int top_select = 2130837577;
        public static final int top_unselect = 2130837578;
        public static final int user = 2130837579;
    }

    public static final class id {
        public static final int aboard_status_switch_false = 2131361838;
        public static final int aboard_status_switch_group = 2131361836;
        public static final int aboard_status_switch_layout = 2131361835;
        public static final int aboard_status_switch_true = 2131361837;
        public static final int adjust_site = 2131361830;
        public static final int allow_check = 2131361832;
        public static final int bluetooth_le = 2131361861;
        public static final int bluetooth_mode_group = 2131361859;
        public static final int bluetooth_mode_layout = 2131361858;
        public static final int bluetooth_ne = 2131361860;
        public static final int bmapView = 2131361826;
        public static final int body_temp_layout = 2131361862;
        public static final int body_temp_option = 2131361863;
        public static final int body_temp_option_value = 2131361864;
        public static final int btn_map = 2131361818;
        public static final int bus_site_layout = 2131361827;
        public static final int button_app_download = 2131361873;
        public static final int button_app_upgrade = 2131361872;
        public static final int button_audio = 2131361815;
        public static final int button_body_temp = 2131361798;
        public static final int button_camera = 2131361794;
        public static final int button_check = 2131361799;
        public static final int button_current_site = 2131361795;
        public static final int button_exit = 2131361800;
        public static final int button_next_site = 2131361796;
        public static final int button_nfc_receiver = 2131361797;
        public static final int button_photo = 2131361814;
        public static final int button_return = 2131361817;
        public static final int button_submit = 2131361816;
        public static final int camera_cancel = 2131361887;
        public static final int camera_enable_false = 2131361848;
        public static final int camera_enable_group = 2131361847;
        public static final int camera_enable_layout = 2131361846;
        public static final int camera_enable_true = 2131361849;
        public static final int camera_photo = 2131361885;
        public static final int camera_retry = 2131361884;
        public static final int camera_rotate_group = 2131361851;
        public static final int camera_rotate_layout = 2131361850;
        public static final int camera_rotate_left = 2131361853;
        public static final int camera_rotate_none = 2131361852;
        public static final int camera_rotate_right = 2131361854;
        public static final int camera_save = 2131361886;
        public static final int camera_size_layout = 2131361855;
        public static final int camera_size_option = 2131361856;
        public static final int camera_size_option_value = 2131361857;
        public static final int camera_surfaceview = 2131361813;
        public static final int camera_time = 2131361883;
        public static final int camera_vedio = 2131361888;
        public static final int card_address_layout = 2131361843;
        public static final int card_address_option = 2131361844;
        public static final int card_address_option_value = 2131361845;
        public static final int check_busName = 2131361809;
        public static final int check_downCount = 2131361811;
        public static final int check_down_site = 2131361833;
        public static final int check_errorCount = 2131361812;
        public static final int check_speak_number = 2131361834;
        public static final int check_upCount = 2131361810;
        public static final int editText = 2131361819;
        public static final int editText_Altitude = 2131361825;
        public static final int editText_Latitude = 2131361823;
        public static final int editText_Longitude = 2131361822;
        public static final int editText_SerialNo = 2131361820;
        public static final int editText_Speed = 2131361824;
        public static final int editText_Time = 2131361821;
        public static final int image_preview = 2131361882;
        public static final int image_return = 2131361890;
        public static final int image_user = 2131361802;
        public static final int imageview_relation = 2131361865;
        public static final int layout_app_upgrade = 2131361871;
        public static final int layout_button = 2131361793;
        public static final int layout_camera = 2131361828;
        public static final int layout_global_settion = 2131361829;
        public static final int layout_relation = 2131361806;
        public static final int layout_student = 2131361801;
        public static final int nfc_receiver_base = 2131361841;
        public static final int nfc_receiver_bluetooth = 2131361842;
        public static final int nfc_receiver_group = 2131361840;
        public static final int nfc_receiver_layout = 2131361839;
        public static final int progressbar_waiting = 2131361877;
        public static final int relation_0 = 2131361867;
        public static final int relation_1 = 2131361868;
        public static final int relation_count = 2131361807;
        public static final int relation_title = 2131361866;
        public static final int site_name = 2131361792;
        public static final int site_timeset = 2131361891;
        public static final int switch_adjust_site = 2131361831;
        public static final int text_aboard_status = 2131361805;
        public static final int text_domainName = 2131361874;
        public static final int text_exit = 2131361881;
        public static final int text_header_aboard_status = 2131361879;
        public static final int text_header_logo = 2131361878;
        public static final int text_machineModel = 2131361876;
        public static final int text_options = 2131361880;
        public static final int text_serialNumber = 2131361875;
        public static final int update_progress = 2131361869;
        public static final int user_block = 2131361804;
        public static final int user_layout = 2131361892;
        public static final int user_list_layout = 2131361889;
        public static final int user_name = 2131361803;
        public static final int versionNumber = 2131361870;
        public static final int viewPager = 2131361808;
    }

    public static final class layout {
        public static final int bus_site_item = 2130903040;
        public static final int button_info = 2130903041;
        public static final int card_info_student = 2130903042;
        public static final int check_student = 2130903043;
        public static final int gps = 2130903044;
        public static final int main = 2130903045;
        public static final int main_pad = 2130903046;
        public static final int preference = 2130903047;
        public static final int relation_item = 2130903048;
        public static final int relation_table = 2130903049;
        public static final int softupdate_progress = 2130903050;
        public static final int splash = 2130903051;
        public static final int titlebar = 2130903052;
        public static final int user_camera = 2130903053;
        public static final int user_list = 2130903054;
        public static final int user_list_item = 2130903055;
    }

    public static final class string {
        public static final int aboard_status_down = 2131165233;
        public static final int aboard_status_up = 2131165232;
        public static final int action_settings = 2131165188;
        public static final int app_name = 2131165184;
        public static final int button_about = 2131165206;
        public static final int button_add = 2131165214;
        public static final int button_all_user = 2131165197;
        public static final int button_camera = 2131165201;
        public static final int button_camera_auto = 2131165203;
        public static final int button_camera_hand = 2131165202;
        public static final int button_cancel = 2131165210;
        public static final int button_download = 2131165199;
        public static final int button_exit = 2131165205;
        public static final int button_hand = 2131165200;
        public static final int button_options = 2131165208;
        public static final int button_photo = 2131165213;
        public static final int button_retry = 2131165212;
        public static final int button_search = 2131165207;
        public static final int button_send = 2131165209;
        public static final int button_splash = 2131165204;
        public static final int button_upgrade = 2131165198;
        public static final int button_video = 2131165211;
        public static final int company = 2131165189;
        public static final int company_nb = 2131165190;
        public static final int current_site = 2131165185;
        public static final int cut_line = 2131165215;
        public static final int field_aboard_status = 2131165231;
        public static final int field_grade = 2131165228;
        public static final int field_name = 2131165227;
        public static final int field_relation = 2131165230;
        public static final int field_teacher = 2131165229;
        public static final int hello_world = 2131165187;
        public static final int next_site = 2131165186;
        public static final int prompt_camera_time = 2131165221;
        public static final int prompt_grade = 2131165225;
        public static final int prompt_name = 2131165224;
        public static final int prompt_return_map = 2131165223;
        public static final int prompt_search_user = 2131165220;
        public static final int prompt_serial_no = 2131165222;
        public static final int prompt_teacher = 2131165226;
        public static final int prompt_user_scope = 2131165219;
        public static final int relation_image = 2131165217;
        public static final int title_camera = 2131165218;
        public static final int title_check_student = 2131165196;
        public static final int title_copyright = 2131165193;
        public static final int title_main = 2131165194;
        public static final int title_options = 2131165195;
        public static final int user_image = 2131165216;
        public static final int website = 2131165191;
        public static final int website_short = 2131165192;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296256;
        public static final int AppTheme = 2131296257;
        public static final int CustomWindowTitleBackground = 2131296258;
        public static final int base_layout = 2131296261;
        public static final int bg_line = 2131296264;
        public static final int bottom_layout = 2131296267;
        public static final int img_arrow = 2131296263;
        public static final int mid_layout = 2131296266;
        public static final int myStyle = 2131296259;
        public static final int single_layout = 2131296268;
        public static final int top_layout = 2131296265;
        public static final int usertext = 2131296262;
        public static final int wrap_layout = 2131296260;
    }

    public static final class xml {
        public static final int nfc_tech_filter = 2130968576;
    }
}
