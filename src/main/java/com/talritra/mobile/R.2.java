package com.talritra.mobile;

public final class R {

    private R() {
    }

    public static final class color {
        public static int talritra_background = 0x7f020002;
        public static int talritra_navy = 0x7f020003;
        public static int talritra_teal = 0x7f020004;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040000;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090000;
        public static int connection_error_message = 0x7f090001;
        public static int connection_error_title = 0x7f090002;
        public static int download_failed = 0x7f090003;
        public static int download_started = 0x7f090004;
        public static int download_unsupported = 0x7f090005;
        public static int file_chooser_unavailable = 0x7f090006;
        public static int no_external_app = 0x7f090007;
        public static int renderer_error = 0x7f090008;
        public static int retry = 0x7f090009;
        public static int secure_connection_error = 0x7f09000a;
        public static int server_error = 0x7f09000b;
        public static int voice_choice = 0x7f09000d;
        public static int voice_engine = 0x7f09000e;
        public static int voice_label = 0x7f09000f;
        public static int voice_loading = 0x7f090010;
        public static int voice_no_engine = 0x7f090011;
        public static int voice_none = 0x7f090012;
        public static int voice_preview = 0x7f090013;
        public static int voice_preview_error = 0x7f090014;
        public static int voice_quality_high = 0x7f090015;
        public static int voice_quality_standard = 0x7f090016;
        public static int voice_ready = 0x7f090017;
        public static int voice_settings_help = 0x7f090018;
        public static int voice_settings_title = 0x7f090019;
        public static int voice_use = 0x7f09001a;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Talritra = 0x7f0a0005;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;

        private xml() {
        }
    }
}
