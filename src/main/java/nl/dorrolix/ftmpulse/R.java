package nl.dorrolix.ftmpulse;

public final class R {
    private R() {
    }

    public static final class color {
        public static int
                colorAccent = 2131034163,
                colorPrimary = 2131034164,
                colorPrimaryDark = 2131034165,
                ftmBlack = 2131034223,
                ftmNotificationIcon = 2131034224,
                ftmRed = 2131034225,
                ic_launcher_background = 2131034228,
                offWhite = 2131034886;
        private color() {
        }
    }

    public static final class dimen {
        public static int
                activity_horizontal_margin = 2131099729,
                activity_vertical_margin = 2131099730,
                fab_margin = 2131099796;
        private dimen() {
        }
    }

    public static final class drawable {
        public static int
                forward = 2131165338,
                ic_audio = 2131165342,
                ic_dashboard_black_24dp = 2131165351,
                ic_launcher_background = 2131165353,
                ic_launcher_foreground = 2131165354,
                next = 2131165499,
                notification_icon_4 = 2131165507,
                pause = 2131165514,
                play = 2131165515,
                previous = 2131165516,
                rewind = 2131165517,
                stop = 2131165518;
        private drawable() {
        }
    }

    public static final class id {
        public static int
                customViewContainer = 2131230847,
                pulse_webview = 2131231058,
                root = 2131231068,
                spinner = 2131231107,
                swipeContainer = 2131231128;
        private id() {
        }
    }

    public static final class layout {
        public static int webview_activity = 2131427454;
        private layout() {
        }
    }

    public static final class mipmap {
        public static int
                ic_launcher = 2131558400,
                ic_launcher_foreground = 2131558401,
                ic_launcher_round = 2131558402;
        private mipmap() {
        }
    }

    public static final class raw {
        public static int owl = 2131689473;
        private raw() {
        }
    }

    public static final class string {
        public static int
                action_copy_link = 2131755035,
                action_open_in_browser = 2131755036,
                app_name = 2131755038,
                default_channel_id = 2131755076,
                default_web_client_id = 2131755078,
                firebase_database_url = 2131755114,
                gcm_defaultSenderId = 2131755115,
                google_api_key = 2131755116,
                google_app_id = 2131755117,
                google_crash_reporting_api_key = 2131755118,
                google_storage_bucket = 2131755119,
                login_btn_label = 2131755123,
                login_password = 2131755124,
                login_promo = 2131755125,
                login_username = 2131755126,
                project_id = 2131755238,
                title_activity_tabs = 2131755246,
                title_activity_test = 2131755247,
                title_notifications = 2131755248,
                title_pulse = 2131755249,
                title_settings = 2131755250,
                web_client_id = 2131755251;
        private string() {
        }
    }

    public static final class style {
        public static int
                AppTheme = 2131820555,
                AppTheme_AppBarOverlay = 2131820556,
                AppTheme_PopupOverlay = 2131820557;
        private style() {
        }
    }

    public static final class xml {
        public static int
                backup_rules = 2131951616,
                data_extraction_rules = 2131951617;
        private xml() {
        }
    }
}
