package io.valnevo.smilplayer;

public final class R {
    public static final class color {
        public static int purple_200=0x7f0502e8;
        public static int purple_500=0x7f0502e9;
        public static int purple_700=0x7f0502ea;
        public static int teal_200=0x7f0502f7;
        public static int teal_700=0x7f0502f8;
        public static int black=0x7f050021;
        public static int white=0x7f0502fb;
        public static int ic_launcher_background=0x7f05006d;
        public static int ic_channel_background=0x7f05006c;
        public static int ic_banner_background=0x7f05006b;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground=0x7f0700a9;
        public static int ic_launcher_background=0x7f0700a8;
        public static int ic_banner=0x7f07009d;
        public static int ic_banner_foreground=0x7f07009e;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher=0x7f0d0004;
        public static int ic_launcher_round=0x7f0d0006;
        public static int ic_launcher_foreground=0x7f0d0005;
        public static int ic_channel=0x7f0d0002;
        public static int ic_channel_foreground=0x7f0d0003;
        public static int ic_banner=0x7f0d0000;
        public static int ic_banner_foreground=0x7f0d0001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name=0x7f0f001c;
        public static int kiosk_service_stop=0x7f0f0055;
        public static int kiosk_service_channel_name=0x7f0f0052;
        public static int kiosk_service_notification_title=0x7f0f0054;
        public static int kiosk_service_notification_text=0x7f0f0053;
        public static int privacy_url=0x7f0f00c0;
        public static int record_start=0x7f0f00c1;
        public static int record_stop=0x7f0f00c2;
        private string() {}
    }

    public static final class style {
        public static int Theme_SmilPlayer=0x7f100271;
        private style() {}
    }

    public static final class id {
        public static int content=0x7f080070;
        public static int gl_view=0x7f0800b5;
        public static int confirm=0x7f08006d;
        public static int settings=0x7f08016b;
        public static int overlay=0x7f080136;
        public static int record_btn=0x7f08014a;
        public static int webLayerSetting=0x7f0801c6;
        public static int webLayerSettingText=0x7f0801c7;
        private id() {}
    }

    public static final class layout {
        public static int gl_activity=0x7f0b002d;
        public static int gl_layout_activity=0x7f0b002e;
        public static int settings=0x7f0b006d;
        public static int activity_kiosk=0x7f0b001c;
        private layout() {}
    }

    public static final class xml {
        public static int backup_rules=0x7f120000;
        public static int data_extraction_rules=0x7f120001;
        public static int network_security_config=0x7f120002;
        private xml() {}
    }

    private R() {}
}
