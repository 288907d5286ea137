package ch.lantemex.focal;

public final class R {
    private R() {
    }

    public static final class array {
        private array() {
        }

        public static final int entries_date_format = 2130903040;
        public static final int entries_first_day = 2130903041;
        public static final int entries_quality = 2130903042;
        public static final int entries_theme = 2130903043;
    }

    public static final class color {
        private color() {
        }

        public static final int black = 2131099687;
        public static final int purple_200 = 2131100421;
        public static final int purple_500 = 2131100422;
        public static final int purple_700 = 2131100423;
        public static final int teal_200 = 2131100436;
        public static final int teal_700 = 2131100437;
        public static final int white = 2131100442;
        public static final int yellowish = 2131100443;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int activity_horizontal_margin = 2131165268;
        public static final int activity_vertical_margin = 2131165269;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_add_24dp = 2131230855;
        public static final int ic_arrow_left_black_24dp = 2131230859;
        public static final int ic_arrow_right_black_24dp = 2131230860;
        public static final int ic_calendar_black_24dp = 2131230861;
        public static final int ic_calendar_edit_black_24dp = 2131230862;
        public static final int ic_calendar_month_24dp = 2131230863;
        public static final int ic_calendar_today_black_24dp = 2131230864;
        public static final int ic_camera_black_24dp = 2131230871;
        public static final int ic_cancel_black_24dp = 2131230872;
        public static final int ic_checklist_24dp = 2131230873;
        public static final int ic_compression_black_24dp = 2131230876;
        public static final int ic_delete_black_24dp = 2131230877;
        public static final int ic_done_black_24dp = 2131230878;
        public static final int ic_edit_black_24dp = 2131230879;
        public static final int ic_empty_image = 2131230880;
        public static final int ic_export_black_24dp = 2131230881;
        public static final int ic_favorites_black_24dp = 2131230882;
        public static final int ic_feed_black_24dp = 2131230883;
        public static final int ic_first_day_black_24dp = 2131230884;
        public static final int ic_import_black_24dp = 2131230886;
        public static final int ic_info_24dp = 2131230887;
        public static final int ic_launcher_background = 2131230889;
        public static final int ic_launcher_foreground = 2131230890;
        public static final int ic_notfavorites_black_24dp = 2131230898;
        public static final int ic_palette_black_24dp = 2131230899;
        public static final int ic_save_black_24dp = 2131230902;
        public static final int ic_settings_black_24dp = 2131230904;
    }

    public static final class id {
        private id() {
        }

        public static final int action_navigation_calendar_to_navigation_day = 2131296339;
        public static final int action_navigation_day_to_navigation_photo = 2131296340;
        public static final int action_navigation_favorites_to_navigation_day = 2131296341;
        public static final int action_navigation_feed_to_navigation_day = 2131296342;
        public static final int action_navigation_settings_to_about = 2131296343;
        public static final int action_navigation_settings_to_license = 2131296344;
        public static final int button_cancel = 2131296381;
        public static final int button_ok = 2131296382;
        public static final int calendar_pick = 2131296384;
        public static final int calendar_today = 2131296385;
        public static final int container = 2131296414;
        public static final int date_picker_background = 2131296430;
        public static final int date_picker_view = 2131296431;
        public static final int date_picker_view_constraint = 2131296432;
        public static final int date_view = 2131296433;
        public static final int description_view = 2131296442;
        public static final int feed_cancel = 2131296485;
        public static final int feed_delete = 2131296486;
        public static final int feed_edit = 2131296487;
        public static final int feed_favorite = 2131296488;
        public static final int feed_save = 2131296489;
        public static final int grid_favorites = 2131296513;
        public static final int grid_feed_empty = 2131296514;
        public static final int grid_feed_entries = 2131296515;
        public static final int imageView = 2131296542;
        public static final int imageViewConstraint = 2131296543;
        public static final int image_day = 2131296544;
        public static final int image_day_constraint = 2131296545;
        public static final int image_view = 2131296546;
        public static final int left_pane = 2131296563;
        public static final int left_view = 2131296564;
        public static final int license_fragment_view = 2131296575;
        public static final int linear_view = 2131296579;
        public static final int material_calendar_view = 2131296590;
        public static final int mobile_navigation = 2131296617;
        public static final int nav_host_fragment_activity_main = 2131296654;
        public static final int nav_view = 2131296656;
        public static final int navigation_about = 2131296657;
        public static final int navigation_calendar = 2131296664;
        public static final int navigation_day = 2131296665;
        public static final int navigation_favorites = 2131296666;
        public static final int navigation_feed = 2131296667;
        public static final int navigation_license = 2131296669;
        public static final int navigation_photo = 2131296670;
        public static final int navigation_settings = 2131296671;
        public static final int new_entry_pick = 2131296675;
        public static final int picker_buttons_constraints = 2131296720;
        public static final int spacer = 2131296794;
        public static final int text_description = 2131296842;
        public static final int text_description_scroll = 2131296843;
        public static final int text_title = 2131296847;
        public static final int text_title_scroll = 2131296848;
        public static final int time_spacer = 2131296857;
        public static final int title_view = 2131296861;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_main = 2131492892;
        public static final int fragment_about = 2131492914;
        public static final int fragment_calendar = 2131492915;
        public static final int fragment_day = 2131492916;
        public static final int fragment_favorites = 2131492917;
        public static final int fragment_feed = 2131492918;
        public static final int fragment_license = 2131492919;
        public static final int fragment_photo = 2131492921;
        public static final int view_feed_entry = 2131493015;
    }

