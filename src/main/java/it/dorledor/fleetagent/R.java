package it.dorledor.fleetagent;

public final class R {
    private R() {}

    public static final class animator {
        public static int press_scale = 0x7f010000;
        public static int press_scale_tile = 0x7f010001;

        private animator() {}
    }

    public static final class array {
        public static int command_labels = 0x7f020000;
        public static int command_types = 0x7f020001;

        private array() {}
    }

    public static final class attr {
        public static int maxWidth = 0x7f030000;

        private attr() {}
    }

    public static final class bool {
        public static int is_tablet = 0x7f040000;
        public static int launcher_header_single_row = 0x7f040001;
        public static int sheet_centered = 0x7f040002;

        private bool() {}
    }

    public static final class color {
        public static int accent_control = 0x7f050000;
        public static int brand_500 = 0x7f050001;
        public static int btn_text_primary = 0x7f050002;
        public static int btn_text_secondary = 0x7f050003;
        public static int btn_text_text = 0x7f050004;
        public static int canvas = 0x7f050005;
        public static int danger = 0x7f050006;
        public static int danger_container = 0x7f050007;
        public static int danger_on_dark = 0x7f050008;
        public static int danger_stroke = 0x7f050009;
        public static int disabled_container = 0x7f05000a;
        public static int inverse_primary = 0x7f05000b;
        public static int inverse_surface = 0x7f05000c;

        public static int launcher_bg_default = 0x7f05000d;
        public static int launcher_text_default = 0x7f05000e;
        public static int on_danger_container = 0x7f05000f;
        public static int on_inverse_surface = 0x7f050010;
        public static int on_primary = 0x7f050011;
        public static int on_primary_container = 0x7f050012;
        public static int on_success_container = 0x7f050013;
        public static int on_warning_container = 0x7f050014;
        public static int outline = 0x7f050015;
        public static int outline_strong = 0x7f050016;
        public static int outline_variant = 0x7f050017;
        public static int primary = 0x7f050018;
        public static int primary_container = 0x7f050019;
        public static int primary_pressed = 0x7f05001a;
        public static int primary_soft = 0x7f05001b;
        public static int primary_stroke = 0x7f05001c;
        public static int ripple_on_inverse = 0x7f05001d;
        public static int ripple_on_primary = 0x7f05001e;
        public static int ripple_on_surface = 0x7f05001f;
        public static int ripple_text_button = 0x7f050020;
        public static int scrim = 0x7f050021;
        public static int success = 0x7f050022;
        public static int success_container = 0x7f050023;
        public static int success_stroke = 0x7f050024;
        public static int surface = 0x7f050025;
        public static int surface_variant = 0x7f050026;
        public static int text_disabled = 0x7f050027;
        public static int text_primary = 0x7f050028;
        public static int text_secondary = 0x7f050029;
        public static int text_tertiary = 0x7f05002a;
        public static int warning = 0x7f05002b;
        public static int warning_container = 0x7f05002c;
        public static int warning_stroke = 0x7f05002d;

        private color() {}
    }

    public static final class dimen {
        public static int button_height = 0x7f060000;
        public static int button_height_compact = 0x7f060001;
        public static int content_max_width = 0x7f060002;
        public static int icon_disk = 0x7f060003;
        public static int icon_disk_small = 0x7f060004;
        public static int icon_size = 0x7f060005;
        public static int icon_size_chip = 0x7f060006;
        public static int icon_size_small = 0x7f060007;
        public static int input_height = 0x7f060008;
        public static int kv_label_width = 0x7f060009;
        public static int logo_glyph = 0x7f06000a;
        public static int logo_tile = 0x7f06000b;
        public static int pin_dot = 0x7f06000c;
        public static int pin_key = 0x7f06000d;
        public static int pin_key_gap_h = 0x7f06000e;
        public static int pin_key_gap_v = 0x7f06000f;
        public static int radius_lg = 0x7f060010;
        public static int radius_md = 0x7f060011;
        public static int radius_sm = 0x7f060012;
        public static int radius_xl = 0x7f060013;
        public static int radius_xs = 0x7f060014;
        public static int row_min_height_1line = 0x7f060015;
        public static int row_min_height_2line = 0x7f060016;
        public static int row_padding_h = 0x7f060017;
        public static int screen_margin = 0x7f060018;
        public static int section_gap = 0x7f060019;
        public static int section_title_gap = 0x7f06001a;
        public static int setup_max_width = 0x7f06001b;
        public static int sheet_max_width = 0x7f06001c;
        public static int snackbar_max_width = 0x7f06001d;
        public static int space_1 = 0x7f06001e;
        public static int space_10 = 0x7f06001f;
        public static int space_12 = 0x7f060020;
        public static int space_16 = 0x7f060021;
        public static int space_2 = 0x7f060022;
        public static int space_3 = 0x7f060023;
        public static int space_4 = 0x7f060024;
        public static int space_5 = 0x7f060025;
        public static int space_6 = 0x7f060026;
        public static int space_8 = 0x7f060027;
        public static int text_display = 0x7f060028;
        public static int text_display_line = 0x7f060029;
        public static int text_pin = 0x7f06002a;
        public static int tile_extra_width = 0x7f06002b;
        public static int top_bar_height = 0x7f06002c;

