package com.garritec.talk;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f050036;
        public static int lens = 0x7f050037;
        public static int lens_dim = 0x7f050039;
        public static int lens_hot = 0x7f05003a;
        public static int lens_rule = 0x7f05003c;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_fg = 0x7f07005d;
    }

    public static final class id {
        private id() {}

        public static int body = 0x7f090040;
        public static int foot = 0x7f090055;
        public static int head = 0x7f090059;
    }

    public static final class layout {
        private layout() {}

        public static int talk = 0x7f0c0029;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001c;
    }

    public static final class style {
        private style() {}

        public static int Theme_Glim = 0x7f0f010a;
    }
}
