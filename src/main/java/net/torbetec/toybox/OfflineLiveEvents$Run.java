package net.torbetec.toybox;

import org.json.JSONObject;

/**
 * One occurrence of an event. Bounds are inclusive UTC seconds; key is runKey or a year.
 */
public final class OfflineLiveEvents$Run {
  public final JSONObject event;
  public final String key;
  public final long start;
  public final long end;
  public final boolean yearly;

  OfflineLiveEvents$Run(JSONObject event, String key, long start, long end, boolean yearly) {
    this.event = event;
    this.key = key;
    this.start = start;
    this.end = end;
    this.yearly = yearly;
  }

  public boolean open(long time) {
    return time >= start && time <= end;
  }

  /**
   * True before start unless hideUntilStart is set.
   */
  public boolean visible(long time) {
    return time <= end && (!event.optBoolean("hideUntilStart") || time >= start);
  }
}
