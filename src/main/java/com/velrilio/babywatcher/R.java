package com.velrilio.babywatcher;

public final class R {

    private R() {
        // utility class
    }

    public static final class drawable {

        private drawable() {}

        public static int bootsplash_logo = 2131230808;
        public static int ic_notification = 2131230926;
        public static int node_modules_reactnativepaper_src_assets_backchevron = 2131230937;
        public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131230938;
        public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131230939;
        public static int rn_edit_text_material = 2131230955;
        public static int src_assets_images_logo = 2131230956;
        public static int src_assets_images_logo_bonan = 2131230957;
    }

    public static final class color {

        private color() {}

        public static int bootsplash_background = 2131099682;
    }

    public static final class xml {

        private xml() {}

        public static int network_security_config = 2131951617;
    }

    public static final class integer {

        private integer() {}

        public static int react_native_dev_server_port = 2131427349;
        public static int react_native_inspector_proxy_port = 2131427350;
    }

    public static final class string {

        private string() {}

        public static int app_name = 2131755037;

        public static int notification_transmitting = 2131755194;
        public static int notification_watching = 2131755196;
        public static int notification_channel_transmit_name = 2131755193;
        public static int notification_channel_name = 2131755191;
        public static int notification_channel_transmit_desc = 2131755192;
        public static int notification_channel_description = 2131755190;
        public static int notification_watching_desc = 2131755197;
        public static int notification_transmitting_desc = 2131755195;
        public static int fg_watcher_alarm_with_level = 2131755144;
        public static int fg_watcher_alarm_no_level_sample = 2131755143;
    }

    public static final class style {

        private style() {}

        public static int AppTheme = 2131820553;

        public static int PiPTheme = 2131820816;

        public static int BootTheme = 2131820765;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }
}
