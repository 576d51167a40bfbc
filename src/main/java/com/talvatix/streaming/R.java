package com.talvatix.streaming;

public final class R {

    public static final class color {
        public static int black = 2131099682;
        public static int light_gray = 2131099764;
        public static int talvatix_purple = 2131100419;
        public static int purple_200 = 2131100429;
        public static int purple_500 = 2131100430;
        public static int purple_700 = 2131100431;
        public static int teal_200 = 2131100444;
        public static int teal_700 = 2131100445;
        public static int white = 2131100451;

        private color() {
        }
    }

    public static final class drawable {
        public static int arrow_back_24px = 2131230839;
        public static int carousel_item_background = 2131230850;
        public static int chevron_right_24px = 2131230852;
        public static int clock_icon = 2131230853;
        public static int info_bubble = 2131230981;
        public static int play_button = 2131231055;
        public static int stream_icon = 2131231057;
        public static int stream_shield_logo_no_bg = 2131231058;
        public static int support_faq = 2131231059;
        public static int support_header = 2131231060;
        public static int support_invite = 2131231061;
        public static int support_live_chat = 2131231062;
        public static int support_logout = 2131231063;
        public static int support_room_request = 2131231064;
        public static int support_ticket = 2131231065;
        public static int top_border = 2131231070;

        private drawable() {
        }
    }

    public static final class id {
        public static int ConstraintLayout = 2131361796;
        public static int action_streamFragment_to_faqFragment = 2131361862;
        public static int action_streamFragment_to_inviteFamilyMemberFragment = 2131361863;
        public static int action_streamFragment_to_liveChatFragment = 2131361864;
        public static int action_streamFragment_to_roomRequestFragment = 2131361865;
        public static int action_streamFragment_to_ticketFragment = 2131361866;
        public static int bottomSheetDragHandleView = 2131361900;
        public static int cameras_error_text = 2131361908;
        public static int carousel_horizontal_guideline_1 = 2131361911;
        public static int carousel_horizontal_guideline_2 = 2131361912;
        public static int carousel_horizontal_guideline_3 = 2131361913;
        public static int carousel_play_icon = 2131361914;
        public static int carousel_text_view = 2131361915;
        public static int carousel_thumbnail_image = 2131361916;
        public static int carousel_vertical_guideline_1 = 2131361917;
        public static int carousel_vertical_guideline_2 = 2131361918;
        public static int carousel_vertical_guideline_3 = 2131361919;
        public static int carousel_vertical_guideline_4 = 2131361920;
        public static int email_field = 2131361997;
        public static int email_label = 2131361998;
        public static int family_member_email_field = 2131362058;
        public static int family_member_email_label = 2131362059;
        public static int family_member_relation_label = 2131362060;
        public static int family_member_relation_parent_guardian_option = 2131362061;
        public static int family_member_relation_radio_group = 2131362062;
        public static int family_member_relation_relative_option = 2131362063;
        public static int faqFragment = 2131362064;
        public static int faq_item_arrow = 2131362065;
        public static int faq_item_content = 2131362066;
        public static int faq_item_title = 2131362067;
        public static int faq_recycler_view = 2131362068;
        public static int faq_toolbar = 2131362069;
        public static int faq_top_bar = 2131362070;
        public static int full_name_field = 2131362095;
        public static int full_name_label = 2131362096;
        public static int inviteFamilyMemberFragment = 2131362130;
        public static int invite_family_member_toolbar = 2131362131;
        public static int invite_family_member_top_bar = 2131362132;
        public static int liveChatFragment = 2131362150;
        public static int live_chat_back_button = 2131362151;
        public static int live_chat_web_view = 2131362152;
        public static int login_allowance_card = 2131362154;
        public static int login_allowance_sheet_text = 2131362155;
        public static int login_allowance_text = 2131362156;
        public static int nav_graph = 2131362223;
        public static int preschool_field = 2131362286;
        public static int preschool_label = 2131362287;
        public static int roomRequestFragment = 2131362303;
        public static int room_request_explanation_view = 2131362304;
        public static int room_request_progress_bar = 2131362305;
        public static int room_request_toolbar = 2131362306;
        public static int room_request_top_bar = 2131362307;
        public static int select_child_layout = 2131362333;
        public static int select_child_text_view = 2131362334;
        public static int select_class_layout = 2131362335;
        public static int select_class_text_view = 2131362336;
        public static int send_invite_button = 2131362340;
        public static int send_ticket_button = 2131362341;
        public static int session_window_card = 2131362342;
        public static int session_window_sheet_text = 2131362343;
        public static int session_window_text = 2131362344;
        public static int streamFragment = 2131362384;
        public static int stream_constraint_layout = 2131362385;
        public static int stream_horizontal_guideline_1 = 2131362386;
        public static int stream_horizontal_guideline_2 = 2131362387;
        public static int stream_progress_bar = 2131362388;
        public static int stream_recycler_view = 2131362389;
        public static int stream_shield_agree_button = 2131362390;
        public static int stream_shield_banner = 2131362391;
        public static int stream_shield_info_bubble = 2131362392;
        public static int stream_shield_text = 2131362393;
        public static int stream_vertical_guideline_1 = 2131362394;
        public static int stream_video_view = 2131362395;
        public static int submit_room_request_button = 2131362400;
        public static int support_faq_button = 2131362402;
        public static int support_faq_text = 2131362403;
        public static int support_invite_button = 2131362404;
        public static int support_invite_text = 2131362405;
        public static int support_live_chat_button = 2131362406;
        public static int support_live_chat_text = 2131362407;
        public static int support_logout_button = 2131362408;
        public static int support_logout_text = 2131362409;
        public static int support_menu_button = 2131362410;
        public static int support_menu_button_text = 2131362411;
        public static int support_menu_title = 2131362412;
        public static int support_room_request_button = 2131362413;
        public static int support_room_request_text = 2131362414;
        public static int support_ticket_button = 2131362415;
        public static int support_ticket_text = 2131362416;
        public static int ticketFragment = 2131362450;
        public static int ticket_details_field = 2131362451;
        public static int ticket_details_label = 2131362452;
        public static int ticket_toolbar = 2131362453;
        public static int ticket_top_bar = 2131362454;

