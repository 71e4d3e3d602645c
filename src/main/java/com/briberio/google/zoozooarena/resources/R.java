package com.briberio.google.zoozooarena.resources;

public final class R {
    public static final class drawable {
        public static final int notification_icon=0x7f02009e;
        public static final int push_icon=0x7f0200a2;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f0b0004;
    }
    public static final class string {
        public static final int app_name=0x7f050053;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f07000b;
        public static final int AppTheme=0x7f0700af;
    }
}
