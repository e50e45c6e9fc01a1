package net.torbetec.toybox;

import org.json.JSONObject;

/**
 * What verify returns: the checked serial and the parsed payload.
 */
public final class OfflineLiveEvents$Accepted {
  public final long serial;
  public final JSONObject payload;

  OfflineLiveEvents$Accepted(long serial, JSONObject payload) {
    this.serial = serial;
    this.payload = payload;
  }
}
