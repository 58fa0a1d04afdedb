package de.valvitix.wifipilot;

/**
 * Resource identifiers of the app.
 */
public final class R {
	public static final class string {
		public static int app_name=2131296257;
		private string() { }
	}
	public static final class mipmap {
		public static int ic_launcher=2131230720;
		public static int ic_launcher_round=2131230721;
		private mipmap() { }
	}
	public static final class xml {
		public static int data_extraction_rules=2131492864;
		public static int network_security_config=2131492865;
		private xml() { }
	}
	public static final class style {
		public static int Theme_WifiPilot=2131361802;
		private style() { }
	}
	public static final class drawable {
		public static int ic_launcher_foreground=2130968582;
		private drawable() { }
	}
	public static final class color {
		public static int ic_launcher_background=2130837508;
		private color() { }
	}

    private R() { }

}
