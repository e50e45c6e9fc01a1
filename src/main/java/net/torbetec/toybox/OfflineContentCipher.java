package net.torbetec.toybox;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * Streamed AES-CBC of the game's encrypted files (a 32-byte key and a 16-byte iv from the rules'
 * codec), the same cipher OfflineLanguages uses for the manifests.
 */
final class OfflineContentCipher {
    private OfflineContentCipher() {
    }

    /**
     * Decrypts without removing padding: the zlib stream inside ends on its own, so the inflater
     * stops before any padding bytes.
     */
    static InputStream decrypt(InputStream input, byte[] key, byte[] iv) throws IOException {
        return new CipherInputStream(input, cipher(key, iv, Cipher.DECRYPT_MODE, false));
    }

    /** Encrypts with PKCS5 padding; closing the stream writes the final block and closes output. */
    static OutputStream encrypt(OutputStream output, byte[] key, byte[] iv) throws IOException {
        return new CipherOutputStream(output, cipher(key, iv, Cipher.ENCRYPT_MODE, true));
    }

    private static Cipher cipher(byte[] key, byte[] iv, int mode, boolean padding) throws IOException {
        try {
            return OfflineLanguages.cipher(key, iv, mode, padding);
        } catch (GeneralSecurityException e) {
            throw new IOException("Content cipher unavailable", e);
        }
    }
}
