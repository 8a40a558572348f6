package com.renridex.printshell;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7f070090;
    }

    public static final class id {
        private id() {}

        public static int reloadBtn = 0x7f080144;
        public static int statusBar = 0x7f080180;
        public static int usbStatus = 0x7f0801ba;
        public static int webView = 0x7f0801c3;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001c;
    }

    public static final class style {
        private style() {}

        public static int Theme_DouyinPrintShell = 0x7f0f0227;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f110000;
        public static int usb_device_filter = 0x7f110001;
    }
}
