package net.torbetec.toybox;

/** Notified at named checkpoints while state is written. */
interface OfflineState$WriteObserver {
    /**
     * The phase names the checkpoint. The method cannot throw checked exceptions.
     */
    void checkpoint(String phase);
}
