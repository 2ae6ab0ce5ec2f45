package site.renroren.android;

/**
 * Android resource identifiers.
 */
public final class R {
    private R() {}

    public static final class animator {
        private animator() {}
        public static int player_press = 0x7f020006;
    }

    public static final class color {
        private color() {}
        public static int player_control_foreground = 0x7f06007c;
        public static int player_touch_foreground = 0x7f06007d;
    }

    public static final class dimen {
        private dimen() {}
        public static int player_transport_spacing = 0x7f0700d8;
        public static int player_touch_ring = 0x7f0700d4;
        public static int player_touch_ring_inner = 0x7f0700d5;
        public static int player_touch_play = 0x7f0700d2;
        public static int player_touch_seek = 0x7f0700d6;
        public static int player_touch_play_padding = 0x7f0700d3;
        public static int player_touch_seek_padding = 0x7f0700d7;
        public static int player_touch_edge = 0x7f0700d1;
        public static int exo_settings_offset = 0x7f07008e;
        public static int exo_settings_main_text_size = 0x7f07008d;
        public static int exo_settings_sub_text_size = 0x7f07008f;
    }

    public static final class drawable {
        private drawable() {}
        public static int native_panel_background = 0x7f08021c;
        public static int player_audio = 0x7f08022a;
        public static int player_buffering_ring = 0x7f08022b;
        public static int player_captions_off = 0x7f08022c;
        public static int player_captions_on = 0x7f08022d;
        public static int player_cast = 0x7f08022e;
        public static int player_close = 0x7f08022f;
        public static int player_control_background = 0x7f080230;
        public static int player_controls_background = 0x7f080231;
        public static int player_forward_10 = 0x7f080232;
        public static int player_history = 0x7f080233;
        public static int player_menu_background = 0x7f080234;
        public static int player_notice_background = 0x7f080235;
        public static int player_open_file = 0x7f080236;
        public static int player_options = 0x7f080237;
        public static int player_pause = 0x7f080238;
        public static int player_picture = 0x7f080239;
        public static int player_pip = 0x7f08023a;
        public static int player_play = 0x7f08023b;
        public static int player_replay_10 = 0x7f08023c;
        public static int player_together = 0x7f08023d;
        public static int player_touch_capsule = 0x7f08023e;
        public static int player_touch_glass = 0x7f08023f;
        public static int player_touch_grouped = 0x7f080240;
        public static int player_touch_scrim = 0x7f080241;
        public static int player_waveform = 0x7f080242;
        public static int tv_banner = 0x7f08026f;
    }

