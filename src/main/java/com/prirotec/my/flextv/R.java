package com.prirotec.my.flextv;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0800e7;
        public static int ic_launcher_foreground = 0x7f0800e8;
        public static int fcdflex_banner = 0x7f0800d8;
        public static int fcdflex_icon_background = 0x7f0800d9;
        public static int fcdflex_icon_foreground = 0x7f0800da;
        public static int nezflix_icon = 0x7f08012e;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_round = 0x7f0f0001;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int login = 0x7f110000;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f12001c;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f13000b;

        private style() {
        }
    }

    public static final class xml {
        public static int app_update_file_paths = 0x7f150000;
        public static int backup_rules = 0x7f150001;
        public static int data_extraction_rules = 0x7f150002;

        private xml() {
        }
    }
}