        private dimen() {}
    }

    public static final class drawable {
        public static int bg_button_inverse = 0x7f070000;
        public static int bg_button_primary = 0x7f070001;
        public static int bg_button_secondary = 0x7f070002;
        public static int bg_button_text = 0x7f070003;
        public static int bg_callout_info = 0x7f070004;
        public static int bg_callout_neutral = 0x7f070005;
        public static int bg_callout_warning = 0x7f070006;
        public static int bg_card = 0x7f070007;
        public static int bg_chip_info = 0x7f070008;
        public static int bg_chip_neutral = 0x7f070009;
        public static int bg_chip_success = 0x7f07000a;
        public static int bg_chip_warning = 0x7f07000b;
        public static int bg_disk_danger = 0x7f07000c;
        public static int bg_disk_danger_soft = 0x7f07000d;
        public static int bg_disk_info = 0x7f07000e;
        public static int bg_disk_neutral = 0x7f07000f;
        public static int bg_disk_primary = 0x7f070010;
        public static int bg_disk_success = 0x7f070011;
        public static int bg_disk_warning = 0x7f070012;
        public static int bg_disk_warning_soft = 0x7f070013;
        public static int bg_icon_button = 0x7f070014;
        public static int bg_input = 0x7f070015;
        public static int bg_logo_tile = 0x7f070016;
        public static int bg_logo_tile_large = 0x7f070017;
        public static int bg_pin_key = 0x7f070018;
        public static int bg_pin_key_confirm = 0x7f070019;
        public static int bg_pin_key_plain = 0x7f07001a;
        public static int bg_progress_track = 0x7f07001b;
        public static int bg_row = 0x7f07001c;
        public static int bg_scan_frame = 0x7f07001d;
        public static int bg_sheet = 0x7f07001e;
        public static int bg_sheet_centered = 0x7f07001f;
        public static int bg_snackbar = 0x7f070020;
        public static int bg_status_error = 0x7f070021;
        public static int bg_status_online = 0x7f070022;
        public static int bg_status_stale = 0x7f070023;
        public static int bg_status_syncing = 0x7f070024;
        public static int bg_web_link = 0x7f070025;
        public static int cursor = 0x7f070026;
        public static int dot_empty = 0x7f070027;
        public static int dot_filled = 0x7f070028;
        public static int handle = 0x7f070029;
        public static int ic_adjustments = 0x7f07002a;
        public static int ic_arrow_down_tray = 0x7f07002b;
        public static int ic_arrow_path = 0x7f07002c;
        public static int ic_arrow_path_small = 0x7f07002d;
        public static int ic_backspace = 0x7f07002e;
        public static int ic_battery = 0x7f07002f;
        public static int ic_battery_fill = 0x7f070030;
        public static int ic_battery_outline = 0x7f070031;
        public static int ic_bolt = 0x7f070032;
        public static int ic_building = 0x7f070033;
        public static int ic_camera = 0x7f070034;
        public static int ic_cellular = 0x7f070035;
        public static int ic_chat_bubble = 0x7f070036;
        public static int ic_check = 0x7f070037;
        public static int ic_check_circle = 0x7f070038;
        public static int ic_chevron_down = 0x7f070039;
        public static int ic_chevron_right = 0x7f07003a;
        public static int ic_clock = 0x7f07003b;
        public static int ic_command = 0x7f07003c;
        public static int ic_device_phone = 0x7f07003d;
        public static int ic_document = 0x7f07003e;
        public static int ic_exclamation_circle = 0x7f07003f;
        public static int ic_exclamation_triangle = 0x7f070040;
        public static int ic_globe = 0x7f070041;
        public static int ic_information_circle = 0x7f070042;
        public static int ic_launcher_foreground = 0x7f070043;
        public static int ic_launcher_monochrome = 0x7f070044;
        public static int ic_link = 0x7f070045;
        public static int ic_lock_closed = 0x7f070046;
        public static int ic_lock_open = 0x7f070047;
        public static int ic_logo_glyph = 0x7f070048;
        public static int ic_map_pin = 0x7f070049;
        public static int ic_offline = 0x7f07004a;
        public static int ic_pencil_square = 0x7f07004b;
        public static int ic_qr_code = 0x7f07004c;
        public static int ic_server = 0x7f07004d;
        public static int ic_shield_check = 0x7f07004e;
        public static int ic_shield_exclamation = 0x7f07004f;
        public static int ic_squares = 0x7f070050;
        public static int ic_stat_agent = 0x7f070051;
        public static int ic_trash = 0x7f070052;
        public static int ic_wifi = 0x7f070053;
        public static int ic_x_mark = 0x7f070054;
        public static int step_pending = 0x7f070055;
        public static int bg_thumb_selected = 0x7f070056;
        public static int ic_paper_clip_small = 0x7f070057;

