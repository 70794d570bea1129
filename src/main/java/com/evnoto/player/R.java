package com.evnoto.player;

public final class R {

    public static final class array {
        public static final int platform_codes=0x7f010000;
        public static final int platforms=0x7f010001;
    }
    public static final class color {
        public static final int hm_accent=0x7f020000;
        public static final int hm_gold=0x7f020001;
        public static final int hm_icon=0x7f020002;
        public static final int hm_icon_dim=0x7f020003;
        public static final int ic_launcher_background=0x7f020004;
    }
    public static final class drawable {
        public static final int bg_circle=0x7f030000;
        public static final int bg_circle_solid=0x7f030001;
        public static final int bg_glass=0x7f030002;
        public static final int ic_hm_close=0x7f030003;
        public static final int ic_hm_collect=0x7f030004;
        public static final int ic_hm_collected=0x7f030005;
        public static final int ic_hm_fav=0x7f030006;
        public static final int ic_hm_fav_on=0x7f030007;
        public static final int ic_hm_history=0x7f030008;
        public static final int ic_hm_home=0x7f030009;
        public static final int ic_hm_list=0x7f03000a;
        public static final int ic_hm_login=0x7f03000b;
        public static final int ic_hm_more=0x7f03000c;
        public static final int ic_hm_next=0x7f03000d;
        public static final int ic_hm_pause=0x7f03000e;
        public static final int ic_hm_play=0x7f03000f;
        public static final int ic_hm_prev=0x7f030010;
        public static final int ic_hm_refresh=0x7f030011;
        public static final int ic_hm_search=0x7f030012;
        public static final int ic_hm_settings=0x7f030013;
        public static final int ic_hm_volume=0x7f030014;
        public static final int ic_launcher_foreground=0x7f030015;
        public static final int ic_login=0x7f030016;
        public static final int ic_next=0x7f030017;
        public static final int ic_notif_next=0x7f030018;
        public static final int ic_notif_pause=0x7f030019;
        public static final int ic_notif_play=0x7f03001a;
        public static final int ic_notif_prev=0x7f03001b;
        public static final int ic_pause=0x7f03001c;
        public static final int ic_play=0x7f03001d;
        public static final int ic_prev=0x7f03001e;
        public static final int ic_search=0x7f03001f;
        public static final int ic_star=0x7f030020;
        public static final int ic_star_on=0x7f030021;
        public static final int ic_stat_play=0x7f030022;
    }
    public static final class id {
        public static final int bootMask=0x7f040000;
        public static final int bootProgress=0x7f040001;
        public static final int bottomBar=0x7f040002;
        public static final int btnAlt=0x7f040003;
        public static final int btnClear=0x7f040004;
        public static final int btnDel=0x7f040005;
        public static final int btnDiag=0x7f040006;
        public static final int btnDone=0x7f040007;
        public static final int btnFav=0x7f040008;
        public static final int btnFavToggle=0x7f040009;
        public static final int btnHd=0x7f04000a;
        public static final int btnLogin=0x7f04000b;
        public static final int btnNext=0x7f04000c;
        public static final int btnPlay=0x7f04000d;
        public static final int btnPrev=0x7f04000e;
        public static final int btnSearch=0x7f04000f;
        public static final int btnSearchClose=0x7f040010;
        public static final int btnSendCode=0x7f040011;
        public static final int etCode=0x7f040012;
        public static final int etKeyword=0x7f040013;
        public static final int etMobile=0x7f040014;
        public static final int favCard=0x7f040015;
        public static final int favClose=0x7f040016;
        public static final int ivArt=0x7f040017;
        public static final int ivCover=0x7f040018;
        public static final int loginWeb=0x7f040019;
        public static final int lvFav=0x7f04001a;
        public static final int lvResults=0x7f04001b;
        public static final int panelPhone=0x7f04001c;
        public static final int root=0x7f04001d;
        public static final int scene=0x7f04001e;
        public static final int searchCard=0x7f04001f;
        public static final int seekBar=0x7f040020;
        public static final int spPlatform=0x7f040021;
        public static final int tvArtist=0x7f040022;
        public static final int tvBoot=0x7f040023;
        public static final int tvFavEmpty=0x7f040024;
        public static final int tvHint=0x7f040025;
        public static final int tvStatus=0x7f040026;
        public static final int tvTime=0x7f040027;
        public static final int tvTitle=0x7f040028;
        public static final int tvToast=0x7f040029;
        public static final int uiLayer=0x7f04002a;
    }
    public static final class layout {
        public static final int activity_login=0x7f050000;
        public static final int activity_main=0x7f050001;
        public static final int item_track=0x7f050002;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f060000;
        public static final int ic_launcher_round=0x7f060001;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
    }
    public static final class style {
        public static final int Theme_OceanPlayer=0x7f080000;
    }
}
