package net.torbetec.toybox;

/**
 * Receives a note for each skipped reward or reward group.
 */
public interface OfflineLiveEvents$Log {
  void note(String message);
}