        private drawable() {}
    }

    public static final class id {
        public static int apps_card = 0x7f080000;
        public static int apps_title = 0x7f080001;
        public static int battery_bolt = 0x7f080002;
        public static int battery_icon = 0x7f080003;
        public static int battery_label = 0x7f080004;
        public static int battery_level = 0x7f080005;
        public static int bottom_bar = 0x7f080006;
        public static int bottom_divider = 0x7f080007;
        public static int callout_action = 0x7f080008;
        public static int callout_body = 0x7f080009;
        public static int callout_icon = 0x7f08000a;
        public static int callout_title = 0x7f08000b;
        public static int clock = 0x7f08000c;
        public static int content = 0x7f08000d;
        public static int dashboard = 0x7f08000e;
        public static int date = 0x7f08000f;
        public static int device_name = 0x7f080010;
        public static int device_org = 0x7f080011;
        public static int empty_body = 0x7f080012;
        public static int empty_container = 0x7f080013;
        public static int empty_disk = 0x7f080014;
        public static int empty_icon = 0x7f080015;
        public static int empty_spinner = 0x7f080016;
        public static int empty_state = 0x7f080017;
        public static int empty_title = 0x7f080018;
        public static int event_disk = 0x7f080019;
        public static int event_icon = 0x7f08001a;
        public static int event_text = 0x7f08001b;
        public static int event_time = 0x7f08001c;
        public static int events_card = 0x7f08001d;
        public static int events_toggle = 0x7f08001e;
        public static int field_code = 0x7f08001f;
        public static int field_error_icon = 0x7f080020;
        public static int field_input = 0x7f080021;
        public static int field_label = 0x7f080022;
        public static int field_server = 0x7f080023;
        public static int field_support = 0x7f080024;
        public static int footer = 0x7f080025;
        public static int frame = 0x7f080026;
        public static int grid = 0x7f080027;
        public static int header = 0x7f080028;
        public static int identity = 0x7f080029;
        public static int kiosk_callout = 0x7f08002a;
        public static int kv_label = 0x7f08002b;
        public static int kv_list = 0x7f08002c;
        public static int kv_value = 0x7f08002d;
        public static int launcher_subtitle = 0x7f08002e;
        public static int launcher_title = 0x7f08002f;
        public static int maintenance_divider = 0x7f080030;
        public static int management_card = 0x7f080031;
        public static int manual_body = 0x7f080032;
        public static int message_ack = 0x7f080033;
        public static int message_received = 0x7f080034;
        public static int message_text = 0x7f080035;
        public static int message_title = 0x7f080036;
        public static int method_body = 0x7f080037;
        public static int method_camera = 0x7f080038;
        public static int method_chevron = 0x7f080039;
        public static int method_icon = 0x7f08003a;
        public static int method_link = 0x7f08003b;
        public static int method_manual = 0x7f08003c;
        public static int method_title = 0x7f08003d;
        public static int methods_card = 0x7f08003e;
        public static int mode_callout = 0x7f08003f;
        public static int net_icon = 0x7f080040;
        public static int net_label = 0x7f080041;
        public static int onboarding = 0x7f080042;
        public static int pin_close = 0x7f080043;
        public static int pin_dots = 0x7f080044;

