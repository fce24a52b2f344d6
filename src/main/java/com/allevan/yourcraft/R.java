package com.allevan.yourcraft;

public final class R {
    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }

    public static final class drawable {
        public static final int ic_launcher    = 0x7f010000;
        public static final int ic_launcher_fg = 0x7f010001;
    }
}
