package com.bk.lib.ify_recorder;

public final class R
{
    private R()
    {
    }

    public static final class string
    {
        public static int iflyAppid=2131492895;

        private string()
        {
        }
    }
}
