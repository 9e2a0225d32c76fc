package unnamed;

/** backend exception
 */
class BackendException extends Exception
{
  /** create backend exception
   * @param message message
   */
  BackendException(String message)
  {
    super(message);
  }

  /** create backend exception
   * @param cause cause, e. g. an SQLException
   */
  BackendException(Throwable cause)
  {
    super(cause);
  }
}

/* end of file */
