package com.cyrerex;

public final class R {
	private R() {}

	public static final class color {
		private color() {}

		public static int pz_bg = 0x7f06004c;
	}

	public static final class drawable {
		private drawable() {}

		public static int rn_edit_text_material = 0x7f080067;
	}

	public static final class integer {
		private integer() {}

		public static int react_native_dev_server_port = 0x7f0a0004;
	}

	public static final class mipmap {
		private mipmap() {}

		public static int ic_launcher = 0x7f0d0000;
		public static int ic_launcher_background = 0x7f0d0001;
		public static int ic_launcher_round = 0x7f0d0002;
	}

	public static final class raw {
		private raw() {}

		public static int incoming = 0x7f0e0000;
		public static int ringback = 0x7f0e0001;
		public static int ringtone_default = 0x7f0e0002;
	}

	public static final class string {
		private string() {}

		public static int app_name = 0x7f0f001d;
		public static int bio_cancel = 0x7f0f001e;
		public static int cam_failed = 0x7f0f001f;
		public static int cam_flash_auto = 0x7f0f0020;
		public static int cam_flash_off = 0x7f0f0021;
		public static int cam_flash_on = 0x7f0f0022;
		public static int cam_flip = 0x7f0f0023;
		public static int cam_shoot = 0x7f0f0024;
		public static int qr_cancel = 0x7f0f004c;
		public static int qr_hint = 0x7f0f004d;
		public static int ringtone_pick = 0x7f0f004f;
		public static int vpn_active = 0x7f0f0060;
		public static int vpn_active_text = 0x7f0f0061;
		public static int vpn_alert_channel = 0x7f0f0062;
		public static int vpn_channel = 0x7f0f0063;
		public static int vpn_off_devices = 0x7f0f0064;
		public static int vpn_off_other = 0x7f0f0065;
		public static int vpn_off_sub = 0x7f0f0066;
		public static int vpn_off_title = 0x7f0f0067;
		public static int vpn_switching = 0x7f0f0068;
	}

	public static final class style {
		private style() {}

		public static int AppTheme = 0x7f100007;
	}

	public static final class xml {
		private xml() {}

		public static int file_paths = 0x7f120000;
		public static int network_security_config = 0x7f120002;
	}
}
