package net.torbetec.toybox;

import java.io.IOException;

/**
 * Checks a 64-byte signature over payload bytes using a 32-byte key.
 */
public interface OfflineLiveEvents$Verifier {
  boolean verify(byte[] publicKey, byte[] data, byte[] signature) throws IOException;
}
