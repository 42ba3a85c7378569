package ccm.car.barcodescanner;

public final class R {
	public static final class attr {
	}

	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f050000;
	}

	public static final class drawable {
		public static final int ic_action_cancel = 0x7f020000;
		public static final int ic_action_send_now = 0x7f020001;
		public static final int ic_launcher = 0x7f020002;
	}

	public static final class id {
		public static final int decode = 0x7f080000;
		public static final int decode_failed = 0x7f080001;
		public static final int decode_succeeded = 0x7f080002;
		public static final int launch_product_query = 0x7f080003;
		public static final int quit = 0x7f080004;
		public static final int restart_preview = 0x7f080005;
		public static final int return_scan_result = 0x7f080006;
		public static final int preview_view = 0x7f080007;
		public static final int viewfinder_view = 0x7f080008;
		public static final int status_view = 0x7f080009;
	}

	public static final class layout {
		public static final int capture = 0x7f030000;
		public static final int main = 0x7f030001;
	}

	public static final class raw {
		public static final int beep = 0x7f040000;
	}

	public static final class string {
		public static final int app_name = 0x7f060000;
		public static final int button_cancel = 0x7f060001;
		public static final int button_ok = 0x7f060002;
		public static final int contents_text = 0x7f060003;
		public static final int result_text = 0x7f060004;
		public static final int msg_camera_framework_bug = 0x7f060005;
		public static final int msg_default_status = 0x7f060006;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f070000;
		public static final int AppTheme = 0x7f070001;
	}
}
