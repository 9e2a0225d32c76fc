package unnamed;

import java.util.Date;

/** project version
 */
class Version extends Entity
{
  // any/none version
  public static final Version ANY  = new Version(new Id(Id.ANY));
  public static final Version NONE = new Version(new Id(Id.NONE));

  public final Id     projectId;
  public final String name;
  public       String description;
  public final String status;
  public final Date   dueDate;
  public final Date   createdOn;
  public final Date   updatedOn;

  /** create version
   * @param backendType backend type
   * @param id version id
   * @param projectId project id
   * @param name name
   * @param description description
   * @param status status text
   * @param dueDate due date or null
   * @param createdOn date created on or null
   * @param updatedOn date updated on or null
   */
  Version(Backend.Types backendType, Id id, Id projectId, String name, String description, String status, Date dueDate, Date createdOn, Date updatedOn)
  {
    super(backendType,id);

    assert backendType != Backend.Types.NONE;
    assert !id.isNone();
    assert !id.isAny();
    assert name != null;

    this.projectId   = projectId;
    this.name        = name;
    this.description = description;
    this.status      = status;
    this.dueDate     = dueDate;
    this.createdOn   = createdOn;
    this.updatedOn   = updatedOn;
  }

  /** create any/none version
   * @param id any/none id
   */
  private Version(Id id)
  {
    super(Backend.Types.NONE,id);

    this.projectId   = new Id();
    this.name        = "";
    this.description = "";
    this.status      = "";
    this.dueDate     = null;
    this.createdOn   = null;
    this.updatedOn   = null;
  }

  /** get string representation
   * @return string
   */
  public String toString()
  {
    return "Version { id="+id+", projectId="+projectId+", name="+name+", status="+status+" }";
  }
}

/* end of file */
