package com.commonsware.cwac.richedit;

public final class R {
    public static final class drawable {
        public static final int ic_action_format_dark = 2131165325;
    }
    public static final class id {
        public static final int cwac_richedittext_background = 2131230840;
        public static final int cwac_richedittext_bold = 2131230841;
        public static final int cwac_richedittext_center = 2131230842;
        public static final int cwac_richedittext_color = 2131230843;
        public static final int cwac_richedittext_effects = 2131230844;
        public static final int cwac_richedittext_fonts = 2131230845;
        public static final int cwac_richedittext_foreground = 2131230846;
        public static final int cwac_richedittext_format = 2131230847;
        public static final int cwac_richedittext_grow = 2131230848;
        public static final int cwac_richedittext_italic = 2131230849;
        public static final int cwac_richedittext_mono = 2131230850;
        public static final int cwac_richedittext_normal = 2131230851;
        public static final int cwac_richedittext_opposite = 2131230852;
        public static final int cwac_richedittext_sans = 2131230853;
        public static final int cwac_richedittext_serif = 2131230854;
        public static final int cwac_richedittext_shrink = 2131230855;
        public static final int cwac_richedittext_size = 2131230856;
        public static final int cwac_richedittext_strike = 2131230857;
        public static final int cwac_richedittext_subscript = 2131230858;
        public static final int cwac_richedittext_superscript = 2131230859;
        public static final int cwac_richedittext_underline = 2131230860;
    }
    public static final class menu {
        public static final int cwac_richedittext_colors = 2131427328;
        public static final int cwac_richedittext_effects = 2131427329;
        public static final int cwac_richedittext_entry = 2131427330;
        public static final int cwac_richedittext_fonts = 2131427331;
        public static final int cwac_richedittext_lines = 2131427332;
        public static final int cwac_richedittext_main = 2131427333;
        public static final int cwac_richedittext_size = 2131427334;
    }
    public static final class string {
        public static final int cwac_richedittext_background = 2131492960;
        public static final int cwac_richedittext_bold = 2131492961;
        public static final int cwac_richedittext_center = 2131492962;
        public static final int cwac_richedittext_color = 2131492963;
        public static final int cwac_richedittext_effects = 2131492964;
        public static final int cwac_richedittext_fonts = 2131492965;
        public static final int cwac_richedittext_foreground = 2131492966;
        public static final int cwac_richedittext_format = 2131492967;
        public static final int cwac_richedittext_grow = 2131492968;
        public static final int cwac_richedittext_italic = 2131492969;
        public static final int cwac_richedittext_lines = 2131492970;
        public static final int cwac_richedittext_mono = 2131492971;
        public static final int cwac_richedittext_normal = 2131492972;
        public static final int cwac_richedittext_opposite = 2131492973;
        public static final int cwac_richedittext_sans = 2131492974;
        public static final int cwac_richedittext_serif = 2131492975;
        public static final int cwac_richedittext_shrink = 2131492976;
        public static final int cwac_richedittext_size = 2131492977;
        public static final int cwac_richedittext_strikethrough = 2131492978;
        public static final int cwac_richedittext_subscript = 2131492979;
        public static final int cwac_richedittext_superscript = 2131492980;
        public static final int cwac_richedittext_underline = 2131492981;
    }
}
