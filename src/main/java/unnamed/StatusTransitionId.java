package unnamed;

/** status-transition id
 */
class StatusTransitionId extends Id
{
  /** create new status-transition id
   * @param id id
   */
  StatusTransitionId(int id)
  {
    // Status-transition-specific id type. The value is passed unchanged to Id.
    super(id);
  }
}
