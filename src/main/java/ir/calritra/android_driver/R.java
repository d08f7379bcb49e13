package ir.calritra.android_driver;

public final class R {
    private R(){}
    public static final class color {
        public static final int black = 0x7f050021;
        public static final int offline_background = 0x7f050273;
        public static final int offline_body = 0x7f050274;
        public static final int offline_icon_background = 0x7f050275;
        public static final int offline_surface = 0x7f050276;
        public static final int offline_title = 0x7f050277;
        public static final int primary_color = 0x7f050278;
        public static final int secondary_color = 0x7f050283;
        public static final int white = 0x7f050290;
        private color() {
        }
    }

    public static final class drawable {
        public static final int bg_network_hint = 0x7f07007a;
        public static final int bg_offline_icon = 0x7f07007b;
        public static final int ic_launcher_background = 0x7f0700a2;
        public static final int ic_launcher_foreground = 0x7f0700a3;
        public static final int ic_wifi_off_24 = 0x7f0700ac;
        private drawable() {
        }
    }

    public static final class id {
        public static final int loadingLayout = 0x7f0800f3;
        public static final int notification_image = 0x7f080143;
        public static final int notification_text = 0x7f080146;
        public static final int notification_title = 0x7f080147;
        public static final int offlineIcon = 0x7f080149;
        public static final int offlineLayout = 0x7f08014a;
        public static final int offlineMessage = 0x7f08014b;
        public static final int offlineTitle = 0x7f08014c;
        public static final int retryButton = 0x7f080166;
        public static final int retryProgress = 0x7f080167;
        public static final int webView = 0x7f0801f6;
        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 0x7f0b001c;
        public static final int loading_layout = 0x7f0b002d;
        public static final int notification_layout = 0x7f0b0065;
        public static final int offline_layout = 0x7f0b006a;
        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0d0000;
        public static final int ic_launcher_foreground = 0x7f0d0001;
        public static final int ic_launcher_round = 0x7f0d0002;
        private mipmap() {
        }
    }

    public static final class raw {
        public static final int notification_sound = 0x7f0f0001;
        public static final int tak30_new_order = 0x7f0f0002;
        public static final int tak30_signature = 0x7f0f0003;
        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f10001c;
        public static final int checking_connection = 0x7f100028;
        public static final int gcm_defaultSenderId = 0x7f100042;
        public static final int google_api_key = 0x7f100043;
        public static final int google_app_id = 0x7f100044;
        public static final int google_crash_reporting_api_key = 0x7f100045;
        public static final int google_storage_bucket = 0x7f100046;
        public static final int iran_network_hint = 0x7f100049;
        public static final int loading_driver_panel = 0x7f10004b;
        public static final int offline_icon = 0x7f1000ba;
        public static final int offline_message = 0x7f1000bb;
        public static final int offline_title = 0x7f1000bc;
        public static final int project_id = 0x7f1000c2;
        public static final int retry_button = 0x7f1000c3;
        public static final int tak30_unavailable_message = 0x7f1000cb;
        public static final int tak30_unavailable_title = 0x7f1000cc;
        private string() {
        }
    }

    public static final class style {
        public static final int Base_Theme_Android_driver = 0x7f110049;
        public static final int Theme_Android_driver = 0x7f1101fe;
        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 0x7f130000;
        public static final int data_extraction_rules = 0x7f130001;
        public static final int file_paths = 0x7f130002;
        private xml() {
        }
    }
}
