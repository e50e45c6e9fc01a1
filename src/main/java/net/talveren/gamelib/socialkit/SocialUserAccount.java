package net.talveren.gamelib.socialkit;

/** The account a provider signed in: its platform id, the platform's user id and access token. */
public class SocialUserAccount {
    private final int mPlatform;
    private final String mUserId;
    private final String mToken;

    public SocialUserAccount(int platform, String userId, String token) {
        mPlatform = platform;
        mUserId = userId;
        mToken = token;
    }

    public int getPlatform() {
        return mPlatform;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getToken() {
        return mToken;
    }
}
