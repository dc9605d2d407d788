package com.norrino.languagesupport;

public final class R {

    public static final class xml {
        public static int locales_config = 2131886085;

        private xml() {
        }
    }

    private R() {
    }
}
