package dalrevan.com.passpaylib;

/** Automatically generated file. DO NOT MODIFY */
public final class R {

	public static final class color {
		public static final int black = 0x7f090000;
		public static final int black_light = 0x7f090001;
		public static final int common_alphablack = 0x7f090005;
		public static final int common_alphawhite = 0x7f090006;
		public static final int common_graycolor_div = 0x7f090007;
		public static final int listview_bg = 0x7f090009;
	}
	public static final class drawable {
		public static final int activity_title_backbtn = 0x7f020001;
		public static final int activity_top_bg = 0x7f020004;
		public static final int btn_bg_blackbg = 0x7f020017;
	}
	public static final class id {
		public static final int title_back_btn = 0x7f0b0029;
		public static final int webView = 0x7f0b0085;
	}
	public static final class layout {
		public static final int passpay_activity = 0x7f030021;
	}
	public static final class string {
		public static final int app_name = 0x7f06015f;
	}
}
