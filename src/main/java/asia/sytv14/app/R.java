package asia.sytv14.app;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int auroraBaseColor = 2130968640;
        public static int auroraBlobAlpha = 2130968641;
        public static int auroraStars = 2130968642;
    }

    public static final class color {
        private color() {}

        public static int bg = 2131099681;
        public static int bg_soft = 2131099682;
        public static int cyan = 2131099697;
        public static int gold = 2131099751;
        public static int green = 2131099752;
        public static int icon_bg = 2131099755;
        public static int panel = 2131100413;
        public static int pink = 2131100414;
        public static int rose = 2131100425;
        public static int splash_bg = 2131100430;
        public static int transparent = 2131100439;
        public static int txt = 2131100440;
        public static int txt2 = 2131100441;
        public static int txt3 = 2131100442;
        public static int violet = 2131100443;
        public static int white = 2131100444;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_avatar_ring = 2131230841;
        public static int bg_banner = 2131230842;
        public static int bg_btn_gold = 2131230843;
        public static int bg_btn_grad = 2131230844;
        public static int bg_bubble_me = 2131230845;
        public static int bg_bubble_them = 2131230846;
        public static int bg_card = 2131230847;
        public static int bg_card_dark = 2131230848;
        public static int bg_chip_on = 2131230849;
        public static int bg_dialog_sheet = 2131230850;
        public static int bg_dock = 2131230851;
        public static int bg_handle = 2131230852;
        public static int bg_hangup = 2131230853;
        public static int bg_hero_scrim = 2131230854;
        public static int bg_img_veil = 2131230855;
        public static int bg_input = 2131230856;
        public static int bg_live_badge = 2131230857;
        public static int bg_pill = 2131230858;
        public static int bg_ring_count = 2131230859;
        public static int bg_round_dark = 2131230860;
        public static int bg_tag_gold = 2131230861;
        public static int bg_tag_online = 2131230862;
        public static int bg_top_veil = 2131230863;
        public static int dot_online = 2131230877;
        public static int ic_back = 2131230960;
        public static int ic_bell = 2131230961;
        public static int ic_check = 2131230968;
        public static int ic_chevron = 2131230969;
        public static int ic_close = 2131230972;
        public static int ic_compass = 2131230973;
        public static int ic_crown = 2131230974;
        public static int ic_diamond = 2131230975;
        public static int ic_eye = 2131230976;
        public static int ic_fire = 2131230977;
        public static int ic_gift = 2131230978;
        public static int ic_heart = 2131230979;
        public static int ic_heart_fill = 2131230980;
        public static int ic_home = 2131230981;
        public static int ic_logout = 2131230983;
        public static int ic_message = 2131230987;
        public static int ic_mic = 2131230988;
        public static int ic_mic_off = 2131230989;
        public static int ic_more = 2131230990;
        public static int ic_phone = 2131230995;
        public static int ic_play = 2131230996;
        public static int ic_plus = 2131230997;
        public static int ic_search = 2131230998;
        public static int ic_send = 2131231000;
        public static int ic_settings = 2131231001;
        public static int ic_share = 2131231002;
        public static int ic_star = 2131231003;
        public static int ic_user = 2131231004;
        public static int ic_verified = 2131231005;
        public static int ic_video = 2131231006;
        public static int ic_volume = 2131231007;
        public static int ic_wallet = 2131231008;
        public static int splash_poster = 2131231082;
        public static int splash_veil = 2131231083;
    }

    public static final class id {
        private id() {}

        public static int agree = 2131361864;
        public static int amount = 2131361870;
        public static int anchor_preview = 2131361871;
        public static int anchor_tools = 2131361872;
        public static int avatar = 2131361884;
        public static int avatar_card = 2131361885;
        public static int back = 2131361886;
        public static int balance = 2131361887;
        public static int bell = 2131361892;
        public static int bg = 2131361894;
        public static int bubble = 2131361901;
        public static int call_video = 2131361905;
        public static int call_voice = 2131361906;
        public static int charm = 2131361918;
        public static int charm_tag = 2131361919;
        public static int chat = 2131361920;
        public static int chat_btn = 2131361921;
        public static int close = 2131361930;
        public static int code = 2131361932;
        public static int comments = 2131361934;
        public static int container = 2131361938;
        public static int count = 2131361945;
        public static int cover = 2131361947;
        public static int diamonds = 2131361966;
        public static int earnings = 2131361983;
        public static int empty = 2131361993;
        public static int end_live = 2131361996;
        public static int follow = 2131362070;
        public static int fx = 2131362075;
        public static int gift = 2131362078;
        public static int gift_btn = 2131362079;
        public static int grid = 2131362084;
        public static int guest_btn = 2131362088;
        public static int hangup = 2131362089;
        public static int hello = 2131362091;
        public static int hero = 2131362092;
        public static int hero_btn = 2131362093;
        public static int hero_dots = 2131362094;
        public static int hero_img = 2131362095;
        public static int hero_sub = 2131362096;
        public static int hero_title = 2131362097;
        public static int icon = 2131362104;
        public static int image = 2131362109;
        public static int input = 2131362114;
        public static int intro = 2131362115;
        public static int last = 2131362124;
        public static int leave = 2131362126;
        public static int level = 2131362130;
        public static int like = 2131362131;
        public static int like_icon = 2131362132;
        public static int likes = 2131362133;
        public static int line = 2131362134;
        public static int list = 2131362138;
        public static int live_combo = 2131362141;
        public static int live_mirror = 2131362142;
        public static int live_more = 2131362143;
        public static int live_rank = 2131362144;
        public static int live_row = 2131362145;
        public static int live_scroll = 2131362146;
        public static int live_switch = 2131362147;
        public static int live_welcome = 2131362148;
        public static int local = 2131362149;
        public static int login_btn = 2131362150;
        public static int logout = 2131362151;
        public static int mic = 2131362181;
        public static int mute = 2131362215;
        public static int mute_icon = 2131362216;
        public static int name = 2131362217;
        public static int nav = 2131362218;
        public static int nav_discover = 2131362219;
        public static int nav_discover_icon = 2131362220;
        public static int nav_discover_text = 2131362221;
        public static int nav_home = 2131362222;
        public static int nav_home_icon = 2131362223;
        public static int nav_home_text = 2131362224;
        public static int nav_me = 2131362225;
        public static int nav_me_icon = 2131362226;
        public static int nav_me_text = 2131362227;
        public static int nav_message = 2131362228;
        public static int nav_message_icon = 2131362229;
        public static int nav_message_text = 2131362230;
        public static int note = 2131362246;
        public static int online = 2131362254;
        public static int online_tag = 2131362255;
        public static int party_bgm = 2131362279;
        public static int party_mute = 2131362280;
        public static int pay = 2131362284;
        public static int phone = 2131362287;
        public static int player = 2131362289;
        public static int price = 2131362294;
        public static int q1 = 2131362297;
        public static int q2 = 2131362298;
        public static int q3 = 2131362299;
        public static int recharge = 2131362302;
        public static int recharge_total = 2131362303;
        public static int refresh = 2131362305;
        public static int refresh_btn = 2131362306;
        public static int remote = 2131362307;
        public static int row = 2131362315;
        public static int row_golive = 2131362316;
        public static int row_party = 2131362318;
        public static int row_recharge = 2131362319;
        public static int row_settings = 2131362320;
        public static int row_wallet = 2131362321;
        public static int search = 2131362332;
        public static int seats = 2131362343;
        public static int send = 2131362347;
        public static int send_code = 2131362348;
        public static int settings = 2131362349;
        public static int share = 2131362350;
        public static int share_card = 2131362351;
        public static int skip = 2131362359;
        public static int speaker = 2131362369;
        public static int splash_poster = 2131362372;
        public static int stat_charm = 2131362387;
        public static int stat_level = 2131362388;
        public static int stat_state = 2131362389;
        public static int status = 2131362392;
        public static int sub = 2131362396;
        public static int tab_lux = 2131362402;
        public static int tab_small = 2131362403;
        public static int text = 2131362417;
        public static int time = 2131362434;
        public static int timer = 2131362435;
        public static int title = 2131362436;
        public static int uid = 2131362454;
        public static int unread = 2131362458;
        public static int verified = 2131362461;
        public static int video_box = 2131362463;
        public static int viewer_video = 2131362471;
        public static int viewers = 2131362472;
    }

    public static final class layout {
        private layout() {}

        public static int activity_call = 2131558428;
        public static int activity_chat = 2131558429;
        public static int activity_host = 2131558430;
        public static int activity_live = 2131558431;
        public static int activity_login = 2131558432;
        public static int activity_main = 2131558433;
        public static int activity_party = 2131558434;
        public static int activity_recharge = 2131558435;
        public static int activity_splash = 2131558436;
        public static int activity_wallet = 2131558437;
        public static int dialog_gift = 2131558454;
        public static int fragment_home = 2131558465;
        public static int fragment_messages = 2131558466;
        public static int fragment_moments = 2131558467;
        public static int fragment_profile = 2131558468;
        public static int item_gift = 2131558471;
        public static int item_home_header = 2131558472;
        public static int item_host = 2131558473;
        public static int item_live = 2131558474;
        public static int item_live_chat = 2131558475;
        public static int item_moment = 2131558476;
        public static int item_msg = 2131558477;
        public static int item_party_seat = 2131558478;
        public static int item_preset = 2131558479;
        public static int item_record = 2131558480;
        public static int item_thread = 2131558481;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
    }

    public static final class raw {
        private raw() {}

        public static int splash_dance = 2131820544;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131886108;
        public static int slogan = 2131886298;
    }

    public static final class style {
        private style() {}

        public static int Text = 2131952051;
        public static int Text_Brand = 2131952052;
        public static int Text_Sub = 2131952053;
        public static int Text_Title = 2131952054;
        public static int Theme_Sytv = 2131952285;
        public static int Theme_Sytv_Fullscreen = 2131952286;
        public static int Theme_Sytv_Splash = 2131952287;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] AuroraBgView = {
            2130968640, 2130968641, 2130968642
        };
        public static int AuroraBgView_auroraBaseColor = 0;
        public static int AuroraBgView_auroraBlobAlpha = 1;
        public static int AuroraBgView_auroraStars = 2;
    }
}
