package com.dranerel.mother3recomp.en.dev;

public final class R {

    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f070000;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_foreground = 0x7f030001;

        private mipmap() {}
    }

    public static final class style {
        public static int GbaTheme = 0x7f060000;

        private style() {}
    }

    public static final class string {
        public static int app_name = 0x7f050000;

        private string() {}
    }

    public static final class raw {
        public static int pixelify_sans_ofl = 0x7f040000;

        private raw() {}
    }

    public static final class font {
        public static int pixelify_sans = 0x7f020000;

        private font() {}
    }
}
