package com.example.locshare;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_login = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        public static int activity_map = 0x7f0b001e;
        public static int activity_permission = 0x7f0b001f;
        public static int fragment_home = 0x7f0b0022;
        public static int fragment_friends = 0x7f0b0021;
        public static int fragment_profile = 0x7f0b0023;
        public static int item_friend = 0x7f0b0026;
        public static int item_request = 0x7f0b0027;
        private layout() {}
    }

    public static final class id {
        public static int entryLogin = 0x7f080073;
        public static int entryRegister = 0x7f080074;
        public static int entryReset = 0x7f080075;
        public static int avatarBox = 0x7f08003e;
        public static int editServerUrl = 0x7f08006e;
        public static int editUsername = 0x7f08006f;
        public static int editPassword = 0x7f08006a;
        public static int editSecQ = 0x7f08006d;
        public static int editSecA = 0x7f08006c;
        public static int cardConsent = 0x7f080057;
        public static int checkConsent = 0x7f08005b;
        public static int btnConsent = 0x7f080046;
        public static int boxSecurity = 0x7f080042;
        public static int btnSubmit = 0x7f080053;
        public static int textLoginStatus = 0x7f0800e0;
        public static int btnHelpTop = 0x7f080047;
        public static int fragmentContainer = 0x7f080079;
        public static int navHome = 0x7f080096;
        public static int navFriends = 0x7f080093;
        public static int navProfile = 0x7f080099;
        public static int navHomeIcon = 0x7f080097;
        public static int navHomeLabel = 0x7f080098;
        public static int navFriendsIcon = 0x7f080094;
        public static int navFriendsLabel = 0x7f080095;
        public static int navProfileIcon = 0x7f08009a;
        public static int navProfileLabel = 0x7f08009b;
        public static int mapContainer = 0x7f08008f;
        public static int imageAvatar = 0x7f080083;
        public static int textAvatarLetter = 0x7f0800db;
        public static int textAvatarHint = 0x7f0800da;
        public static int textShareStatus = 0x7f0800ed;
        public static int textShareHint = 0x7f0800ec;
        public static int btnPerm = 0x7f080049;
        public static int checkAgree = 0x7f08005a;
        public static int dotOnline = 0x7f080068;
        public static int textPermStatus = 0x7f0800e4;
        public static int textPermHint = 0x7f0800e3;
        public static int btnPermSkip = 0x7f08004d;
        public static int btnPermDone = 0x7f08004b;
        public static int btnShare = 0x7f080051;
        public static int btnStopShare = 0x7f080052;
        public static int editSearch = 0x7f08006b;
        public static int cardRequests = 0x7f080058;
        public static int textRequestBadge = 0x7f0800e9;
        public static int textSub = 0x7f0800f0;
        public static int rowRequests = 0x7f0800ac;
        public static int listRequests = 0x7f08008d;
        public static int rowPickFriend = 0x7f0800ab;
        public static int textPickLetter = 0x7f0800e5;
        public static int textPickName = 0x7f0800e6;
        public static int cardAdd = 0x7f080056;
        public static int editAddUsername = 0x7f080069;
        public static int btnAddFriend = 0x7f080044;
        public static int listFriends = 0x7f08008b;
        public static int textFriendEmpty = 0x7f0800dc;
        public static int textFriendLetter = 0x7f0800dd;
        public static int textFriendName = 0x7f0800de;
        public static int textFriendStatus = 0x7f0800df;
        public static int textMyLetter = 0x7f0800e2;
        public static int textProfileName = 0x7f0800e7;
        public static int textProfileSub = 0x7f0800e8;
        public static int textRequestName = 0x7f0800ea;
        public static int btnAccept = 0x7f080043;
        public static int btnReject = 0x7f08004e;
        public static int btnBattery = 0x7f080045;
        public static int btnLogout = 0x7f080048;
        public static int textShareDetail = 0x7f0800eb;
        public static int btnPermSettings = 0x7f08004c;
        public static int btnPermBg = 0x7f08004a;
        public static int btnRemoveFriend = 0x7f08004f;
        public static int btnSendRequest = 0x7f080050;
        public static int btnTrack = 0x7f080054;
        public static int imageFriendAvatar = 0x7f080084;
        public static int imageMyAvatar = 0x7f080085;
        public static int imagePickAvatar = 0x7f080086;
        public static int textAddStatus = 0x7f0800d8;
        public static int textAgree = 0x7f0800d9;
        public static int textMapStatus = 0x7f0800e1;
        private id() {}
    }

    public static final class drawable {
        public static int bg_avatar = 0x7f07004f;
        public static int bg_avatar_badge = 0x7f070050;
        public static int bg_bottom_nav = 0x7f070051;
        public static int bg_btn_danger = 0x7f070052;
        public static int bg_btn_danger_solid = 0x7f070053;
        public static int bg_btn_gradient = 0x7f070054;
        public static int bg_btn_primary = 0x7f070055;
        public static int bg_btn_secondary = 0x7f070056;
        public static int bg_btn_text = 0x7f070057;
        public static int bg_card = 0x7f070058;
        public static int bg_card_glass = 0x7f070059;
        public static int bg_circle_outline = 0x7f07005a;
        public static int bg_code_box = 0x7f07005b;
        public static int bg_dot_offline = 0x7f07005c;
        public static int bg_dot_online = 0x7f07005d;
        public static int bg_gradient = 0x7f07005e;
        public static int bg_hint = 0x7f07005f;
        public static int bg_input = 0x7f070060;
        public static int bg_input_glass = 0x7f070061;
        public static int bg_input_pill = 0x7f070062;
        public static int bg_logo_ring = 0x7f070063;
        public static int bg_search_bar = 0x7f070064;
        public static int bg_segment = 0x7f070065;
        public static int bg_segment_item = 0x7f070066;
        public static int bg_step_badge = 0x7f070067;
        public static int ic_add = 0x7f070070;
        public static int ic_add_person = 0x7f070071;
        public static int ic_chevron_right = 0x7f070078;
        public static int ic_help = 0x7f070079;
        public static int ic_key = 0x7f07007a;
        public static int ic_launcher_photo = 0x7f07007b;
        public static int ic_logo_pin = 0x7f07007c;
        public static int ic_more = 0x7f07007d;
        public static int ic_nav_friends = 0x7f07007e;
        public static int ic_nav_home = 0x7f07007f;
        public static int ic_nav_profile = 0x7f070080;
        public static int ic_notification = 0x7f070081;
        public static int ic_search = 0x7f070082;
        private drawable() {}
    }

    public static final class string {
        public static int share_title = 0x7f0d0047;
        public static int share_start = 0x7f0d0044;
        public static int share_stop = 0x7f0d0045;
        public static int share_sharing = 0x7f0d0043;
        public static int share_stopped = 0x7f0d0046;
        public static int share_need_all = 0x7f0d0042;
        public static int share_map = 0x7f0d0041;
        public static int perm_title = 0x7f0d003b;
        public static int perm_hint_idle = 0x7f0d0034;
        public static int perm_hint_requesting = 0x7f0d0038;
        public static int perm_hint_ok = 0x7f0d0037;
        public static int perm_hint_denied = 0x7f0d0033;
        public static int perm_hint_need_fine = 0x7f0d0035;
        public static int perm_hint_no_dialog = 0x7f0d0036;
        public static int perm_request = 0x7f0d0039;
        public static int perm_settings = 0x7f0d003a;
        public static int perm_battery = 0x7f0d0031;
        public static int perm_background = 0x7f0d0030;
        public static int perm_help = 0x7f0d0032;
        public static int server_title = 0x7f0d0040;
        public static int server_hint = 0x7f0d003e;
        public static int server_test = 0x7f0d003f;
        public static int server_help = 0x7f0d003d;
        public static int consent_title = 0x7f0d0027;
        public static int consent_body = 0x7f0d0025;
        public static int consent_checkbox = 0x7f0d0026;
        public static int consent_agree = 0x7f0d0024;
        public static int pair_title = 0x7f0d002e;
        public static int pair_create = 0x7f0d002b;
        public static int pair_join = 0x7f0d002d;
        public static int pair_code_label = 0x7f0d0029;
        public static int pair_code_hint = 0x7f0d0028;
        public static int pair_confirm_join = 0x7f0d002a;
        public static int pair_unpair = 0x7f0d002f;
        public static int pair_help = 0x7f0d002c;
        public static int app_name = 0x7f0d001c;
        public static int step_consent = 0x7f0d0049;
        private string() {}
    }

    public static final class color {
        public static int bg = 0x7f050022;
        public static int primary = 0x7f05005a;
        public static int primary_dark = 0x7f05005b;
        public static int primary_soft = 0x7f050060;
        public static int primary_stroke = 0x7f050061;
        public static int on_primary = 0x7f050058;
        public static int on_dark = 0x7f050055;
        public static int on_dark_dim = 0x7f050056;
        public static int on_dark_faint = 0x7f050057;
        public static int surface = 0x7f05006c;
        public static int text_primary = 0x7f050074;
        public static int text_secondary = 0x7f050075;
        public static int text_muted = 0x7f050073;
        public static int link = 0x7f050043;
        public static int outline = 0x7f050059;
        public static int danger = 0x7f05002d;
        public static int danger_dark = 0x7f05002e;
        public static int grad_top = 0x7f05003e;
        public static int grad_mid = 0x7f05003d;
        public static int grad_bottom = 0x7f05003a;
        public static int grad_btn_start = 0x7f05003c;
        public static int grad_btn_end = 0x7f05003b;
        public static int input_bg = 0x7f050042;
        public static int error_bg = 0x7f050033;
        public static int error_stroke = 0x7f050036;
        public static int error_text = 0x7f050037;
        public static int ok_bg = 0x7f050052;
        public static int ok_stroke = 0x7f050053;
        public static int ok_text = 0x7f050054;
        public static int warn_bg = 0x7f050078;
        public static int warn_stroke = 0x7f050079;
        public static int warn_text = 0x7f05007a;
        public static int accent = 0x7f050019;
        public static int ic_launcher_background = 0x7f050041;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f100000;
        private xml() {}
    }

    public static final class style {
        public static int Theme_LocationShare = 0x7f0e0111;
        public static int BtnDanger = 0x7f0e00a1;
        public static int BtnGradient = 0x7f0e00a2;
        public static int BtnPrimary = 0x7f0e00a3;
        public static int BtnSecondary = 0x7f0e00a4;
        public static int BtnText = 0x7f0e00a5;
        public static int CardTitle = 0x7f0e00a6;
        public static int HelpText = 0x7f0e00a7;
        private style() {}
    }

}