        public static int pin_frame = 0x7f080045;
        public static int pin_message = 0x7f080046;

        public static int pin_overlay = 0x7f080047;
        public static int pin_pad = 0x7f080048;

        public static int pin_title = 0x7f080049;
        public static int register_button = 0x7f08004a;
        public static int root = 0x7f08004b;
        public static int row_body = 0x7f08004c;
        public static int row_chevron = 0x7f08004d;

        public static int row_chip = 0x7f08004e;
        public static int row_icon = 0x7f08004f;
        public static int row_inline_body = 0x7f080050;
        public static int row_label = 0x7f080051;
        public static int row_reenroll = 0x7f080052;

        public static int row_retry = 0x7f080053;
        public static int row_value = 0x7f080054;
        public static int scan_close = 0x7f080055;
        public static int scan_hint = 0x7f080056;
        public static int scan_overlay = 0x7f080057;
        public static int scan_preview = 0x7f080058;
        public static int scroll = 0x7f080059;
        public static int setup_body = 0x7f08005a;
        public static int setup_callout = 0x7f08005b;
        public static int setup_continue = 0x7f08005c;
        public static int sheet_body = 0x7f08005d;
        public static int sheet_callouts = 0x7f08005e;
        public static int sheet_content = 0x7f08005f;
        public static int sheet_detail = 0x7f080060;
        public static int sheet_disk = 0x7f080061;
        public static int sheet_field_code = 0x7f080062;
        public static int sheet_field_server = 0x7f080063;
        public static int sheet_handle = 0x7f080064;
        public static int sheet_icon = 0x7f080065;
        public static int sheet_panel = 0x7f080066;
        public static int sheet_primary = 0x7f080067;

        public static int sheet_root = 0x7f080068;
        public static int sheet_scan_button = 0x7f080069;
        public static int sheet_scrim = 0x7f08006a;

        public static int sheet_scroll = 0x7f08006b;
        public static int sheet_secondary = 0x7f08006c;
        public static int sheet_title = 0x7f08006d;
        public static int snackbar = 0x7f08006e;
        public static int snackbar_action = 0x7f08006f;
        public static int snackbar_text = 0x7f080070;
        public static int status_card = 0x7f080071;
        public static int status_content = 0x7f080072;
        public static int status_detail = 0x7f080073;
        public static int status_detail_block = 0x7f080074;

        public static int status_disk = 0x7f080075;
        public static int status_icon = 0x7f080076;
        public static int status_indicators = 0x7f080077;
        public static int status_progress = 0x7f080078;
        public static int status_progress_wrap = 0x7f080079;
        public static int status_subtitle = 0x7f08007a;
        public static int status_title = 0x7f08007b;
        public static int step_detail = 0x7f08007c;
        public static int step_icon = 0x7f08007d;

        public static int step_label = 0x7f08007e;
        public static int step_spinner = 0x7f08007f;

        public static int steps = 0x7f080080;
        public static int sync_button = 0x7f080081;
        public static int tile_icon = 0x7f080082;

        public static int tile_label = 0x7f080083;
        public static int top_bar = 0x7f080084;
        public static int top_bar_divider = 0x7f080085;
        public static int top_bar_row = 0x7f080086;
        public static int top_bar_title = 0x7f080087;
        public static int report_message = 0x7f080088;
        public static int report_app = 0x7f080089;
        public static int report_files = 0x7f08008a;
        public static int report_recent = 0x7f08008b;
        public static int report_recent_scroll = 0x7f08008c;
        public static int report_recent_hint = 0x7f08008d;
        public static int report_close = 0x7f08008e;
        public static int report_paste = 0x7f08008f;
        public static int report_pick = 0x7f080090;
        public static int report_send = 0x7f080091;
        public static int report_pending = 0x7f080092;

        private id() {}
    }

    public static final class layout {
        public static int activity_launcher = 0x7f090000;
        public static int activity_main = 0x7f090001;
        public static int activity_message = 0x7f090002;
        public static int activity_qr_scan = 0x7f090003;
        public static int activity_setup = 0x7f090004;
        public static int content_dashboard = 0x7f090005;

