// Stand-in for the game's own activity (net.torbetec.toybox.AppActivity). It does the host's part
// and no more: it registers itself with the Cocos2dx helper, calls what the game calls into the
// mod, and sends the game's HTTP requests through OfflineConnection.
package net.torbetec.toybox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import net.talveren.gamelib.socialkit.SocialKit;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OfflineLaunch.begin(this);
        if (!isTaskRoot()) {
            OfflineLaunch.duplicate(this);
            return;
        }
        if (!OfflineLaunch.load(this)) return;
        Cocos2dxHelper.init(this);
        SocialKit.initialize(this);
        OfflinePlaytime.attach(this);
        OfflineFrameRate.attach(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SocialKit.onActivityResult(requestCode, resultCode, data);
    }

    /** The game's HTTP call: writes the body, if any, and returns the reply text. */
    public String request(String url, String body) throws IOException {
        URLConnection connection = OfflineConnection.open(new URL(url));
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream input = connection.getInputStream()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The game's notice web view, shown over the game. */
    public WebView showNotice(String url) {
        WebView view = new WebView(this);
        addContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        OfflineWeb.load(view, url);
        return view;
    }

    /** The game's openURL. */
    public boolean openURL(String url) {
        return OfflineWeb.open(url);
    }

    /** The game opens its scout screen; the engine's hook tells the mod. */
    public void openScouts() {
        OfflineNativeSummons.scoutsOpened();
    }

    /** The game's file loader hands every file it reads to the mod before using it. */
    public byte[] loadFile(String path, byte[] bytes) {
        return OfflineEntryVideo.select(this, path, bytes);
    }

    /** The renderer's call before it draws a frame. */
    public void drawFrame() {
        OfflineFrameRate.beforeFrame();
    }
}
