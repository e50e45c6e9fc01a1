package net.torbetec.standin;

import static org.junit.Assert.*;
import java.io.*;
import java.net.*;
import javax.net.ssl.HttpsURLConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test public void probe() throws Exception {
        try (StandInServers s = StandInServers.start()) {
            byte[] data = new byte[100000]; for (int i = 0; i < data.length; i++) data[i] = (byte) i;
            s.files.put("downloads.example", "/game-data/x", data);
            HttpsURLConnection c = (HttpsURLConnection) new URL("https://downloads.example/game-data/x").openConnection();
            System.out.println("PROBE status " + c.getResponseCode() + " " + c.getHeaderField("ETag") + " len " + c.getContentLengthLong());
            c.getInputStream().readAllBytes();
            s.files.cut("downloads.example", "/game-data/x", 5000);
            long t = System.currentTimeMillis();
            c = (HttpsURLConnection) new URL("https://downloads.example/game-data/x").openConnection();
            c.setReadTimeout(20000);
            System.out.println("PROBE cut status " + c.getResponseCode());
            int n = 0;
            try (InputStream in = c.getInputStream()) { byte[] b = new byte[1000]; for (int r; (r = in.read(b)) != -1; ) n += r; System.out.println("PROBE cut read all " + n); }
            catch (IOException e) { System.out.println("PROBE cut failed after " + n + ": " + e + " in ms " + (System.currentTimeMillis() - t)); }
            c = (HttpsURLConnection) new URL("https://downloads.example/game-data/x").openConnection();
            c.setRequestProperty("Range", "bytes=5000-");
            System.out.println("PROBE range " + c.getResponseCode() + " " + c.getHeaderField("Content-Range") + " " + c.getInputStream().readAllBytes().length);
            try { java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore"); ks.load(null); System.out.println("PROBE AKS ok"); }
            catch (Exception e) { System.out.println("PROBE AKS " + e); }
        }
    }
}