        public static int content_onboarding = 0x7f090006;
        public static int item_app_tile = 0x7f090007;
        public static int item_event = 0x7f090008;
        public static int item_info_row = 0x7f090009;
        public static int item_kv = 0x7f09000a;
        public static int item_method = 0x7f09000b;
        public static int item_setup_step = 0x7f09000c;
        public static int sheet_confirm = 0x7f09000d;
        public static int sheet_manual = 0x7f09000e;
        public static int sheet_progress = 0x7f09000f;
        public static int sheet_result = 0x7f090010;
        public static int view_callout = 0x7f090011;

        public static int view_empty_state = 0x7f090012;
        public static int view_events_empty = 0x7f090013;
        public static int view_field = 0x7f090014;

        public static int view_launcher_identity = 0x7f090015;
        public static int view_launcher_status = 0x7f090016;
        public static int view_pin_overlay = 0x7f090017;
        public static int view_pin_pad = 0x7f090018;

        public static int view_sheet = 0x7f090019;
        public static int view_sheet_actions = 0x7f09001a;
        public static int view_sheet_header = 0x7f09001b;
        public static int view_snackbar = 0x7f09001c;
        public static int view_status_card = 0x7f09001d;
        public static int view_top_bar = 0x7f09001e;
        public static int activity_report = 0x7f09001f;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;

        private mipmap() {}
    }

    public static final class plurals {
        public static int duration_days = 0x7f0b0000;
        public static int duration_hours = 0x7f0b0001;
        public static int duration_minutes = 0x7f0b0002;
        public static int interval_minutes = 0x7f0b0003;
        public static int report_pending = 0x7f0b0004;

        private plurals() {}
    }

    public static final class string {
        public static int a11y_charging = 0x7f0c0000;
        public static int a11y_collapse = 0x7f0c0001;
        public static int a11y_expand = 0x7f0c0002;
        public static int a11y_status_indicators = 0x7f0c0003;
        public static int action_cancel = 0x7f0c0004;
        public static int action_close = 0x7f0c0005;
        public static int action_done = 0x7f0c0006;
        public static int action_register = 0x7f0c0007;
        public static int action_register_device = 0x7f0c0008;
        public static int action_resume_kiosk = 0x7f0c0009;
        public static int action_retry = 0x7f0c000a;
        public static int action_retry_enrollment = 0x7f0c000b;
        public static int action_scan_qr = 0x7f0c000c;
        public static int action_show_less = 0x7f0c000d;
        public static int action_show_more = 0x7f0c000e;
        public static int action_sync_busy = 0x7f0c000f;
        public static int action_sync_now = 0x7f0c0010;

        public static int action_understood = 0x7f0c0011;
        public static int app_installed_unmanaged = 0x7f0c0012;
        public static int app_missing = 0x7f0c0013;

