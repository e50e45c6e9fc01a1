/*
 * Checks an Ed25519 signature with Bouncy Castle. It answers false rather than throwing when the
 * key is not 32 bytes, the signature is not 64 bytes, or decoding or verifying raises a runtime
 * error.
 */
package net.torbetec.toybox;

import java.io.IOException;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

// Ed25519 signature check for event envelopes.
public final class OfflineEventsSignature implements OfflineLiveEvents.Verifier {
    @Override
    public boolean verify(byte[] publicKey, byte[] message, byte[] signature) throws IOException {
        if (publicKey.length != 32 || signature.length != 64) return false;
        try {
            Ed25519Signer verifier = new Ed25519Signer();
            verifier.init(false, new Ed25519PublicKeyParameters(publicKey, 0));
            verifier.update(message, 0, message.length);
            return verifier.verifySignature(signature);
        } catch (RuntimeException error) {
            return false;
        }
    }
}
