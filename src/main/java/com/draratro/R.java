package com.draratro;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int controller_icon=0x7f020000;
        public static final int custom_horizontal=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int title_icon=0x7f020003;
    }
    public static final class id {
        public static final int body=0x7f060005;
        public static final int cerror=0x7f060001;
        public static final int ctext=0x7f060000;
        public static final int manualView=0x7f060007;
        public static final int message=0x7f060006;
        public static final int progress=0x7f060002;
        public static final int progress_number=0x7f060004;
        public static final int progress_percent=0x7f060003;
    }
    public static final class layout {
        public static final int cn=0x7f030000;
        public static final int download_alert_dialog_progress=0x7f030001;
        public static final int download_progress_dialog=0x7f030002;
        public static final int manualview=0x7f030003;
    }
    public static final class string {
        public static final int app_desc=0x7f040026;
        public static final int app_name=0x7f040025;
        public static final int buy_now_message=0x7f040006;
        public static final int cancel_message=0x7f040010;
        public static final int check_network_setting_button=0x7f04000c;
        public static final int contains_manual=0x7f040021;
        public static final int content_update_message=0x7f040015;
        public static final int content_url=0x7f040024;
        public static final int content_wifi_error=0x7f040011;
        public static final int datetime_setting_button=0x7f04000f;
        public static final int download_now_message=0x7f04000d;
        public static final int download_status_failed=0x7f040018;
        public static final int download_status_paused=0x7f04000e;
        public static final int download_status_running=0x7f040012;
        public static final int download_status_successful=0x7f040005;
        public static final int error_datetime_no_auto=0x7f040008;
        public static final int error_file_corrupted=0x7f040017;
        public static final int error_not_found_content=0x7f040000;
        public static final int error_sdcard_no_access=0x7f040007;
        public static final int fatal_error_message=0x7f040013;
        public static final int game_developer_name=0x7f04001d;
        public static final int game_franchise_name=0x7f04001b;
        public static final int game_franchise_subtitle=0x7f04001c;
        public static final int game_manual_found_error=0x7f040003;
        public static final int game_publisher_name=0x7f04001a;
        public static final int game_title_id=0x7f04001e;
        public static final int hide_download_message=0x7f040002;
        public static final int insufficient_memory_error=0x7f040001;
        public static final int license_expired_message=0x7f040009;
        public static final int license_network_error_message=0x7f040014;
        public static final int notification_paused=0x7f040016;
        public static final int parental_rating=0x7f040020;
        public static final int platform_name=0x7f040023;
        public static final int playstation_content=0x7f040022;
        public static final int retrieve_manual_data=0x7f040004;
        public static final int store_type=0x7f04001f;
        public static final int string_dialog_ok=0x7f040019;
        public static final int string_error_title=0x7f04000b;
        public static final int update_license_title=0x7f04000a;
    }
    public static final class style {
        public static final int CustomHorizontal=0x7f050000;
    }
}
