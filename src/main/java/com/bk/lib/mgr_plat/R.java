package com.bk.lib.mgr_plat;

public final class R {

    private R() { }

    public static final class string {
        public static int app_name = 0x7f0c001b;

        public static int help = 0x7f0c001e;//帮助

        public static int quit = 0x7f0c002d;   //退出

        public static int settings = 0x7f0c0031;//设置

        public static int string_help_text = 0x7f0c0033;

        public static int string_open_location_text = 0x7f0c0034;

        public static int no_permissions = 0x7f0c0021;

        public static int permission = 0x7f0c0022;

        private string() { }
    }

    public static final class style {
        public static int AppTheme = 0x7f0d0005;
        public static int AppTheme_Fullscreen = 0x7f0d0006;
        public static int AppTheme_Transparent = 0x7f0d0007;

        private style() { }
    }

    public static final class xml {
        public static int network_security_config = 0x7f0f0001;
        public static int provider_paths = 0x7f0f0003;

        private xml() { }
    }

}
