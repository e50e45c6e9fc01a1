package net.torbetec.toybox;

/** State work run as one preparation step. */
public interface OfflineState$Preparation {
    /**
     * A failure is reported only by throwing, since the step returns no result.
     */
    void run() throws java.io.IOException, ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException,
            java.lang.reflect.InvocationTargetException,
            java.security.NoSuchAlgorithmException, java.text.ParseException,
            org.json.JSONException;
}
