package unnamed;

/** issue id
 */
class IssueId extends Id
{
  /** create issue id
   *  @param id id
   */
  IssueId(int id)
  {
    // Adds no state; only the type differs from Id.
    super(id);
  }
}

/* end of file */
