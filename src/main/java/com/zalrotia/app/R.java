package com.zalrotia.app;

/**
 * R class mapping to compiled resources.
 *
 * These IDs must match the compiled resources.arsc reference table.
 * IDs have the form 0x7f_TT_EEEE where TT = type index, EEEE = entry.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f040000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_fg = 0x7f020000;
        public static int ic_logo_garmin = 0x7f020002;
        public static int ic_logo_coros  = 0x7f020001;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f050000;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_bg = 0x7f060000;
    }
}