        public static int app_name = 0x7f0c0014;
        public static int app_not_installed = 0x7f0c0015;
        public static int app_tap_to_update = 0x7f0c0016;
        public static int app_to_remove = 0x7f0c0017;
        public static int app_up_to_date = 0x7f0c0018;
        public static int app_update_available = 0x7f0c0019;
        public static int apps_empty = 0x7f0c001a;
        public static int callout_already_body = 0x7f0c001b;
        public static int callout_already_title = 0x7f0c001c;
        public static int callout_limited_body = 0x7f0c001d;
        public static int callout_mode_body = 0x7f0c001e;
        public static int callout_mode_title = 0x7f0c001f;
        public static int channel_messages = 0x7f0c0020;
        public static int channel_messages_desc = 0x7f0c0021;
        public static int channel_service = 0x7f0c0022;
        public static int channel_service_desc = 0x7f0c0023;
        public static int channel_updates = 0x7f0c0024;
        public static int channel_updates_desc = 0x7f0c0025;
        public static int chip_app_install = 0x7f0c0026;
        public static int chip_app_ok = 0x7f0c0027;
        public static int chip_app_update = 0x7f0c0028;
        public static int chip_device_owner = 0x7f0c0029;
        public static int chip_kiosk_active = 0x7f0c002a;
        public static int chip_kiosk_paused = 0x7f0c002b;
        public static int chip_limited = 0x7f0c002c;
        public static int deferred_battery = 0x7f0c002d;
        public static int deferred_roaming = 0x7f0c002e;
        public static int deferred_size = 0x7f0c002f;
        public static int deferred_wifi = 0x7f0c0030;
        public static int device_name_pending = 0x7f0c0031;
        public static int err_enrollment_body = 0x7f0c0032;
        public static int err_enrollment_title = 0x7f0c0033;
        public static int err_network_body = 0x7f0c0034;
        public static int err_network_title = 0x7f0c0035;
        public static int err_other_body = 0x7f0c0036;
        public static int err_other_title = 0x7f0c0037;
        public static int err_server_body = 0x7f0c0038;
        public static int err_server_title = 0x7f0c0039;
        public static int err_tls_body = 0x7f0c003a;
        public static int err_tls_title = 0x7f0c003b;
        public static int err_unauthorized_body = 0x7f0c003c;
        public static int err_unauthorized_title = 0x7f0c003d;
        public static int error_code_empty = 0x7f0c003e;
        public static int error_server_empty = 0x7f0c003f;
        public static int error_server_invalid = 0x7f0c0040;
        public static int event_command_received = 0x7f0c0041;
        public static int event_confirmation_required = 0x7f0c0042;
        public static int event_policy_updated = 0x7f0c0043;
        public static int event_provisioned = 0x7f0c0044;
        public static int event_unauthorized = 0x7f0c0045;
        public static int events_empty = 0x7f0c0046;
        public static int field_code_helper = 0x7f0c0047;
        public static int field_code_hint = 0x7f0c0048;
        public static int field_code_label = 0x7f0c0049;
        public static int field_server_helper = 0x7f0c004a;
        public static int field_server_hint = 0x7f0c004b;
        public static int field_server_label = 0x7f0c004c;
        public static int footer_version = 0x7f0c004d;
        public static int install_prompt_body = 0x7f0c004e;
        public static int install_prompt_title = 0x7f0c004f;
        public static int kiosk_paused_body = 0x7f0c0050;
        public static int kiosk_paused_title = 0x7f0c0051;
        public static int kv_organization = 0x7f0c0052;
        public static int kv_server = 0x7f0c0053;
        public static int launcher_empty_body = 0x7f0c0054;
        public static int launcher_empty_title = 0x7f0c0055;
        public static int launcher_open_failed = 0x7f0c0056;
        public static int launcher_pin_missing = 0x7f0c0057;
        public static int launcher_single_wait_body = 0x7f0c0058;
        public static int launcher_single_wait_title = 0x7f0c0059;
        public static int message_ack = 0x7f0c005a;
        public static int message_received_at = 0x7f0c005b;
        public static int message_title = 0x7f0c005c;
        public static int method_camera_body = 0x7f0c005d;

        public static int method_camera_title = 0x7f0c005e;
        public static int method_link_body = 0x7f0c005f;
        public static int method_link_title = 0x7f0c0060;
        public static int method_manual_body = 0x7f0c0061;
        public static int method_manual_title = 0x7f0c0062;
        public static int net_ethernet = 0x7f0c0063;
        public static int net_mobile = 0x7f0c0064;
        public static int net_offline = 0x7f0c0065;

        public static int net_wifi = 0x7f0c0066;
        public static int onboarding_intro = 0x7f0c0067;
        public static int onboarding_title = 0x7f0c0068;
        public static int pin_body = 0x7f0c0069;
        public static int pin_confirm = 0x7f0c006a;
        public static int pin_delete = 0x7f0c006b;
        public static int pin_dots_a11y = 0x7f0c006c;
        public static int pin_locked = 0x7f0c006d;

        public static int pin_title = 0x7f0c006e;
        public static int pin_wrong = 0x7f0c006f;
        public static int row_battery_label = 0x7f0c0071;
        public static int row_battery_optimized = 0x7f0c0072;
        public static int row_battery_optimized_body = 0x7f0c0073;
        public static int row_battery_exempt = 0x7f0c0070;
        public static int row_interval_label = 0x7f0c0074;
        public static int row_interval_mobile = 0x7f0c0075;
        public static int row_interval_saving = 0x7f0c0076;
        public static int row_kiosk_label = 0x7f0c0077;
        public static int row_kiosk_launcher = 0x7f0c0078;
        public static int row_kiosk_paused = 0x7f0c0079;
        public static int row_kiosk_single = 0x7f0c007a;
        public static int row_location_label = 0x7f0c007b;
        public static int row_location_sent = 0x7f0c007c;
        public static int row_location_waiting = 0x7f0c007d;
        public static int row_mode_full = 0x7f0c007e;
        public static int row_mode_full_body = 0x7f0c007f;

