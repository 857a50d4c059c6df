package com.dradania.casio_watch_lib;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int cwl_about_location_information = 2131689537;
        public static int cwl_about_location_information_text = 2131689538;

        public static int cwl_location_access_fallback_title_diving = 2131689539;
        public static int cwl_location_access_fallback_title_fish_log = 2131689540;
        public static int cwl_location_access_fallback_title_time_and_place = 2131689541;

        public static int cwl_notification_anniversary = 2131689542;
        public static int cwl_notification_birthday = 2131689543;
        public static int cwl_notification_timeAdjustAllSuccessPopText = 2131689544;
        public static int cwl_notification_timeAdjustFailurePopText = 2131689545;
        public static int cwl_notification_timeAdjustPopTitle = 2131689546;
    }
}