    public static final class id {
        private id() {}
        public static int native_player = 0x7f0a0164;
        public static int native_player_open_document = 0x7f0a016a;
        public static int native_player_pip = 0x7f0a016d;
        public static int native_player_together = 0x7f0a0172;
        public static int native_player_cast = 0x7f0a0166;
        public static int native_player_recent_documents = 0x7f0a016e;
        public static int native_player_picture = 0x7f0a016c;
        public static int native_player_options = 0x7f0a016b;
        public static int native_player_close = 0x7f0a0167;
        public static int native_player_trailing = 0x7f0a0174;
        public static int native_player_transport = 0x7f0a0175;
        public static int native_player_timeline = 0x7f0a0170;
        public static int native_player_title = 0x7f0a0171;
        public static int native_player_ends_at = 0x7f0a0169;
        public static int native_player_seek_feedback = 0x7f0a016f;
        public static int native_player_actions = 0x7f0a0165;
        public static int native_player_destinations = 0x7f0a0168;
        public static int native_player_top_bar = 0x7f0a0173;
        public static int native_panel_action = 0x7f0a0150;
        public static int native_leave_demo = 0x7f0a014d;
        public static int native_sign_out = 0x7f0a0182;
        public static int native_enter_code = 0x7f0a014b;
        public static int native_sign_out_confirm = 0x7f0a0183;
        public static int native_request_access = 0x7f0a0180;
        public static int native_open_document = 0x7f0a014f;
        public static int native_games = 0x7f0a014c;
        public static int game_status = 0x7f0a00d9;
        public static int game_surface = 0x7f0a00da;
        public static int game_notice = 0x7f0a00d8;
        public static int game_touch_controls = 0x7f0a00db;
        public static int game_controllers = 0x7f0a00bc;
        public static int game_detail_achievements = 0x7f0a00bd;
        public static int game_detail_load = 0x7f0a00be;
        public static int game_detail_play = 0x7f0a00bf;
        public static int game_detail_resume = 0x7f0a00c0;
        public static int game_detail_rom = 0x7f0a00c1;
        public static int game_join_code = 0x7f0a00c2;
        public static int game_join_submit = 0x7f0a00c3;
        public static int game_library_controllers = 0x7f0a00c4;
        public static int game_library_grid = 0x7f0a00c5;
        public static int game_library_join = 0x7f0a00c6;
        public static int game_library_status = 0x7f0a00c7;
        public static int game_menu = 0x7f0a00c8;
        public static int game_menu_controllers = 0x7f0a00c9;
        public static int game_menu_disc = 0x7f0a00ca;
        public static int game_menu_fast_forward = 0x7f0a00cb;
        public static int game_menu_invite = 0x7f0a00cc;
        public static int game_menu_leave = 0x7f0a00cd;
        public static int game_menu_load = 0x7f0a00ce;
        public static int game_menu_players = 0x7f0a00cf;
        public static int game_menu_quit = 0x7f0a00d0;
        public static int game_menu_quit_fresh = 0x7f0a00d1;
        public static int game_menu_reset = 0x7f0a00d2;
        public static int game_menu_resume = 0x7f0a00d3;
        public static int game_menu_rewind = 0x7f0a00d4;
        public static int game_menu_save = 0x7f0a00d5;
        public static int game_menu_screenshot = 0x7f0a00d6;
        public static int game_menu_touch = 0x7f0a00d7;
        public static int native_recent_documents_panel = 0x7f0a0178;
        public static int native_recent_documents = 0x7f0a0177;
        public static int native_recent_title = 0x7f0a017f;
        public static int native_recent_list = 0x7f0a017b;
        public static int native_recent_item = 0x7f0a017a;
        public static int native_recent_resume = 0x7f0a017d;
        public static int native_recent_start_over = 0x7f0a017e;
        public static int native_recent_remove = 0x7f0a017c;
        public static int native_recent_dismiss = 0x7f0a0176;
        public static int native_recent_empty = 0x7f0a0179;
        public static int native_picture_panel = 0x7f0a0158;
        public static int native_picture_mask = 0x7f0a0157;
        public static int native_picture_fit = 0x7f0a0156;
        public static int native_picture_fill = 0x7f0a0155;
        public static int native_picture_remove_bars = 0x7f0a0159;
        public static int native_picture_smart_fill = 0x7f0a015a;
        public static int native_picture_crop_status = 0x7f0a0152;
        public static int native_picture_crop_retry = 0x7f0a0151;
        public static int native_picture_zoom = 0x7f0a015b;
        public static int native_picture_zoom_in = 0x7f0a015c;
        public static int native_picture_zoom_out = 0x7f0a015d;
        public static int native_picture_zoom_reset = 0x7f0a015f;
        public static int native_picture_zoom_percent = 0x7f0a015e;
        public static int native_picture_default = 0x7f0a0153;
        public static int native_picture_done = 0x7f0a0154;
        public static int native_document_error_message = 0x7f0a0149;
        public static int native_document_error_dismiss = 0x7f0a0148;
        public static int native_document_history_notice = 0x7f0a014a;
        public static int native_cast_controls = 0x7f0a0136;
        public static int native_cast_play_pause = 0x7f0a0137;
        public static int native_cast_return = 0x7f0a0138;
        public static int native_cast_stop = 0x7f0a0139;
        public static int native_playback_error = 0x7f0a0161;
        public static int native_playback_retry = 0x7f0a0163;
        public static int native_playback_close = 0x7f0a0160;
        public static int native_playback_error_message = 0x7f0a0162;
        public static int native_cast_subtitles = 0x7f0a013a;
        public static int native_cast_audio = 0x7f0a0135;
        public static int native_cast_track_choices = 0x7f0a013d;
        public static int native_cast_track_off = 0x7f0a013e;
        public static int native_cast_track_choice = 0x7f0a013c;
        public static int native_cast_together = 0x7f0a013b;
        public static int native_connection_status = 0x7f0a0145;
        public static int native_connection_input = 0x7f0a0143;
        public static int native_connection_code = 0x7f0a0141;
        public static int native_connection_cancel = 0x7f0a0140;
        public static int native_connection_submit = 0x7f0a0146;
        public static int native_connection_retry = 0x7f0a0144;
        public static int native_connection_dashboard = 0x7f0a0142;
        public static int native_connection_back = 0x7f0a013f;
        public static int native_saved_server = 0x7f0a0181;
        public static int native_loading_label = 0x7f0a014e;
        public static int exo_settings_listview = 0x7f0a00a8;
        public static int native_dashboard_loading = 0x7f0a0147;
    }

    public static final class layout {
        private layout() {}
        public static int exo_styled_settings_list = 0x7f0d0029;
        public static int native_playback_error = 0x7f0d0046;
        public static int native_player = 0x7f0d0047;
        public static int native_player_controls = 0x7f0d0048;
        public static int native_player_surface = 0x7f0d0049;
        public static int native_player_touch_controls = 0x7f0d004a;
        public static int native_player_tv = 0x7f0d004b;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int app_icon = 0x7f0e0000;
        public static int app_icon_background = 0x7f0e0001;
    }

