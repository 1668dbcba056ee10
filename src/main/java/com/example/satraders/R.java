package com.example.satraders;

public final class R {
    private R() { }
    public static final class layout {
        private layout() { }
        public static int activity_lock = 2131492892;
        public static int activity_main = 2131492893;
        public static int activity_splash = 2131492894;
    }
    public static final class id {
        private id() { }
        public static int action_change_pin = 2131296314;
        public static int et_pin = 2131296437;
        public static int tv_pin_label = 2131296737;
        public static int btn_login = 2131296356;
        public static int btn_fingerprint = 2131296355;

        public static int webView = 2131296752;
        public static int swipeContainer = 2131296690;
        public static int iv_logo = 2131296490;
    }
    public static final class menu {
        private menu() { }
        public static int main_menu = 2131623936;
    }
    public static final class color {
        private color() { }
        public static int black = 2131099682;
        public static int white = 2131100397;
        public static int ic_launcher_background = 2131099743;
        public static int purple_200 = 2131100378;
        public static int purple_500 = 2131100379;
        public static int purple_700 = 2131100380;
        public static int teal_200 = 2131100393;
        public static int teal_700 = 2131100394;
    }
    public static final class drawable {
        private drawable() { }
        public static int app_logo = 2131230840;
        public static int ic_fingerprint = 2131230861;
        public static int ic_fingerprint_new = 2131230862;
        public static int ic_launcher_background = 2131230864;
        public static int ic_launcher_foreground = 2131230865;
        public static int logo = 2131230874;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;
    }

    public static final class style {
        private style() { }
        public static int Theme_SATraders = 2131886705;
    }

    public static final class string {
        private string() { }
        public static int app_name = 2131820572;
    }

    public static final class xml {
        private xml() { }
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int network_security_config = 2132017154;
    }
}
