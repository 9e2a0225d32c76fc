package unnamed;

public class StatusText
{
  private final Thread thread;
  private String text;

  /**
   * Records the creating thread. The text is built with String.format, so a literal % must be
   * written as %%.
   */
  StatusText(String format, Object... args)
  {
    this.thread = Thread.currentThread();
    this.text   = String.format(format,args);
  }
  StatusText()
  {
    this("");
  }

  public String get()
  {
    return text;
  }

  /** set new status text
   * @param format format string
   * @param args,... arguments
   */
  public void set(String format, Object... args)
  {
    // Replaces the whole text. The same String.format rules apply.
    this.text = String.format(format,args);
  }

  public String toString()
  {
    return this.text;
  }
}
