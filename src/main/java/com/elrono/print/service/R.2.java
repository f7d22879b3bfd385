package com.elrono.print.service;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
    }
    public static final class string {
        public static final int alert_web_access_title = 0x7f040005;
        public static final int alert_web_service_not_installed = 0x7f040006;
        public static final int app_name = 0x7f040000;
        public static final int print_service_settings = 0x7f040001;
        public static final int print_settings_title = 0x7f040002;
        public static final int print_settings_web_access_title = 0x7f040003;
        public static final int print_settings_web_access_desc = 0x7f040004;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f050000;
        public static final int AppTheme = 0x7f050001;
    }
    public static final class xml {
        public static final int settings = 0x7f030000;
    }
}
