package net.torbetec.scratch;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import java.io.*;
import java.security.*;
import java.security.cert.*;
import java.util.zip.ZipFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkProbeTest {
    @Test public void probe() throws Exception {
        File ap = new File("target/resources.ap_");
        System.out.println("APKP exists " + ap.isFile() + " " + ap.length());
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { ks.load(in, "standin".toCharArray()); }
        PrivateKey key = (PrivateKey) ks.getKey("standin", "standin".toCharArray());
        CertPath path = CertificateFactory.getInstance("X.509").generateCertPath(java.util.Arrays.asList(ks.getCertificateChain("standin")));
        File signed = new File(RuntimeEnvironment.getApplication().getCacheDir(), "signed.apk");
        try (ZipFile zip = new ZipFile(ap); OutputStream out = new FileOutputStream(signed)) {
            new jdk.security.jarsigner.JarSigner.Builder(key, path).build().sign(zip, out);
        }
        for (File f : new File[] {ap, signed}) {
            PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageArchiveInfo(f.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
            System.out.println("APKP " + f + " info " + info + (info == null ? "" : " pkg " + info.packageName + " code " + info.getLongVersionCode()
                + " signingInfo " + info.signingInfo + " sigs " + (info.signatures == null ? null : info.signatures.length)
                + " flags " + (info.applicationInfo == null ? -1 : info.applicationInfo.flags)));
        }
    }
}
