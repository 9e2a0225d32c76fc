package unnamed;

/** time entry activity
 */
class Activity extends Entity
{
  public final Id      projectId;
  public final String  name;
  public       String  description;
  public final boolean isDefault;

  /** create activity
   * @param backendType backend type
   * @param id activity id
   * @param projectId project id or NONE/ANY
   * @param name name
   * @param description description
   * @param isDefault true iff default activity
   */
  Activity(Backend.Types backendType, Id id, Id projectId, String name, String description, boolean isDefault)
  {
    super(backendType,id);

    assert backendType != Backend.Types.NONE;
    assert !id.isNone();
    assert !id.isAny();
    assert name != null;
    assert description != null;

    this.projectId   = projectId;
    this.name        = name;
    this.description = description;
    this.isDefault   = isDefault;
  }

  /** get string representation
   * @return string
   */
  public String toString()
  {
    return "Activity { id="+id+", projectId="+projectId+", name="+name+", isDefault="+isDefault+" }";
  }
}

/* end of file */
