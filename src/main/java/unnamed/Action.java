package unnamed;

/** recorded user action shown in the time line
 */
class Action
{
  /**
   * Time of the action in seconds since the epoch, and its type.
   */
  public final long        timestamp;
  public final ActionTypes type;
  private final String     text;

  /** create action
   * @param timestamp timestamp [s]
   * @param type action type
   * @param text text, e.g. window title, application or file name
   */
  Action(long timestamp, ActionTypes type, String text)
  {
    this.timestamp = timestamp;
    this.type      = type;
    this.text      = text;
  }

  /** get text
   * @return text or "" if none
   */
  public String getText()
  {
    return (text != null) ? text : "";
  }

  public String toString()
  {
    return "Action {"+timestamp+", "+type+", "+getText()+"}";
  }
}
