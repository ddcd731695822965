// Empty stand-in for an optional AppsFlyer module that no registry serves: the SDK refers to this
// type, and it must exist for the SDK to load. The module's work is not done here.
package com.appsflyer.lvl;

public class AppsFlyerLVL {
    public interface resultListener { }
}