        public static int row_mode_label = 0x7f0c0080;
        public static int row_mode_limited = 0x7f0c0081;
        public static int row_mode_limited_body = 0x7f0c0082;
        public static int row_reenroll = 0x7f0c0083;
        public static int row_reenroll_body = 0x7f0c0084;
        public static int row_retry_installs = 0x7f0c0085;
        public static int row_retry_installs_body = 0x7f0c0086;

        public static int row_server_label = 0x7f0c0087;
        public static int row_update_all = 0x7f0c0088;
        public static int row_update_all_body = 0x7f0c0089;
        public static int scan_camera_unavailable = 0x7f0c008a;
        public static int scan_permission_denied = 0x7f0c008b;
        public static int scan_prompt = 0x7f0c008c;
        public static int section_activity = 0x7f0c008d;
        public static int section_apps = 0x7f0c008e;

        public static int section_maintenance = 0x7f0c008f;
        public static int section_management = 0x7f0c0090;
        public static int service_enrolling = 0x7f0c0091;
        public static int service_not_enrolled = 0x7f0c0092;
        public static int service_running = 0x7f0c0093;

        public static int service_stale = 0x7f0c0094;
        public static int setup_body = 0x7f0c0095;
        public static int setup_body_org = 0x7f0c0096;
        public static int setup_continue = 0x7f0c0097;
        public static int setup_continue_anyway = 0x7f0c0098;
        public static int setup_fail_body = 0x7f0c0099;
        public static int setup_fail_title = 0x7f0c009a;
        public static int setup_privacy = 0x7f0c009b;
        public static int setup_step_apps = 0x7f0c009c;
        public static int setup_step_apps_detail = 0x7f0c009d;
        public static int setup_step_connect = 0x7f0c009e;
        public static int setup_step_connect_generic = 0x7f0c009f;
        public static int setup_step_owner = 0x7f0c00a0;
        public static int setup_step_policy = 0x7f0c00a1;

        public static int setup_title = 0x7f0c00a2;
        public static int sheet_confirm_body = 0x7f0c00a3;
        public static int sheet_confirm_body_org = 0x7f0c00a4;
        public static int sheet_confirm_title = 0x7f0c00a5;
        public static int sheet_failure_title = 0x7f0c00a6;
        public static int sheet_invalid_body = 0x7f0c00a7;
        public static int sheet_invalid_title = 0x7f0c00a8;
        public static int sheet_manual_body = 0x7f0c00a9;
        public static int sheet_manual_title = 0x7f0c00aa;
        public static int sheet_progress_body = 0x7f0c00ab;
        public static int sheet_progress_title = 0x7f0c00ac;
        public static int sheet_success_body = 0x7f0c00ad;
        public static int sheet_success_title = 0x7f0c00ae;
        public static int sheet_timeout_body = 0x7f0c00af;
        public static int snack_kiosk_paused = 0x7f0c00b0;
        public static int snack_retry_installs = 0x7f0c00b1;

        public static int snack_update_started = 0x7f0c00b2;
        public static int status_enrolling_body = 0x7f0c00b3;

        public static int status_enrolling_title = 0x7f0c00b4;
        public static int status_never_synced = 0x7f0c00b5;
        public static int status_online_body = 0x7f0c00b6;
        public static int status_online_title = 0x7f0c00b7;
        public static int status_stale_body = 0x7f0c00b8;

        public static int status_stale_title = 0x7f0c00b9;
        public static int status_syncing_body = 0x7f0c00ba;
        public static int status_syncing_title = 0x7f0c00bb;
        public static int status_technical_detail = 0x7f0c00bc;

        public static int time_date_at = 0x7f0c00bd;
        public static int time_minutes_ago = 0x7f0c00be;
        public static int time_now = 0x7f0c00bf;
        public static int time_today_at = 0x7f0c00c0;
        public static int time_yesterday_at = 0x7f0c00c1;

