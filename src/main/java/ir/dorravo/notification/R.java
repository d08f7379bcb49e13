package ir.dorravo.notification;

public final class R {
    private R(){}
    public static final class anim {
        public static final int metrix_fade_in = 0x7f010027;
        public static final int metrix_fade_out = 0x7f010028;
        private anim() {
        }
    }

    public static final class drawable {
        public static final int metrix_border = 0x7f0700c2;
        public static final int metrix_btn_selector = 0x7f0700c3;
        public static final int metrix_ic_add_box = 0x7f0700c4;
        public static final int metrix_ic_airplane = 0x7f0700c5;
        public static final int metrix_ic_alarm = 0x7f0700c6;
        public static final int metrix_ic_announcement = 0x7f0700c7;
        public static final int metrix_ic_apps = 0x7f0700c8;
        public static final int metrix_ic_attach = 0x7f0700c9;
        public static final int metrix_ic_attach_money = 0x7f0700ca;
        public static final int metrix_ic_audiotrack = 0x7f0700cb;
        public static final int metrix_ic_build = 0x7f0700cc;
        public static final int metrix_ic_business = 0x7f0700cd;
        public static final int metrix_ic_call = 0x7f0700ce;
        public static final int metrix_ic_cancel = 0x7f0700cf;
        public static final int metrix_ic_card_giftcard = 0x7f0700d0;
        public static final int metrix_ic_chat = 0x7f0700d1;
        public static final int metrix_ic_check = 0x7f0700d2;
        public static final int metrix_ic_check_box = 0x7f0700d3;
        public static final int metrix_ic_close = 0x7f0700d4;
        public static final int metrix_ic_delete = 0x7f0700d5;
        public static final int metrix_ic_edit = 0x7f0700d6;
        public static final int metrix_ic_email = 0x7f0700d7;
        public static final int metrix_ic_empty = 0x7f0700d8;
        public static final int metrix_ic_event = 0x7f0700d9;
        public static final int metrix_ic_exit_to_app = 0x7f0700da;
        public static final int metrix_ic_favorite = 0x7f0700db;
        public static final int metrix_ic_file_download = 0x7f0700dc;
        public static final int metrix_ic_file_upload = 0x7f0700dd;
        public static final int metrix_ic_flag = 0x7f0700de;
        public static final int metrix_ic_forward = 0x7f0700df;
        public static final int metrix_ic_group = 0x7f0700e0;
        public static final int metrix_ic_help = 0x7f0700e1;
        public static final int metrix_ic_highlight_off = 0x7f0700e2;
        public static final int metrix_ic_history = 0x7f0700e3;
        public static final int metrix_ic_home = 0x7f0700e4;
        public static final int metrix_ic_image = 0x7f0700e5;
        public static final int metrix_ic_info = 0x7f0700e6;
        public static final int metrix_ic_language = 0x7f0700e7;
        public static final int metrix_ic_local_cafe = 0x7f0700e8;
        public static final int metrix_ic_local_dining = 0x7f0700e9;
        public static final int metrix_ic_local_offer = 0x7f0700ea;
        public static final int metrix_ic_loyalty = 0x7f0700eb;
        public static final int metrix_ic_map = 0x7f0700ec;
        public static final int metrix_ic_mood = 0x7f0700ed;
        public static final int metrix_ic_mood_bad = 0x7f0700ee;
        public static final int metrix_ic_notifications = 0x7f0700ef;
        public static final int metrix_ic_open_in_browser = 0x7f0700f0;
        public static final int metrix_ic_pause_circle_filled = 0x7f0700f1;
        public static final int metrix_ic_payment = 0x7f0700f2;
        public static final int metrix_ic_person = 0x7f0700f3;
        public static final int metrix_ic_phone_android = 0x7f0700f4;
        public static final int metrix_ic_photo_camera = 0x7f0700f5;
        public static final int metrix_ic_place = 0x7f0700f6;
        public static final int metrix_ic_poll = 0x7f0700f7;
        public static final int metrix_ic_reply = 0x7f0700f8;
        public static final int metrix_ic_save = 0x7f0700f9;
        public static final int metrix_ic_school = 0x7f0700fa;
        public static final int metrix_ic_search = 0x7f0700fb;
        public static final int metrix_ic_settings = 0x7f0700fc;
        public static final int metrix_ic_share = 0x7f0700fd;
        public static final int metrix_ic_shopping_basket = 0x7f0700fe;
        public static final int metrix_ic_shopping_cart = 0x7f0700ff;
        public static final int metrix_ic_sms = 0x7f070100;
        public static final int metrix_ic_star = 0x7f070101;
        public static final int metrix_ic_store = 0x7f070102;
        public static final int metrix_ic_sync = 0x7f070103;
        public static final int metrix_ic_thumb_down = 0x7f070104;
        public static final int metrix_ic_thumb_up = 0x7f070105;
        public static final int metrix_ic_view_list = 0x7f070106;
        public static final int metrix_ic_visibility = 0x7f070107;
        public static final int metrix_ic_visibility_off = 0x7f070108;
        public static final int metrix_ic_work = 0x7f070109;
        private drawable() {
        }
    }

    public static final class id {
        public static final int metrix_custom_notif_layout = 0x7f08010f;
        public static final int metrix_notif_backgrnd_image = 0x7f080110;
        public static final int metrix_notifiaction_webview = 0x7f080111;
        private id() {
        }
    }

    public static final class layout {
        public static final int metrix_custom_notification = 0x7f0b0041;
        public static final int metrix_notification_webview_layout = 0x7f0b0042;
        private layout() {
        }
    }

    public static final class string {
        public static final int cancel = 0x7f100024;
        public static final int metrix_app_name = 0x7f10006d;
        public static final int metrix_close_dialog = 0x7f10006e;
        public static final int metrix_imei_dialog_accept = 0x7f10006f;
        public static final int metrix_imei_dialog_cancel = 0x7f100070;
        public static final int metrix_missing_google_play_services_dismiss = 0x7f100071;
        public static final int metrix_missing_google_play_services_install = 0x7f100072;
        public static final int metrix_missing_google_play_services_text = 0x7f100073;
        public static final int metrix_missing_google_play_services_title = 0x7f100074;
        public static final int metrix_notification_permission_name_for_title = 0x7f100075;
        public static final int metrix_notification_permission_settings_message = 0x7f100076;
        public static final int metrix_permission_not_available_message = 0x7f100077;
        public static final int metrix_permission_not_available_open_settings_option = 0x7f100078;
        public static final int metrix_permission_not_available_title = 0x7f100079;
        public static final int metrix_starting_apk_download = 0x7f10007a;
        public static final int metrix_starting_apk_download_title = 0x7f10007b;
        private string() {
        }
    }

    public static final class style {
        public static final int MetrixNotificationTransparent = 0x7f110131;
        private style() {
        }
    }
}
