// Empty stand-in for an optional referrer module that no registry serves: the AppsFlyer SDK refers
// to this type, and it must exist for the SDK to load. The module's work is not done here.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener { }
