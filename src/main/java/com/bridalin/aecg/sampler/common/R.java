package com.bridalin.aecg.sampler.common;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131755279;

        private string() {
        }
    }
}
