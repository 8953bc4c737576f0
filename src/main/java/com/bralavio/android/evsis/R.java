package com.bralavio.android.evsis;

/** Resource identifiers. */
public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static final int black = 0x7f060022;
        public static final int white = 0x7f0600e7;
        public static final int sky_blue = 0x7f0600da;
        public static final int teal_200 = 0x7f0600e1;
        public static final int teal_700 = 0x7f0600e2;
        public static final int purple_200 = 0x7f0600d0;
        public static final int purple_500 = 0x7f0600d1;
        public static final int purple_700 = 0x7f0600d2;
    }

    public static final class string {
        private string() {}
        public static final int app_name = 0x7f110044;
        public static final int google_app_id = 0x7f110091;
        public static final int default_web_client_id = 0x7f110072;
        public static final int gcm_defaultSenderId = 0x7f11008c;
        public static final int google_api_key = 0x7f110090;
        public static final int google_crash_reporting_api_key = 0x7f110092;
        public static final int google_storage_bucket = 0x7f110093;
        public static final int project_id = 0x7f1100ec;
        public static final int buildMode = 0x7f110049;
        public static final int common_cancel = 0x7f110055;
        public static final int aid_description = 0x7f11003f;
        public static final int message_network_connect_fail = 0x7f1100bc;
        public static final int common_no = 0x7f110068;
        public static final int common_yes = 0x7f11006e;
        public static final int message_check_nfc_open_state = 0x7f1100b7;
        public static final int message_server_connect_error = 0x7f1100bd;
        public static final int message_check_nfc = 0x7f1100b6;
        public static final int message_alnozo_permission = 0x7f1100b8;
        public static final int permission_location = 0x7f1100eb;
        public static final int message_check_network_state = 0x7f1100b5;
        public static final int alnozo_alert_info = 0x7f1100a0;
        public static final int common_confirm = 0x7f110056;
        public static final int message_need_permission_grant = 0x7f1100bb;
        public static final int common_exit = 0x7f110057;
        public static final int common_setting = 0x7f11006b;
        public static final int common_move_setting = 0x7f110067;
        public static final int message_need_location_service = 0x7f1100ba;
        public static final int common_reconnect = 0x7f11006a;
        public static final int apdu_service_desc = 0x7f110043;
        public static final int message_need_app_update = 0x7f1100b9;
        public static final int alert_app_permission = 0x7f110040;
        public static final int alert_msg_app_quit = 0x7f110041;
    }

    public static final class layout {
        private layout() {}
        public static final int activity_main = 0x7f0c001d;
        public static final int activity_splash = 0x7f0c001e;
        public static final int alnozo_location_explain = 0x7f0c003f;
    }

    public static final class drawable {
        private drawable() {}
        public static final int ic_launcher_background = 0x7f08007f;
        public static final int ic_launcher_foreground = 0x7f080080;
        public static final int ico_evsis_b = 0x7f080086;
        public static final int ico_evsis_w = 0x7f080087;
        public static final int splash = 0x7f0800b2;
    }

    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher = 0x7f0e0000;
        public static final int ic_launcher_b = 0x7f0e0001;
        public static final int ic_launcher_round = 0x7f0e0002;
    }

    public static final class id {
        private id() {}
        public static final int webview_main = 0x7f0901ff;
    }

    public static final class style {
        private style() {}
        public static final int Theme_Evsis = 0x7f1201a5;
        public static final int Theme_Evsis_NoActionBar = 0x7f1201a6;
    }

    public static final class xml {
        private xml() {}
        public static final int apduservice = 0x7f140001;
        public static final int backup_rules = 0x7f140002;
        public static final int data_extraction_rules = 0x7f140003;
        public static final int network_security_config = 0x7f140005;
    }
}
