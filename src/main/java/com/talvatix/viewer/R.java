package com.talvatix.viewer;

/**
 * Main application resource identifiers.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 0x7f060022;
        public static int transparent = 0x7f060320;
        public static int white = 0x7f060323;
    }

    public static final class drawable {
        private drawable() {}
        public static int check_24px = 0x7f080083;
        public static int icon = 0x7f080104;
        public static int logo_transparent = 0x7f080106;
        public static int switch_icon = 0x7f08015a;
        public static int watchmegrow_logo = 0x7f08015f;
    }

    public static final class id {
        private id() {}
        public static int dismiss_watchmegrow_modal_button = 0x7f0a00bb;
        public static int forgot_password_button = 0x7f0a012b;
        public static int forgot_username_button = 0x7f0a012c;
        public static int get_watchmegrow_app_button = 0x7f0a0131;
        public static int login_button = 0x7f0a016c;
        public static int logo_image = 0x7f0a016d;
        public static int open_email_app_button = 0x7f0a01c6;
        public static int password_field = 0x7f0a01de;
        public static int password_label = 0x7f0a01df;
        public static int pin_input_field = 0x7f0a01e5;
        public static int register_family_button = 0x7f0a01f5;
        public static int remember_me_switch = 0x7f0a01f6;
        public static int streaming_fragment_view = 0x7f0a0259;
        public static int username_field = 0x7f0a02a9;
        public static int username_label = 0x7f0a02aa;
        public static int watchmegrow_migration_text = 0x7f0a02b5;
        public static int web_view = 0x7f0a02b6;
        public static int web_view_toolbar = 0x7f0a02b7;
        public static int web_view_top_bar = 0x7f0a02b8;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0d001c;
        public static int fragment_web_view = 0x7f0d0041;
        public static int pin_input_dialog = 0x7f0d0088;
        public static int watchmegrow_migration_dialog = 0x7f0d00a0;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0f0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f13001d;
        public static int dismiss = 0x7f130072;
        public static int forgot_password = 0x7f1300cc;
        public static int forgot_username = 0x7f1300cd;
        public static int gcm_defaultSenderId = 0x7f1300cf;
        public static int get_watchmegrow_app = 0x7f1300d3;
        public static int google_api_key = 0x7f1300d4;
        public static int google_app_id = 0x7f1300d5;
        public static int google_crash_reporting_api_key = 0x7f1300d6;
        public static int google_storage_bucket = 0x7f1300d7;
        public static int login = 0x7f1300de;
        public static int logo_description = 0x7f1300e0;
        public static int open_email_app = 0x7f13014f;
        public static int password_label_text = 0x7f130150;
        public static int pin = 0x7f130156;
        public static int pin_input_label_text = 0x7f130157;
        public static int project_id = 0x7f13015c;
        public static int register_family = 0x7f13015f;
        public static int remember_me = 0x7f130160;
        public static int username_label_text = 0x7f13019b;
        public static int watchmegrow_logo_content_description = 0x7f13019f;
    }

    public static final class style {
        private style() {}
        public static int MaterialAlertDialog_App_Title_Text = 0x7f140147;
        public static int ThemeOverlay_App_Button = 0x7f1402bd;
        public static int ThemeOverlay_App_MaterialAlertDialog = 0x7f1402be;
        public static int ThemeOverlay_App_Switch = 0x7f1402bf;
        public static int ThemeOverlay_App_TextInputLayout = 0x7f1402c0;
        public static int Theme_ExampleApp = 0x7f140271;
        public static int Widget_App_Button = 0x7f140333;
        public static int Widget_App_Switch = 0x7f140334;
        public static int Widget_App_TextInputLayout = 0x7f140335;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f160000;
        public static int data_extraction_rules = 0x7f160001;
    }
}
