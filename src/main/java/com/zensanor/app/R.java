package com.zensanor.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f020000;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f050000;
        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f010000;
        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f060000;
        private string() {}
    }

    public static final class id {
        public static int notif_title = 0x7f030004;
        public static int btn_stop = 0x7f030003;
        public static int btn_play = 0x7f030001;
        public static int btn_next = 0x7f030000;
        public static int btn_prev = 0x7f030002;
        private id() {}
    }

    public static final class layout {
        public static int notif_player = 0x7f040000;
        private layout() {}
    }
}
