package com.evberel.mibefen_plugin;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int app_icon = 2131165273;
        public static int app_icon_new = 2131165274;
    }

    public static final class string {
        private string() {
        }

        public static int d2g_message = 2131755107;
        public static int d2g_title = 2131755108;
        public static int ready_for_action_failure_message = 2131755251;
        public static int ready_for_action_failure_title = 2131755252;
        public static int ready_for_action_message = 2131755253;
        public static int ready_for_action_title = 2131755254;
        public static int scan_active_message = 2131755259;
        public static int scan_active_title = 2131755260;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2131951618;
    }
}