    public static final class menu {
        private menu() {
        }

        public static final int bottom_nav_menu = 2131623936;
        public static final int top_calendar_menu = 2131623939;
        public static final int top_feed_menu = 2131623940;
        public static final int top_new_entry_menu = 2131623941;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static final int ic_launcher = 2131689472;
        public static final int ic_launcher_round = 2131689473;
    }

    public static final class navigation {
        private navigation() {
        }

        public static final int mobile_navigation = 2131755009;
    }

    public static final class raw {
        private raw() {
        }

        public static final int aboutlibraries = 2131886080;
    }

    public static final class string {
        private string() {
        }

        public static final int OK = 2131951616;
        public static final int app_name = 2131951645;
        public static final int app_version = 2131951646;
        public static final int calendar_image = 2131951655;
        public static final int cancel = 2131951663;
        public static final int dark = 2131951672;
        public static final int day_image = 2131951673;
        public static final int ddmmyyyy = 2131951674;
        public static final int delete_completed = 2131951678;
        public static final int deleting = 2131951679;
        public static final int dialog_back = 2131951681;
        public static final int dialog_back_cancel = 2131951682;
        public static final int dialog_back_discard = 2131951683;
        public static final int dialog_back_save = 2131951684;
        public static final int dialog_cancel = 2131951685;
        public static final int dialog_cancel_edits = 2131951686;
        public static final int dialog_continue_editing = 2131951687;
        public static final int dialog_delete = 2131951688;
        public static final int dialog_delete_cancel = 2131951689;
        public static final int dialog_delete_day = 2131951690;
        public static final int dialog_delete_image = 2131951691;
        public static final int dialog_delete_proceed = 2131951692;
        public static final int dialog_replace_proceed = 2131951693;
        public static final int dmmmmyyyy = 2131951694;
        public static final int export_completed = 2131951699;
        public static final int exporting = 2131951700;
        public static final int focal_is_foss = 2131951705;
        public static final int focal_repo = 2131951706;
        public static final int hint_description = 2131951708;
        public static final int hint_title = 2131951709;
        public static final int image_image = 2131951716;
        public static final int import_completed = 2131951717;
        public static final int importing = 2131951718;
        public static final int key_about = 2131951722;
        public static final int key_camera = 2131951723;
        public static final int key_date_format = 2131951724;
        public static final int key_delete_all = 2131951725;
        public static final int key_export = 2131951726;
        public static final int key_first_day = 2131951727;
        public static final int key_import = 2131951728;
        public static final int key_licenses = 2131951729;
        public static final int key_quality = 2131951730;
        public static final int key_theme = 2131951731;
        public static final int light = 2131951743;
        public static final int mmmmdyyyy = 2131951782;
        public static final int monday = 2131951783;
        public static final int new_entry_pick = 2131951849;
        public static final int no_content = 2131951851;
        public static final int no_favorites = 2131951852;
        public static final int quality_compromise = 2131951867;
        public static final int quality_less = 2131951868;
        public static final int quality_more = 2131951869;
        public static final int setting_about = 2131951877;
        public static final int setting_about_summary = 2131951878;
        public static final int setting_camera_imports = 2131951879;
        public static final int setting_camera_imports_summary = 2131951880;
        public static final int setting_date_format = 2131951881;
        public static final int setting_delete_all = 2131951882;
        public static final int setting_delete_all_summary = 2131951883;
        public static final int setting_export = 2131951884;
        public static final int setting_export_summary = 2131951885;
        public static final int setting_first_day = 2131951886;
        public static final int setting_import = 2131951887;
        public static final int setting_import_summary = 2131951888;
        public static final int setting_licenses = 2131951889;
        public static final int setting_licenses_summary = 2131951890;
        public static final int setting_quality_storage = 2131951891;
        public static final int setting_theme = 2131951892;
        public static final int sunday = 2131951897;
        public static final int system = 2131951898;
        public static final int title_calendar = 2131951901;
        public static final int title_cancel = 2131951902;
        public static final int title_delete = 2131951903;
        public static final int title_edit = 2131951904;
        public static final int title_favorite = 2131951905;
        public static final int title_favorites = 2131951906;
        public static final int title_feed = 2131951907;
        public static final int title_pick = 2131951908;
        public static final int title_save = 2131951909;
        public static final int title_settings = 2131951910;
        public static final int title_today = 2131951911;
        public static final int warning_delete_all = 2131951915;
        public static final int warning_replace_all = 2131951916;
        public static final int yyyymmdd = 2131951917;
    }

    public static final class style {
        private style() {
        }

        public static final int Theme_FoCal = 2132017747;
    }

    public static final class transition {
        private transition() {
        }

        public static final int shared_image = 2132148224;
    }

    public static final class xml {
        private xml() {
        }

        public static final int backup_rules = 2132213760;
        public static final int data_extraction_rules = 2132213761;
        public static final int fragment_settings = 2132213762;
    }
}
