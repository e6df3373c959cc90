package com.torbevio.freerate;

public final class R {
    private R() { }

    public static final class color {
        private color() { }

        public static int black = 0x7f050021;
        public static int colorAccent = 0x7f05002f;
        public static int colorPrimary = 0x7f050030;
        public static int colorPrimaryDark = 0x7f050031;
        public static int purple_200 = 0x7f050249;
        public static int purple_500 = 0x7f05024a;
        public static int purple_700 = 0x7f05024b;
        public static int system_neutral1_0 = 0x7f050259;
        public static int system_neutral1_1000 = 0x7f05025a;
        public static int system_neutral1_900 = 0x7f05025b;
        public static int teal_200 = 0x7f05025c;
        public static int teal_700 = 0x7f05025d;
        public static int white = 0x7f050263;
    }

    public static final class drawable {
        private drawable() { }

        public static int cross = 0x7f070074;
        public static int default_user = 0x7f070075;
        public static int do_photo = 0x7f07007b;
        public static int exit = 0x7f07007c;
        public static int flashlight = 0x7f07007d;
        public static int googlesign = 0x7f070080;
        public static int loading = 0x7f07008b;
        public static int loading_screen = 0x7f07008c;
        public static int report = 0x7f0700b6;
        public static int reviews = 0x7f0700b7;
        public static int round_imageview = 0x7f0700b8;
        public static int sacn_button = 0x7f0700b9;
        public static int share = 0x7f0700ba;
        public static int star_active = 0x7f0700bb;
        public static int star_default = 0x7f0700bc;
        public static int unitysign = 0x7f0700c1;
        public static int back = 0x7f070058;
        public static int about = 0x7f070055;
        public static int info = 0x7f07008a;
    }

    public static final class id {
        private id() { }

