/*
 * Tracks whether the game data directory is fully prepared for launch by hashing a description of
 * the required files and comparing it with a stored receipt. record writes the receipt once
 * preparation is done, and ready later checks that the current fingerprint still equals it. A
 * change to the patch time, or to a tracked file's size or modification time, therefore
 * invalidates the receipt.
 */
package net.torbetec.toybox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class OfflinePreparedData {
    private static final String[] REQUIRED=new String[]{"manifest/project_android_zip.manifestenc","manifest/version_android_zip.manifestenc",".forge-overlay-version",".forge-language-version",".forge-language-cache-version"};
    /**
     * Returns null while a staging or old data directory exists, the banner fallback is not ready,
     * or any required file is missing or empty; otherwise returns the SHA-256 of the description
     * as 64 lowercase hex characters.
     */
    private static String fingerprint(File data,long patchedAt)throws UnsupportedEncodingException,NoSuchAlgorithmException{
        if(new File(data,".forge-data-stage").exists()||new File(data,".forge-data-old").exists())return null;
        if(!OfflineBannerFallback.ready(data))return null;
        File contents=new File(data,"contents");
        StringBuilder state=new StringBuilder("launch-v1\n").append(patchedAt).append('\n');
        for(String required:REQUIRED){
            File file=new File(contents,required);
            if(!file.isFile()||file.length()==0L)return null;
            state.append(required);
            // Manifest files add only their path, while the version files also add their size and
            // modification time.
            if(!required.startsWith("manifest/"))state.append(':').append(file.length()).append(':').append(file.lastModified());
            state.append('\n');
        }
        File marker=new File(contents,".forge-data-ready");
        // A missing marker or banner file still adds 0:0, since File reports zero length and time
        // for it.
        state.append(marker.length()).append(':').append(marker.lastModified());
        File banner=new File(contents,"hashed/58/58aec9f43bb0f6b31036dc83049edd4f4f322ca5");
        state.append(':').append(banner.length()).append(':').append(banner.lastModified());
        MessageDigest digest=MessageDigest.getInstance("SHA-256");
        byte[] hash=digest.digest(state.toString().getBytes("UTF-8"));
        StringBuilder output=new StringBuilder();
        for(byte value:hash)output.append(String.format(Locale.ROOT,"%02x",value&255));
        return output.toString();
    }
    public static boolean ready(File data,long patchedAt){
        try{
            String current=fingerprint(data,patchedAt);
            File saved=receipt(data);
            // The receipt must be exactly 64 bytes, the length of the hex digest, and any
            // exception counts as not ready.
            return current!=null&&saved.isFile()&&saved.length()==64&&current.equals(new String(Files.readAllBytes(saved.toPath()),"UTF-8"));
        }catch(Exception failure){return false;}
    }
    private static File receipt(File data){return new File(data,"forge-prepared-launch.txt");}
    public static void record(File data,long patchedAt){
        try{
            String current=fingerprint(data,patchedAt);
            if(current==null)throw new IOException("Game data preparation is incomplete");
            File saved=receipt(data);
            File temporary=new File(data,"forge-prepared-launch.tmp");
            // Writes and syncs a temporary file, then moves it over the receipt atomically so
            // ready never reads a partly written receipt.
            try(FileOutputStream output=new FileOutputStream(temporary)){
                output.write(current.getBytes("UTF-8"));
                output.getFD().sync();
            }
            Files.move(temporary.toPath(),saved.toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);
        }catch(Throwable failure){throw sneakyThrow(failure);}
    }
    /**
     * Rethrows any failure, checked or not, without wrapping it, so record can declare no checked
     * exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable failure)throws T{throw (T)failure;}
}
