package com.garmenix.printer.agent;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int brand_orange = 0x7f050021;
        public static int brand_orange_dark = 0x7f050022;
        public static int danger_red = 0x7f050031;
        public static int ink = 0x7f050062;
        public static int ink_muted = 0x7f050063;
        public static int success_green = 0x7f0502ff;
        public static int surface = 0x7f050300;
        public static int warning_amber = 0x7f050309;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_bg = 0x7f070090;
        public static int ic_launcher_fg = 0x7f070091;
        public static int ic_launcher_foreground = 0x7f070092;
        public static int ic_printer = 0x7f07009a;
        public static int menu_icon_squircle = 0x7f0700b1;
        public static int menu_pair_bg = 0x7f0700b2;
        public static int setup_hint_bg = 0x7f0700e6;
        public static int status_chip_bg = 0x7f0700e7;
        public static int wizard_option_bg = 0x7f0700eb;
        public static int garmenix_logo = 0x7f0700ec;
    }

    public static final class id {
        private id() {}

        public static int action_about = 0x7f080033;
        public static int action_change_store = 0x7f08003b;
        public static int action_discover = 0x7f08003e;
        public static int action_fullscreen = 0x7f080040;
        public static int action_logs = 0x7f080042;
        public static int action_maintenance = 0x7f080043;
        public static int action_printers = 0x7f080049;
        public static int action_reload = 0x7f08004a;
        public static int action_resync = 0x7f08004b;
        public static int action_settings = 0x7f08004c;
        public static int action_unpair = 0x7f08004e;
        public static int appbar = 0x7f08005b;
        public static int btn_add_kitchen = 0x7f08006e;
        public static int btn_add_receipt = 0x7f08006f;
        public static int btn_advanced_toggle = 0x7f080070;
        public static int btn_clear_cache = 0x7f080071;
        public static int btn_clear_dedup = 0x7f080072;
        public static int btn_clear_dedup_all = 0x7f080073;
        public static int btn_clear_dlq = 0x7f080074;
        public static int btn_clear_logs = 0x7f080075;
        public static int btn_clear_queue = 0x7f080076;
        public static int btn_close = 0x7f080077;
        public static int btn_connect_code = 0x7f080078;
        public static int btn_discover = 0x7f080079;
        public static int btn_factory_reset = 0x7f08007a;
        public static int btn_logs = 0x7f08007b;
        public static int btn_maintenance = 0x7f08007c;
        public static int btn_manage = 0x7f08007d;
        public static int btn_manual_add = 0x7f08007e;
        public static int btn_primary = 0x7f08007f;
        public static int btn_printers = 0x7f080080;
        public static int btn_probe = 0x7f080081;
        public static int btn_refresh = 0x7f080082;
        public static int btn_refresh_logs = 0x7f080083;
        public static int btn_repair = 0x7f080084;
        public static int btn_resync = 0x7f080085;
        public static int btn_save = 0x7f080086;
        public static int btn_scan = 0x7f080087;
        public static int btn_scan_bt = 0x7f080088;
        public static int btn_scan_qr = 0x7f080089;
        public static int btn_secondary = 0x7f08008a;
        public static int btn_test = 0x7f08008b;
        public static int btn_test_print = 0x7f08008c;
        public static int btn_unpair = 0x7f08008d;
        public static int btn_wizard = 0x7f08008e;
        public static int busy = 0x7f08008f;
        public static int content = 0x7f0800ab;
        public static int et_agent_name = 0x7f0800e1;
        public static int et_central = 0x7f0800e2;
        public static int et_code = 0x7f0800e3;
        public static int et_poll = 0x7f0800e4;
        public static int et_retry = 0x7f0800e5;
        public static int et_retry_delay = 0x7f0800e6;
        public static int et_timeout = 0x7f0800e7;
        public static int et_url = 0x7f0800e8;
        public static int fab_reload = 0x7f0800ec;
        public static int fab_settings = 0x7f0800ed;
        public static int footer = 0x7f0800fb;
        public static int item_about = 0x7f08011c;
        public static int item_advanced = 0x7f08011d;
        public static int item_discover = 0x7f08011e;
        public static int item_pair = 0x7f08011f;
        public static int item_printers = 0x7f080120;
        public static int item_reload = 0x7f080121;
        public static int layout_advanced = 0x7f080127;
        public static int layout_printer = 0x7f080128;
        public static int ll_advanced_content = 0x7f080131;
        public static int ll_advanced_header = 0x7f080132;
        public static int progress = 0x7f0801a4;
        public static int root = 0x7f0801b0;
        public static int rv_devices = 0x7f0801b3;
        public static int rv_printers = 0x7f0801b4;
        public static int scroll = 0x7f0801ba;
        public static int setup_content = 0x7f0801cc;
        public static int sheet_version = 0x7f0801cf;
        public static int sw_enabled = 0x7f0801f4;
        public static int sw_printer = 0x7f0801f5;
        public static int swipe_refresh = 0x7f0801f6;
        public static int switch_printer = 0x7f0801f7;
        public static int toolbar = 0x7f08021b;
        public static int tv_advanced_chevron = 0x7f080227;
        public static int tv_approved = 0x7f080228;
        public static int tv_config = 0x7f080229;
        public static int tv_connected = 0x7f08022a;
        public static int tv_diagnostics = 0x7f08022b;
        public static int tv_edge_hint = 0x7f08022c;
        public static int tv_logs = 0x7f08022d;
        public static int tv_meta = 0x7f08022e;
        public static int tv_name = 0x7f08022f;
        public static int tv_network = 0x7f080230;
        public static int tv_paper_badge = 0x7f080231;
        public static int tv_printer = 0x7f080232;
        public static int tv_printer_detail = 0x7f080233;
        public static int tv_printer_name = 0x7f080234;
        public static int tv_status = 0x7f080235;
        public static int tv_status_badge = 0x7f080236;
        public static int tv_step = 0x7f080237;
        public static int tv_storage = 0x7f080238;
        public static int tv_store_header = 0x7f080239;
        public static int tv_store_host = 0x7f08023a;
        public static int tv_store_status = 0x7f08023b;
        public static int tv_subtitle = 0x7f08023c;
        public static int tv_summary = 0x7f08023d;
        public static int tv_target = 0x7f08023e;
        public static int tv_title = 0x7f08023f;
        public static int tv_token = 0x7f080240;
        public static int tv_uuid = 0x7f080241;
        public static int webview = 0x7f080250;
    }

    public static final class layout {
        private layout() {}

        public static int activity_discovery = 0x7f0b001c;
        public static int activity_logs = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;
        public static int activity_maintenance = 0x7f0b001f;
        public static int activity_printer_wizard = 0x7f0b0020;
        public static int activity_printers = 0x7f0b0021;
        public static int activity_readiness = 0x7f0b0022;
        public static int activity_settings = 0x7f0b0023;
        public static int activity_setup = 0x7f0b0024;
        public static int item_discovery = 0x7f0b0037;
        public static int item_printer = 0x7f0b0038;
        public static int sheet_main_menu = 0x7f0b0075;
    }

    public static final class menu {
        private menu() {}

        public static int main_menu = 0x7f0d0000;
        public static int printer_dashboard_menu = 0x7f0d0001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class string {
        private string() {}

        public static int about_server = 0x7f11001b;
        public static int about_title = 0x7f11001c;
        public static int about_version = 0x7f11001d;
        public static int action_add_printer = 0x7f11001e;
        public static int action_back = 0x7f11001f;
        public static int action_continue = 0x7f110020;
        public static int action_save = 0x7f110021;
        public static int action_test_connection = 0x7f110022;
        public static int agent_name = 0x7f110023;
        public static int app_name = 0x7f110025;
        public static int error_key_required = 0x7f11003c;
        public static int error_url_required = 0x7f11003d;
        public static int hint_agent_name = 0x7f110042;
        public static int hint_central_url = 0x7f110043;
        public static int hint_poll_interval = 0x7f110044;
        public static int hint_timeout = 0x7f110045;
        public static int hint_garmenix_url = 0x7f110046;
        public static int menu_about = 0x7f110078;
        public static int menu_advanced = 0x7f110079;
        public static int menu_change_store = 0x7f11007a;
        public static int menu_discover = 0x7f11007b;
        public static int menu_fullscreen = 0x7f11007c;
        public static int menu_logs = 0x7f11007d;
        public static int menu_maintenance = 0x7f11007e;
        public static int menu_printers = 0x7f11007f;
        public static int menu_reload = 0x7f110080;
        public static int menu_resync = 0x7f110081;
        public static int menu_settings = 0x7f110082;
        public static int menu_unpair = 0x7f110083;
        public static int notif_channel_desc = 0x7f1100c2;
        public static int notif_channel_name = 0x7f1100c3;
        public static int notif_running = 0x7f1100c4;
        public static int notif_starting = 0x7f1100c5;
        public static int status_offline = 0x7f1100d2;
        public static int status_running = 0x7f1100d3;
        public static int status_starting = 0x7f1100d4;
        public static int title_maintenance = 0x7f1100d5;
        public static int title_printers = 0x7f1100d6;
        public static int title_settings = 0x7f1100d7;
        public static int title_setup = 0x7f1100d8;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_GarmeNixAgent = 0x7f120078;
        public static int Base_Theme_GarmeNixAgent_Light = 0x7f120079;
        public static int CardTitle = 0x7f120121;
        public static int MenuItemEmoji = 0x7f120139;
        public static int MenuItemIcon = 0x7f12013a;
        public static int MenuItemLabel = 0x7f12013b;
        public static int MenuItemLabelMuted = 0x7f12013c;
        public static int MenuItemRow = 0x7f12013d;
        public static int SectionHeader = 0x7f12015d;
        public static int Theme_GarmeNixAgent = 0x7f12027a;
        public static int Theme_GarmeNixAgent_Fullscreen = 0x7f12027b;
        public static int Theme_GarmeNixAgent_MainHost = 0x7f12027c;
        public static int Theme_GarmeNixAgent_Wizard = 0x7f12027d;
        public static int ZunCard = 0x7f120469;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f140000;
        public static int file_paths = 0x7f140001;
        public static int network_security_config = 0x7f140002;
        public static int usb_device_filter = 0x7f140003;
    }
}
