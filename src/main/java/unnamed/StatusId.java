package unnamed;

/** status id
 */
class StatusId extends Id
{
  /** create new status id
   * @param id id
   */
  StatusId(int id)
  {
    // Status-specific id type. The value is passed unchanged to Id.
    super(id);
  }
}
