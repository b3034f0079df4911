package be.milenix.webview;

public final class R {
    private R() {}

    public static final class color {
        public static int photo_dialog_surface = 0x7F020006;
        public static int photo_dialog_text = 0x7F020007;

        private color() {}
    }

    public static final class drawable {
        public static int connection_unavailable = 0x7F040000;
        public static int ic_dialog_delete = 0x7F040007;
        public static int ic_dialog_document = 0x7F040008;
        public static int ic_foreground = 0x7F040009;
        public static int ic_permission_microphone = 0x7F04000A;
        public static int ic_photo_camera = 0x7F04000B;
        public static int ic_photo_library = 0x7F04000C;
        public static int logo_dark = 0x7F04000D;
        public static int logo_light = 0x7F04000E;
        public static int photo_dialog_positive = 0x7F04001C;
        public static int photo_dialog_surface = 0x7F04001D;
        public static int welcome_01 = 0x7F04001E;
        public static int welcome_02 = 0x7F04001F;
        public static int welcome_03 = 0x7F040020;
        public static int welcome_04 = 0x7F040021;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F080000;

        private mipmap() {}
    }

    public static final class raw {
        public static int logo_intro = 0x7F090000;

        private raw() {}
    }

    public static final class string {
        public static int asset_statements = 0x7F0A0001;
        public static int native_capture = 0x7F0A0009;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7F0B0000;
        public static int PhotoDialogNegative = 0x7F0B0001;
        public static int PhotoDialogPositive = 0x7F0B0002;
        public static int PhotoDialogTheme = 0x7F0B0003;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7F0D0000;
        public static int file_paths = 0x7F0D0001;

        private xml() {}
    }
}