        private id() {
        }
    }

    public static final class layout {
        public static int carousel_item = 2131558429;
        public static int faq_item = 2131558457;
        public static int fragment_faq = 2131558459;
        public static int fragment_invite_family_member = 2131558460;
        public static int fragment_live_chat = 2131558461;
        public static int fragment_room_request = 2131558462;
        public static int fragment_stream = 2131558463;
        public static int fragment_ticket = 2131558464;
        public static int login_allowance_sheet = 2131558469;
        public static int session_window_sheet = 2131558556;
        public static int stream_shield_dialog = 2131558557;
        public static int support_bottom_sheet = 2131558558;

        private layout() {
        }
    }

    public static final class navigation {
        public static int nav_graph = 2131755008;

        private navigation() {
        }
    }

    public static final class raw {
        public static int dashboard_video = 2131886080;

        private raw() {
        }
    }

    public static final class string {
        public static int agree = 2131951643;
        public static int back = 2131951647;
        public static int carousel_item_background = 2131951665;
        public static int carousel_item_thumbnail = 2131951666;
        public static int email_label_text = 2131951732;
        public static int family_member_email_label_text = 2131951794;
        public static int family_member_relation_label_text = 2131951795;
        public static int family_member_relation_parent_guardian = 2131951796;
        public static int family_member_relation_relative = 2131951797;
        public static int faq_change_username_password_answer = 2131951798;
        public static int faq_change_username_password_question = 2131951799;
        public static int faq_no_video_answer = 2131951800;
        public static int faq_no_video_question = 2131951801;
        public static int faq_passwordless_login_answer = 2131951802;
        public static int faq_passwordless_login_question = 2131951803;
        public static int faq_pbj_answer = 2131951804;
        public static int faq_pbj_question = 2131951805;
        public static int faq_register_family_answer = 2131951806;
        public static int faq_register_family_question = 2131951807;
        public static int faq_secure_viewing_answer = 2131951808;
        public static int faq_secure_viewing_question = 2131951809;
        public static int faq_sessions_answer = 2131951810;
        public static int faq_sessions_question = 2131951811;
        public static int full_name_label_text = 2131951822;
        public static int loading = 2131951837;
        public static int login_allowance_info = 2131951839;
        public static int no_cameras_available = 2131951945;
        public static int open = 2131951950;
        public static int placeholder_text = 2131951960;
        public static int play_button = 2131951961;
        public static int preschool_label_text = 2131951963;
        public static int room_request_explanation = 2131951969;
        public static int send = 2131951976;
        public static int session_limit_reached = 2131951977;
        public static int session_timeout_confirm = 2131951978;
        public static int session_timeout_message = 2131951979;
        public static int session_timeout_title = 2131951980;
        public static int session_window_info = 2131951981;
        public static int session_window_limits = 2131951982;
        public static int session_window_timer_template = 2131951983;
        public static int stream_shield_banner = 2131951988;
        public static int stream_shield_logo_content_description = 2131951989;
        public static int stream_shield_message1 = 2131951990;
        public static int stream_shield_message2 = 2131951991;
        public static int stream_shield_message3 = 2131951992;
        public static int stream_shield_message4 = 2131951993;
        public static int stream_shield_message5 = 2131951994;
        public static int submit = 2131951995;
        public static int support_close_menu_text = 2131951998;
        public static int support_faq_description = 2131951999;
        public static int support_invite_description = 2131952000;
        public static int support_live_chat_description = 2131952001;
        public static int support_logout_description = 2131952002;
        public static int support_menu_button_text = 2131952003;
        public static int support_menu_title = 2131952004;
        public static int support_room_request_description = 2131952005;
        public static int support_ticket_description = 2131952006;
        public static int support_ticket_title = 2131952007;
        public static int ticket_details_label_text = 2131952011;
        public static int title_activity_stream = 2131952024;
        public static int viewing_session_limits = 2131952030;

        private string() {
        }
    }

    public static final class style {
        public static int DialogFade = 2132017443;
        public static int MaterialAlertDialog_App_Title_Text = 2132017479;
        public static int ThemeOverlay_App_Button = 2132017853;
        public static int ThemeOverlay_App_MaterialAlertDialog = 2132017854;
        public static int Theme_TALVATIXPlatformViewer = 2132017852;
        public static int Widget_App_Button = 2132017971;

        private style() {
        }
    }

    private R() {
    }
}
