package net.torbetec.toybox;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Stands in for Android's per-network connection (Network.openConnection), whose DNS step
 * (InetAddress.getAllByNameOnNet) exists only on a device: the connection is opened the JVM's
 * way, so the hosts file and trust store of the stand-in servers apply.
 */
@Implements(Network.class)
public class StandInNetworkShadow extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
