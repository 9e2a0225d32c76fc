package unnamed;

import java.text.SimpleDateFormat;

/** Time range
 */
class TimeRange
{
  /**
   * Both timestamps are in seconds.
   */
  long startTimestamp;
  long endTimestamp;

  private static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

  /** Create new time range.
   * @param startTimestamp start time
   * @param endTimestamp end time
   */
  TimeRange(long startTimestamp, long endTimestamp)
  {
    this.startTimestamp = startTimestamp;
    this.endTimestamp   = endTimestamp;
  }

  /** Get time range as string
   * @return time range
   */
  public String toString()
  {
    // Seconds are scaled to milliseconds for the formatter, e.g. 3600 becomes 3600000 ms.
    return "TimeRange {"+TIME_FORMAT.format(startTimestamp*1000)+" .. "+TIME_FORMAT.format(endTimestamp*1000)+"}";
  }
}

/* end of file */
