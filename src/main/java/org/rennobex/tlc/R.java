package org.rennobex.tlc;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int app_crest = 0x7f020000;
        public static int app_crest_inset = 0x7f020001;
        public static int tv_banner = 0x7f020002;

        private drawable() {
        }
    }

    public static final class color {
        public static int app_icon_background = 0x7f010000;

        private color() {
        }
    }

    public static final class string {
        public static int launcher_telegram_url = 0x7f040000;

        private string() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 0x7f030000;

        private mipmap() {
        }
    }
}