        public static int top_bar_title = 0x7f0c00c2;
        public static int report_app_general = 0x7f0c00c3;
        public static int report_empty = 0x7f0c00c4;
        public static int report_failed = 0x7f0c00c5;
        public static int report_limit = 0x7f0c00c6;
        public static int report_paste_empty = 0x7f0c00c7;
        public static int report_pick_unavailable = 0x7f0c00c8;
        public static int report_queued = 0x7f0c00c9;
        public static int report_recent_none = 0x7f0c00ca;
        public static int report_remove = 0x7f0c00cb;
        public static int report_too_large = 0x7f0c00cc;
        public static int report_title = 0x7f0c00cd;
        public static int report_message_hint = 0x7f0c00ce;
        public static int report_paste = 0x7f0c00cf;
        public static int report_pick = 0x7f0c00d0;
        public static int report_send = 0x7f0c00d1;
        public static int report_recent_hint = 0x7f0c00d2;

        private string() {}
    }

    public static final class style {
        public static int TextAppearance_Fleet = 0x7f0d0000;
        public static int TextAppearance_Fleet_Body = 0x7f0d0001;
        public static int TextAppearance_Fleet_BodyLarge = 0x7f0d0002;
        public static int TextAppearance_Fleet_BodySecondary = 0x7f0d0003;
        public static int TextAppearance_Fleet_BodySmall = 0x7f0d0004;
        public static int TextAppearance_Fleet_CalloutTitle = 0x7f0d0005;
        public static int TextAppearance_Fleet_Caption = 0x7f0d0006;
        public static int TextAppearance_Fleet_Code = 0x7f0d0007;
        public static int TextAppearance_Fleet_Display = 0x7f0d0008;
        public static int TextAppearance_Fleet_EventText = 0x7f0d0009;
        public static int TextAppearance_Fleet_Headline = 0x7f0d000a;
        public static int TextAppearance_Fleet_Label = 0x7f0d000b;
        public static int TextAppearance_Fleet_LabelInput = 0x7f0d000c;
        public static int TextAppearance_Fleet_LabelSmall = 0x7f0d000d;
        public static int TextAppearance_Fleet_Pin = 0x7f0d000e;
        public static int TextAppearance_Fleet_Title = 0x7f0d000f;
        public static int TextAppearance_Fleet_TitleBar = 0x7f0d0010;
        public static int TextAppearance_Fleet_TitleLarge = 0x7f0d0011;
        public static int Theme_Fleet = 0x7f0d0012;
        public static int Theme_Fleet_Launcher = 0x7f0d0013;

        public static int Theme_Fleet_Setup = 0x7f0d0014;

        public static int Widget_Fleet = 0x7f0d0015;
        public static int Widget_Fleet_Button = 0x7f0d0016;
        public static int Widget_Fleet_Button_Primary = 0x7f0d0017;
        public static int Widget_Fleet_Button_Secondary = 0x7f0d0018;
        public static int Widget_Fleet_Button_Text = 0x7f0d0019;
        public static int Widget_Fleet_Chip = 0x7f0d001a;
        public static int Widget_Fleet_Divider = 0x7f0d001b;
        public static int Widget_Fleet_EditText = 0x7f0d001c;
        public static int Widget_Fleet_SectionTitle = 0x7f0d001d;
        public static int Widget_Fleet_Text = 0x7f0d001e;
        public static int Widget_Fleet_Text_Body = 0x7f0d001f;
        public static int Widget_Fleet_Text_BodyLarge = 0x7f0d0020;
        public static int Widget_Fleet_Text_BodySecondary = 0x7f0d0021;
        public static int Widget_Fleet_Text_BodySmall = 0x7f0d0022;
        public static int Widget_Fleet_Text_CalloutTitle = 0x7f0d0023;
        public static int Widget_Fleet_Text_Caption = 0x7f0d0024;
        public static int Widget_Fleet_Text_Display = 0x7f0d0025;
        public static int Widget_Fleet_Text_EventText = 0x7f0d0026;
        public static int Widget_Fleet_Text_Headline = 0x7f0d0027;
        public static int Widget_Fleet_Text_LabelInput = 0x7f0d0028;
        public static int Widget_Fleet_Text_LabelSmall = 0x7f0d0029;
        public static int Widget_Fleet_Text_Title = 0x7f0d002a;
        public static int Widget_Fleet_Text_TitleBar = 0x7f0d002b;
        public static int Widget_Fleet_Text_TitleLarge = 0x7f0d002c;

        private style() {}
    }

    public static final class styleable {
        public static int[] MaxWidthLinearLayout = { 0x7f030000 };
        public static int MaxWidthLinearLayout_maxWidth = 0;

        private styleable() {}
    }

    public static final class xml {
        public static int device_admin = 0x7f0f0000;

        private xml() {}
    }

}
