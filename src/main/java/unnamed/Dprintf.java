package unnamed;

/** debug output to stderr
 */
class Dprintf
{
  /** print debug text with the caller's file and line
   * @param format format string
   * @param args arguments
   */
  static void dprintf(String format, Object... args)
  {
    StackTraceElement caller = new Throwable().getStackTrace()[1];
    System.err.println("DEBUG "+caller.getFileName()+":"+caller.getLineNumber()+": "+String.format(format,args));
  }

  /** print stack trace of the caller
   */
  static void printStackTrace()
  {
    StackTraceElement[] stackTrace = new Throwable().getStackTrace();
    System.err.println("DEBUG stack trace:");
    for (int i = 1; i < stackTrace.length; i++)
    {
      System.err.println("  "+stackTrace[i]);
    }
  }
}

/* end of file */