        public static int action_about = 0x7f080033;
        public static int action_exit = 0x7f08003e;
        public static int camera_view = 0x7f080079;
        public static int flashlight_btn = 0x7f0800dd;
        public static int loading = 0x7f080116;
        public static int login = 0x7f080117;
        public static int history_scroll = 0x7f0800f0;
        public static int history_rewiews = 0x7f0800ef;
        public static int main_button_about = 0x7f08011c;
        public static int main_button_reviews = 0x7f08011d;
        public static int main_button_scaner = 0x7f08011e;
        public static int barcode_country = 0x7f08006a;
        public static int product_image = 0x7f080191;
        public static int produt_name = 0x7f08019e;
        public static int img_zoom_modal = 0x7f0800fd;
        public static int my_review_avatar = 0x7f080157;
        public static int my_review_change = 0x7f080159;
        public static int my_review_delet = 0x7f08015b;
        public static int my_review_name = 0x7f08015d;
        public static int my_review_pluses = 0x7f08015e;
        public static int my_review_star1 = 0x7f080161;
        public static int my_review_star2 = 0x7f080162;
        public static int my_review_star3 = 0x7f080163;
        public static int my_review_star4 = 0x7f080164;
        public static int my_review_star5 = 0x7f080165;
        public static int my_review_minuses = 0x7f08015c;
        public static int my_review_review = 0x7f080160;
        public static int my_review_date = 0x7f08015a;
        public static int add_review_btn = 0x7f08004a;
        public static int go_back = 0x7f0800e5;
        public static int add_review_stars = 0x7f080053;
        public static int add_review_star1 = 0x7f08004e;
        public static int add_review_star2 = 0x7f08004f;
        public static int add_review_star3 = 0x7f080050;
        public static int add_review_star4 = 0x7f080051;
        public static int add_review_star5 = 0x7f080052;
        public static int add_review_pluses = 0x7f08004c;
        public static int add_review_minuses = 0x7f08004b;
        public static int add_review_review = 0x7f08004d;
        public static int scan_barcode = 0x7f0801c0;
        public static int product_details_table = 0x7f08018e;
        public static int product_image_frame = 0x7f080192;
        public static int main_bottom_border = 0x7f08011a;
        public static int product_details_text = 0x7f08018f;
        public static int product_get_details = 0x7f080190;
        public static int product_details_additives = 0x7f08018d;
        public static int close_modal_button = 0x7f08008f;
        public static int review_avatar = 0x7f0801a6;
        public static int review_name = 0x7f0801aa;
        public static int review_review = 0x7f0801ae;
        public static int review_date = 0x7f0801a8;
        public static int review_pluses = 0x7f0801ab;
        public static int review_minuses = 0x7f0801a9;
        public static int review_click = 0x7f0801a7;
        public static int review_star_layout = 0x7f0801b4;
        public static int review_star1 = 0x7f0801af;
        public static int review_star2 = 0x7f0801b0;
        public static int review_star3 = 0x7f0801b1;
        public static int review_star4 = 0x7f0801b2;
        public static int review_star5 = 0x7f0801b3;
        public static int review_rate_text = 0x7f0801ac;
        public static int product_share = 0x7f08019d;
        public static int product_report = 0x7f080196;
        public static int display_version = 0x7f0800bc;
        public static int display_barcode = 0x7f0800b7;
        public static int set_product_name = 0x7f0801d5;
        public static int set_product_name_btn = 0x7f0801d6;
        public static int alternative_scaner_button = 0x7f08005b;
        public static int authorization_google = 0x7f080064;
        public static int authorization_unity = 0x7f080065;
        public static int product_image_upload = 0x7f080193;
        public static int scan_barcode_alt = 0x7f0801c1;
        public static int add_review_block = 0x7f080049;
        public static int reviews_block = 0x7f0801b5;
        public static int img_zoom = 0x7f0800fc;
        public static int reportEditText = 0x7f0801a4;
        public static int main_bottom_menu = 0x7f08011b;
        public static int my_review_star_layout = 0x7f080166;
        public static int add_review_title = 0x7f080054;
        public static int login_email = 0x7f080118;
        public static int login_password = 0x7f080119;
        public static int display_error = 0x7f0800b8;
        public static int display_about = 0x7f0800b6;
        public static int my_review_rate_text = 0x7f08015f;
        public static int display_tech_mess = 0x7f0800bb;
        public static int product_name = 0x7f080194;
        public static int product_rate_text = 0x7f080195;
        public static int product_review_star_layout = 0x7f08019c;
        public static int product_review_star1 = 0x7f080197;
        public static int product_review_star2 = 0x7f080198;
        public static int product_review_star3 = 0x7f080199;
        public static int product_review_star4 = 0x7f08019a;
        public static int product_review_star5 = 0x7f08019b;
        public static int display_products = 0x7f0800b9;
        public static int display_reviews = 0x7f0800ba;
        public static int my_review_block = 0x7f080158;
        public static int flashlight = 0x7f0800dc;
        public static int review_report = 0x7f0801ad;
    }

    public static final class layout {
        private layout() { }

        public static int about_activity = 0x7f0b001c;
        public static int activity_barcode_capture = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;
        public static int history_activity = 0x7f0b0030;
        public static int history_item_layout = 0x7f0b0031;
        public static int login_unity = 0x7f0b0032;
        public static int review_layout = 0x7f0b0068;
        public static int scan_barcode = 0x7f0b0069;
        public static int dialog_report = 0x7f0b002f;
        public static int product_page = 0x7f0b0067;
    }

    public static final class menu {
        private menu() { }

        public static int app_menu = 0x7f0c0000;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() { }

        public static int app_name = 0x7f10001d;
        public static int about_text = 0x7f10001b;
        public static int my_review_redact = 0x7f10009b;
    }

    public static final class style {
        private style() { }

        public static int AppTheme = 0x7f110008;
        public static int AppTheme_PopupOverlay = 0x7f110009;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f130002;
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
    }
}
