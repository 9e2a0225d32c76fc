package unnamed;

/** time tracker main: settings, local database, sign-in, main window and synchronization
 */
public class Timemine
{
  /** print internal error
   * @param throwable cause
   */
  static void printInternalError(Throwable throwable)
  {
    System.err.println("INTERNAL ERROR: "+throwable);
    printStackTrace(throwable);
  }

  /** print internal error
   * @param throwable cause
   * @param format format string
   * @param args arguments
   */
  static void printInternalError(Throwable throwable, String format, Object... args)
  {
    System.err.println("INTERNAL ERROR: "+String.format(format,args));
    printStackTrace(throwable);
  }

  /** print error
   * @param format format string
   * @param args arguments
   */
  static void printError(String format, Object... args)
  {
    System.err.println("ERROR: "+String.format(format,args));
  }

  /** print warning
   * @param format format string
   * @param args arguments
   */
  static void printWarning(String format, Object... args)
  {
    System.err.println("Warning: "+String.format(format,args));
  }

  /** print debug text if debug type is enabled in the settings
   * @param debugType debug type
   * @param format format string
   * @param args arguments
   */
  static void printDebug(Settings.DebugTypes debugType, String format, Object... args)
  {
    if (Settings.debugTypes.contains(debugType))
    {
      System.err.println("DEBUG "+debugType+": "+String.format(format,args));
    }
  }

  /** print stack trace
   * @param throwable throwable
   */
  static void printStackTrace(Throwable throwable)
  {
    throwable.printStackTrace();
  }
}

/* end of file */
