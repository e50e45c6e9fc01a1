package net.talveren.gamelib.socialkit;

/**
 * Receives the result of a provider call: onSuccess with the value, or onError with a code and a
 * message (login failures and cancels use code 1100).
 */
public interface SocialListener<T> {
    void onSuccess(T result);

    void onError(int code, String message);
}
