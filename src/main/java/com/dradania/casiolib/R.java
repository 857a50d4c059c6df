package com.dradania.casiolib;

public final class R {
    private R() {}

    public static final class integer {
        public static int default_interval = 2131296260;

        private integer() {}
    }

    public static final class string {
        public static int digital_attention_test_file_name = 2131689576;
        public static int lib_a_new_watch_software_update = 2131689626;
        public static int lib_connected = 2131689627;
        public static int lib_connecting = 2131689628;
        public static int lib_currently_the_watch_may_not_be_properly_connected = 2131689629;
        public static int lib_location_access_fallback_text = 2131689630;
        public static int lib_location_access_fallback_title_location_indicator = 2131689631;
        public static int lib_location_access_fallback_title_mission_log = 2131689632;
        public static int lib_location_access_fallback_title_running = 2131689633;
        public static int lib_location_access_fallback_title_step_tracker = 2131689634;
        public static int lib_log_recording_message_no_gps = 2131689635;
        public static int lib_log_recording_message_with_gps = 2131689636;
        public static int lib_notification_alarm_and_reminder_content_text = 2131689637;
        public static int lib_notification_alarm_and_reminder_content_title = 2131689638;
        public static int lib_notification_channel_notification = 2131689639;
        public static int lib_notification_channel_run_background = 2131689640;
        public static int lib_notification_fgs_action_stop = 2131689641;
        public static int lib_notification_fgs_content_big_text = 2131689642;
        public static int lib_notification_fgs_content_big_text_connected_device = 2131689643;
        public static int lib_notification_fgs_content_big_text_data_sync = 2131689644;
        public static int lib_notification_fgs_content_big_text_location = 2131689645;
        public static int lib_notification_fgs_content_text = 2131689646;
        public static int lib_notification_fgs_content_title = 2131689647;
        public static int lib_notification_ringing_call_anonymous = 2131689648;
        public static int lib_please_activate_bluetooth = 2131689649;
        public static int lib_please_activate_location = 2131689650;
        public static int lib_please_connect_the_watch = 2131689651;
        public static int lib_please_connect_the_wtch_in_suitable_battery_temperature_condition = 2131689652;
        public static int lib_please_connect_the_wtch_in_suitable_temperature_condition = 2131689653;
        public static int lib_please_reconnect_the_watch_to_update = 2131689654;
        public static int lib_service_msg_location = 2131689655;
        public static int lib_service_msg_nearby_device = 2131689656;
        public static int lib_synchronous_buzzer_play_alarm = 2131689657;
        public static int lib_the_time_zone_data_was = 2131689658;
        public static int lib_the_watch_s_time_zone = 2131689659;
        public static int lib_version_name = 2131689660;
        public static int lib_waiting_for_connection = 2131689661;
        public static int self_check_test_file_name = 2131689739;
        public static int watch_status_test_file_name = 2131689761;

        private string() {}
    }
}
