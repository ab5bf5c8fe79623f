package com.ralrara;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int blanco=0x7f050000;
    }
    public static final class drawable {
        public static final int footer=0x7f020000;
        public static final int gradiente=0x7f020001;
        public static final int ic_dialog=0x7f020002;
        public static final int ic_launcher=0x7f020003;
        public static final int ic_list=0x7f020004;
        public static final int ic_menu=0x7f020005;
        public static final int ic_menu_v9=0x7f020006;
        public static final int ic_stat_notify=0x7f020007;
        public static final int ic_stat_notify_v9=0x7f020008;
        public static final int ic_tab=0x7f020009;
        public static final int ic_tab_v5=0x7f02000a;
        public static final int logo=0x7f02000b;
        public static final int logout=0x7f02000c;
        public static final int pass=0x7f02000d;
        public static final int signin=0x7f02000e;
        public static final int signin_style=0x7f02000f;
        public static final int signintap=0x7f020010;
        public static final int username=0x7f020011;
        public static final int web_hires_512=0x7f020012;
    }
    public static final class id {
        public static final int boton=0x7f060003;
        public static final int loadinglayout=0x7f060007;
        public static final int logo=0x7f060000;
        public static final int logout=0x7f060006;
        public static final int pass=0x7f060002;
        public static final int progressBar1=0x7f060008;
        public static final int usuario=0x7f060001;
        public static final int weblayout=0x7f060004;
        public static final int webview=0x7f060005;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int main_old=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int loading=0x7f040003;
        public static final int logo_logic=0x7f040001;
        public static final int logo_out=0x7f040002;
    }
}
