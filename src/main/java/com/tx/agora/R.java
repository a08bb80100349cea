package com.tx.agora;

public final class R {
    private R() {}

    public static final class string {
        public static final int app_name = 2131361823;

        private string() {}
    }
}
