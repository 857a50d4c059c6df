package com.dradania.casio_watch_lib;

public final class R {
    private R() {
    }

    /**
     * strings
     */
    public static final class string {
        private string() {
        }

        public static int cwl_about_location_information = 0x7f0f0040;

        public static int cwl_about_location_information_text = 0x7f0f0041;

        public static int cwl_location_access_fallback_title_diving = 0x7f0f0042;

        public static int cwl_location_access_fallback_title_fish_log = 0x7f0f0043;

        public static int cwl_location_access_fallback_title_time_and_place = 0x7f0f0044;

        public static int cwl_notification_anniversary = 0x7f0f0045;

        public static int cwl_notification_birthday = 0x7f0f0046;

        public static int cwl_notification_timeAdjustAllSuccessPopText = 0x7f0f0047;

        public static int cwl_notification_timeAdjustFailurePopText = 0x7f0f0048;

        public static int cwl_notification_timeAdjustPopTitle = 0x7f0f0049;

    }
}
