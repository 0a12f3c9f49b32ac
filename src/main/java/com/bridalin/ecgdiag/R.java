package com.bridalin.ecgdiag;

public final class R
{
    private R()
    {
    }

    public static final class raw
    {
        private raw()
        {
        }

        public static int ecgcode_en = 0x7f0f0000;
        public static int ecgcode_fr = 0x7f0f0001;
        public static int ecgcode_zh = 0x7f0f0002;
    }

    public static final class string
    {
        private string()
        {
        }

        public static int app_name = 0x7f10010f;
    }
}
