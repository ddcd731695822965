package com.syrarex.plugin.appsflyer;

public final class R
{
    private R()
    {
    }
}
