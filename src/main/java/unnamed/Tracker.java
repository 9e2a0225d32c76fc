package unnamed;

/** issue tracker (issue type)
 */
class Tracker extends Entity
{
  public final Id      projectId;
  public final String  name;
  public       String  description;
  public final boolean requireEpicName;

  /** create tracker
   * @param backendType backend type
   * @param id tracker id
   * @param projectId project id or NONE/ANY
   * @param name name
   * @param description description
   * @param requireEpicName true iff issues of this tracker require an epic name
   */
  Tracker(Backend.Types backendType, Id id, Id projectId, String name, String description, boolean requireEpicName)
  {
    super(backendType,id);

    assert backendType != Backend.Types.NONE;
    assert !id.isNone();
    assert !id.isAny();
    assert name != null;
    assert description != null;

    this.projectId       = projectId;
    this.name            = name;
    this.description     = description;
    this.requireEpicName = requireEpicName;
  }

  /** check if tracker requires an epic name
   * @return true iff epic name required
   */
  public boolean isRequireEpicName()
  {
    return requireEpicName;
  }

  /** get string representation
   * @return string
   */
  public String toString()
  {
    return "Tracker { id="+id+", projectId="+projectId+", name="+name+", requireEpicName="+requireEpicName+" }";
  }
}

/* end of file */
