package org.renrilio.app;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int rao_black = 0x7f010000;
        public static int rao_orange = 0x7f010001;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int rao_logo = 0x7f020000;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f030000;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f040000;
    }
}
