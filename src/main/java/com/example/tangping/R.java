package com.example.tangping;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int ic_launcher_background = 2131034213;
        public static final int purple_200 = 2131034882;
        public static final int purple_500 = 2131034883;
        public static final int purple_700 = 2131034884;
        public static final int teal_200 = 2131034897;
        public static final int teal_700 = 2131034898;
        public static final int white = 2131034909;
        private color() {
        }
    }
    public static final class dimen {
        public static final int bottom_margin_percentage = 2131099730;
        public static final int fab_margin = 2131099795;
        private dimen() {
        }
    }
    public static final class drawable {
        public static final int ad_fail = 2131165304;
        public static final int circular_backgroud = 2131165321;
        public static final int e9b613640a5d6beb88114df6bf6964a = 2131165329;
        public static final int force_update = 2131165330;
        public static final int ic_launcher_background = 2131165367;
        public static final int ic_launcher_foreground = 2131165368;
        public static final int ic_stat_flutter = 2131165378;
        public static final int loading = 2131165586;
        public static final int loading1 = 2131165587;
        public static final int max_slide = 2131165609;
        public static final int network_error = 2131165648;
        private drawable() {
        }
    }

    public static final class id {
        public static final int APPWIDGET_HOST_ID = 2131230721;
        public static final int ad_container = 2131230789;
        public static final int detailContent = 2131231893;
        public static final int myButton = 2131231610;
        public static final int myButton1 = 2131231611;
        public static final int webView = 2131231891;
        public static final int widget_image = 2131231892;


        private id() {
        }
    }


    public static final class layout {

        public static final int activity_detail = 2131427356;

        public static final int activity_main = 2131427357;

        public static final int floating_window_layout = 2131427377;

        public static final int lock_screen_layout = 2131427529;

        public static final int mediation_activity_reward = 2131427549;

        public static final int widget_layout = 2131427624;


        private layout() {
        }
    }

    public static final class mipmap {

        public static final int ic_launcher = 2131558400;

        public static final int ic_launcher_foreground = 2131558401;

        public static final int ic_launcher_round = 2131558402;

        public static final int logo = 2131558405;


        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131755036;

        public static final int dialog_open_white_list_error_title = 2131755056;

        public static final int flyme_open_white_list_failed = 2131755082;

        public static final int huawei_open_white_list_failed = 2131755084;

        public static final int main_dialog_ok = 2131755140;

        public static final int main_dialog_setting = 2131755141;

        public static final int miui_open_white_list_failed = 2131755164;

        public static final int oneplus_open_white_list_failed = 2131755227;

        public static final int open_white_list_other_tips = 2131755228;

        public static final int open_white_list_samsung_tips = 2131755229;

        public static final int oppo_open_white_list_failed = 2131755230;

        public static final int other_open_white_list_failed = 2131755231;

        public static final int samsung_open_white_list_failed = 2131755237;

        public static final int smartisan_open_white_list_failed = 2131755255;

        public static final int vivo_open_white_list_failed = 2131755306;


        private string() {
        }
    }

    public static final class style {
        public static final int AppCompatAlertDialogStyle = 2131820554;

        public static final int AppTheme = 2131820555;

        public static final int AppTheme_NoActionBar = 2131820556;

        public static final int Base_Theme_Tangping = 2131820662;

        public static final int FullScreenTheme = 2131820848;

        public static final int LockScreenTheme = 2131820849;

        public static final int Theme_Tangping = 2131821191;


        private style() {
        }
    }


    public static final class xml {

        public static final int backup_rules = 2131951616;
        public static final int bd_file_paths = 2131951617;
        public static final int data_extraction_rules = 2131951618;
        public static final int gdt_file_path = 2131951621;
        public static final int pangle_file_paths = 2131951624;
        public static final int provider_paths = 2131951625;
        public static final int sigmob_provider_paths = 2131951626;
        public static final int widget_info = 2131951627;
        private xml() {
        }
    }

}
