package com.huawei.android.hms.base;

public final class R {

    private R() {
    }

    public static final class style {

        private style() {
        }

        public static int Base_Translucent = 2131755208;

    }

    public static final class layout {

        private layout() {
        }

        public static int activity_endisable_service = 2131427356;

    }

    public static final class id {

        private id() {
        }

        public static int enable_service_text = 2131230997;

    }

    public static final class color {

        private color() {
        }

        public static int emui_color_gray_1 = 2131034195;

        public static int emui_color_gray_10 = 2131034196;

        public static int emui_color_gray_7 = 2131034197;

    }

    public static final class string {

        private string() {
        }

        public static int hms_apk_not_installed_hints = 2131689975;

        public static int hms_bindfaildlg_message = 2131689976;

        public static int hms_bindfaildlg_title = 2131689977;

        public static int hms_confirm = 2131689982;

        public static int hms_is_spoof = 2131689992;

        public static int hms_spoof_hints = 2131689995;

    }
}
