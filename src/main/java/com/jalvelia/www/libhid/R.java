package com.jalvelia.www.libhid;

/**
 * Wrapper class for fields which are written by aapt.
 */
public final class R {

    private R() {}

    public static final class string {

        private string() {}

        public static int app_name = 2131689507;
    }
}
