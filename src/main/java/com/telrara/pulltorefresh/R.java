package com.telrara.pulltorefresh;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
        public static final int footer_height=0x7f060003;
        public static final int footer_padding=0x7f060004;
        public static final int header_height=0x7f060005;
    }
    public static final class string {
        public static final int action_settings=0x7f090001;
        public static final int app_name=0x7f090006;
        public static final int btn_list_view=0x7f09000a;
        public static final int btn_scroll_view=0x7f09000b;
        public static final int footer_hint_load_normal=0x7f090010;
        public static final int footer_hint_load_ready=0x7f090011;
        public static final int header_hint_refresh_loading=0x7f090014;
        public static final int header_hint_refresh_normal=0x7f090015;
        public static final int header_hint_refresh_ready=0x7f090016;
        public static final int header_hint_refresh_time=0x7f090017;
        public static final int hello_world=0x7f090018;
    }
    public static final class drawable {
        public static final int arrow_down=0x7f020000;
        public static final int arrow_up=0x7f020001;
        public static final int ic_launcher=0x7f020020;
    }
    public static final class layout {
        public static final int act_list_view=0x7f040000;
        public static final int act_main=0x7f040001;
        public static final int act_scroll_view=0x7f040002;
        public static final int vw_footer=0x7f040027;
        public static final int vw_header=0x7f040028;
        public static final int vw_list_item=0x7f040029;
        public static final int vw_scroll_view_content=0x7f04002a;
        public static final int vw_xscrollview_layout=0x7f04002b;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0000;
        public static final int AppTheme=0x7f0a0001;
    }
    public static final class menu {
        public static final int main=0x7f0b0000;
    }
    public static final class color {
        public static final int background=0x7f070000;
        public static final int title_color=0x7f070012;
        public static final int transparent=0x7f070014;
    }
    public static final class id {
        public static final int action_settings=0x7f0c00ca;
        public static final int content_layout=0x7f0c00c6;
        public static final int content_list=0x7f0c00c4;
        public static final int footer_arrow=0x7f0c00bc;
        public static final int footer_hint_text=0x7f0c00bb;
        public static final int footer_layout=0x7f0c00c7;
        public static final int footer_progressbar=0x7f0c00ba;
        public static final int header_arrow=0x7f0c00c2;
        public static final int header_content=0x7f0c00bd;
        public static final int header_hint_text=0x7f0c00bf;
        public static final int header_hint_time=0x7f0c00c0;
        public static final int header_layout=0x7f0c00c5;
        public static final int header_progressbar=0x7f0c00c1;
        public static final int header_text_layout=0x7f0c00be;
        public static final int list_item_text=0x7f0c00c3;
        public static final int list_view=0x7f0c000b;
        public static final int list_view_btn=0x7f0c000c;
        public static final int scroll_view=0x7f0c000e;
        public static final int scroll_view_btn=0x7f0c000d;
    }
}
