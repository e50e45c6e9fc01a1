// Stand-in for the Facebook SDK's Graph request (com.facebook.GraphRequest). Nothing is sent:
// executeAsync completes at once with an empty response.
package com.facebook;

import android.os.Bundle;

public class GraphRequest {
    private final Callback callback;

    public GraphRequest(AccessToken token, String path, Bundle parameters, HttpMethod method,
            Callback callback) {
        this.callback = callback;
    }

    public void executeAsync() {
        if (callback != null) callback.onCompleted(new GraphResponse());
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
