// Stand-in for the Facebook SDK's entry class (com.facebook.FacebookSdk): only the auto-init
// setting and the request-code check that FacebookProvider calls. Nothing is initialized.
package com.facebook;

public final class FacebookSdk {
    private static volatile boolean autoInit;

    private FacebookSdk() {}

    public static boolean getAutoInitEnabled() {
        return autoInit;
    }

    public static void setAutoInitEnabled(boolean enabled) {
        autoInit = enabled;
    }

    public static void fullyInitialize() {
    }

    /** The stand-in starts no Facebook activity, so no request code is its own. */
    public static boolean isFacebookRequestCode(int requestCode) {
        return false;
    }
}
