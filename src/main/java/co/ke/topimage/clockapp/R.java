package co.ke.topimage.clockapp;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class id {
        public static int webView = 0x7f0801cb;
        public static int swipeRefresh = 0x7f08018d;
        public static int errorView = 0x7f0800a1;
        public static int errorTitle = 0x7f0800a0;
        public static int errorMessage = 0x7f08009f;
        public static int retryButton = 0x7f08014e;
        public static int reminderSettingsButton = 0x7f08014c;
        private id() {}
    }

    public static final class drawable {
        public static int reminder_button_bg = 0x7f0700f6;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int error_title = 0x7f0f0044;
        public static int error_message = 0x7f0f0043;
        public static int retry = 0x7f0f00c1;
        public static int reminder_settings_title = 0x7f0f00be;
        public static int reminder_settings_message = 0x7f0f00bd;
        public static int reminder_shift_8am_5pm = 0x7f0f00bf;
        public static int reminder_shift_9am_6pm = 0x7f0f00c0;
        public static int reminder_enable = 0x7f0f00b7;
        public static int reminder_save = 0x7f0f00bc;
        public static int reminder_cancel = 0x7f0f00b4;
        public static int reminder_channel_name = 0x7f0f00b6;
        public static int reminder_channel_description = 0x7f0f00b5;
        public static int reminder_notif_clock_in_title = 0x7f0f00b9;
        public static int reminder_notif_clock_in_text = 0x7f0f00b8;
        public static int reminder_notif_clock_out_title = 0x7f0f00bb;
        public static int reminder_notif_clock_out_text = 0x7f0f00ba;
        private string() {}
    }

    public static final class color {
        public static int brand_primary = 0x7f050021;
        public static int brand_primary_dark = 0x7f050022;
        public static int white = 0x7f050312;
        private color() {}
    }

    public static final class style {
        public static int Theme_TIAClock = 0x7f100274;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap() {}
    }
}
