/*
 * Keeps a one-time request id on disk. request writes a fresh random UUID to a fixed file under
 * root and syncs it to storage. consume accepts an id only if it matches that file, then deletes
 * the file, so the same id succeeds once. Both methods lock the class, so they never interleave.
 */
package net.torbetec.toybox;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/* Stores and consumes a one-time data-repair request id. */
public final class OfflineDataLaunch {
    private static File pending(File root){return new File(root,"forge-data-repair-request.txt");}

    public static synchronized String request(File root){
        try{
            String id=UUID.randomUUID().toString();
            try(FileOutputStream out=new FileOutputStream(pending(root))){
                out.write(id.getBytes("UTF-8"));out.getFD().sync();
            }
            return id;
        }catch(IOException e){throw sneakyThrow(e);}
    }

    public static synchronized boolean consume(File root,String id){
        try{
            if(id==null||!id.matches("[a-f0-9-]{36}"))return false;File file=pending(root);
            // A UUID string is 36 ASCII bytes, so any other file length cannot hold a valid
            // request.
            if(!file.isFile()||file.length()!=36)return false;
            byte[]bytes=new byte[36];
            try(DataInputStream in=new DataInputStream(new FileInputStream(file))){in.readFully(bytes);}
            if(!id.equals(new String(bytes,"UTF-8")))return false;
            // A failed delete throws rather than returning true, so an id is never reported as
            // consumed while it could still match.
            if(!file.delete())throw new IOException("Cannot consume data-repair request");
            return true;
        }catch(IOException e){throw sneakyThrow(e);}
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
