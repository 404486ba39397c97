package com.selritec.config;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        /**
         * XML resource ID for network security configuration.
         */
        public static final int network_security_config = 0x7f0b0001;
    }
}
