package ir.talnono.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int bb_icon_bg = 2131034145;
        public static int ic_launcher_background = 2131034180;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int splash = 2131165317;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class raw {
        private raw() {}

        public static int bb_s01 = 2131558400;
        public static int bb_s02 = 2131558401;
        public static int bb_s03 = 2131558402;
        public static int bb_s04 = 2131558403;
        public static int bb_s05 = 2131558404;
        public static int bb_s06 = 2131558405;
        public static int bb_s07 = 2131558406;
        public static int bb_s08 = 2131558407;
        public static int bb_s09 = 2131558408;
        public static int bb_s10 = 2131558409;
        public static int bb_s11 = 2131558410;
        public static int bb_s12 = 2131558411;
        public static int bb_s13 = 2131558412;
        public static int bb_s14 = 2131558413;
        public static int bb_s15 = 2131558414;
        public static int bb_s16 = 2131558415;
        public static int bb_s17 = 2131558416;
        public static int bb_s18 = 2131558417;
        public static int bb_s19 = 2131558418;
        public static int bb_s20 = 2131558419;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623990;
        public static int package_name = 2131623992;
        public static int title_activity_main = 2131623995;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131820544;
        public static int file_paths = 2131820545;
    }
}
