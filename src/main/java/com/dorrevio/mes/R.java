package com.dorrevio.mes;

public final class R {

    private R() {}

    public static final class style {

        private style() {}

        // aapt resource value: 0x7f0a0000
        public static int AppTheme = 0x7f0a0000;

    }
}
