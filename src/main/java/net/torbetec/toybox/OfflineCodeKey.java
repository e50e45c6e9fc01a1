package net.torbetec.toybox;

import java.security.SecureRandom;

/**
 * Key for the HMAC tag of signed FRG- gift codes. This build holds no usable secret: the key is
 * drawn at random once per process and never stored or shown, so no one can mint a signed code
 * and every signed code is refused as invalid. Static codes listed by SHA-256 in
 * code-presets.json do not use this key and still redeem.
 */
final class OfflineCodeKey {
    private static final byte[] KEY = new byte[32];

    static {
        new SecureRandom().nextBytes(KEY);
    }

    private OfflineCodeKey() {
    }

    /** A copy, so callers cannot change the process key. */
    static byte[] bytes() {
        return KEY.clone();
    }
}