    public static final class string {
        private string() {}
        public static int player_pip = 0x7f100118;
        public static int player_together = 0x7f100120;
        public static int player_audio = 0x7f100112;
        public static int player_subtitles = 0x7f10011e;
        public static int player_video = 0x7f100122;
        public static int player_settings = 0x7f10011d;
        public static int player_close = 0x7f100114;
        public static int player_open_document_description = 0x7f100116;
        public static int player_together_description = 0x7f100121;
        public static int player_cast = 0x7f100113;
        public static int player_picture = 0x7f100117;
        public static int player_recent_documents_description = 0x7f100119;
        public static int player_ends_at = 0x7f100115;
        public static int player_timeline = 0x7f10011f;
        public static int player_seek_back = 0x7f10011a;
        public static int player_seek_forward = 0x7f10011b;
        public static int player_seek_to = 0x7f10011c;
        public static int connection_input_hint = 0x7f10006d;
        public static int connection_instructions = 0x7f10006e;
        public static int connection_look_up = 0x7f100072;
        public static int connection_request_qr = 0x7f10007a;
        public static int connection_sign_out = 0x7f10007f;
        public static int connection_sign_out_confirm = 0x7f100080;
        public static int connection_ambiguous = 0x7f100063;
        public static int connection_request_access = 0x7f100079;
        public static int connection_retry = 0x7f10007b;
        public static int connection_back = 0x7f100064;
        public static int connection_cancel = 0x7f100065;
        public static int connection_open_file = 0x7f100075;
        public static int connection_leave_demo = 0x7f100071;
        public static int connection_games = 0x7f10006c;
        public static int connection_recents = 0x7f100077;
        public static int connection_new_request = 0x7f100074;
        public static int connection_enter_code = 0x7f100069;
        public static int connection_connect = 0x7f100067;
        public static int connection_cancelling = 0x7f100066;
        public static int connection_connecting = 0x7f100068;
        public static int connection_registering = 0x7f100078;
        public static int connection_waiting = 0x7f100083;
        public static int connection_retrying = 0x7f10007c;
        public static int connection_return_dashboard = 0x7f10007d;
        public static int dashboard_opening = 0x7f100087;
        public static int picture_use_default = 0x7f10010c;
        public static int picture_fit = 0x7f100107;
        public static int picture_fill = 0x7f100106;
        public static int picture_remove_bars = 0x7f100108;
        public static int picture_smart_fill = 0x7f10010b;
        public static int picture_zoom = 0x7f10010d;
        public static int picture_zoom_in = 0x7f10010e;
        public static int picture_zoom_out = 0x7f10010f;
        public static int picture_zoom_reset = 0x7f100111;
        public static int picture_zoom_percent = 0x7f100110;
        public static int picture_done = 0x7f100105;
        public static int picture_default_saved = 0x7f1000fd;
        public static int picture_saved_hint = 0x7f10010a;
        public static int picture_detection_none = 0x7f100100;
        public static int picture_detection_local = 0x7f1000ff;
        public static int picture_detection_removed = 0x7f100102;
        public static int picture_detection_unavailable = 0x7f100104;
        public static int picture_detection_disabled = 0x7f1000fe;
        public static int picture_detection_pending = 0x7f100101;
        public static int picture_detection_retry = 0x7f100103;
        public static int picture_save_failed = 0x7f100109;
        public static int connection_signed_out = 0x7f100081;
        public static int connection_revoked = 0x7f10007e;
        public static int connection_expired = 0x7f10006a;
        public static int connection_invalid_code = 0x7f10006f;
        public static int connection_failed = 0x7f10006b;
        public static int connection_invalid_response = 0x7f100070;
        public static int connection_needs_server = 0x7f100073;
        public static int connection_storage_error = 0x7f100082;
        public static int connection_pending_hint = 0x7f100076;
        public static int connection_add_device_required = 0x7f100062;
        public static int connectivity_title = 0x7f100085;
        public static int connectivity_intro = 0x7f100084;
        public static int webview_update_required = 0x7f100125;
        public static int dashboard_connecting = 0x7f100086;
        public static int dashboard_outdated_tv = 0x7f100088;
    }

    public static final class style {
        private style() {}
        public static int NativePlayerControl = 0x7f1100c6;
        public static int PlayerTouchButton = 0x7f1100d1;
        public static int PlayerTouchButton_Play = 0x7f1100d3;
        public static int PlayerTouchButton_Seek = 0x7f1100d4;
        public static int PlayerTouchControl = 0x7f1100d6;
        public static int PlayerTouchCapsule = 0x7f1100d5;
        public static int PlayerTouchTime = 0x7f1100d7;
        public static int PlayerTouchButton_Glass = 0x7f1100d2;
        public static int AppTheme = 0x7f110005;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f130000;
    }
}
