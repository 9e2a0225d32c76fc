package unnamed;

import java.util.HashMap;

/** issue status
 */
class Status extends Entity
{
  /**
   * Issue status entity. Only description can be changed after construction.
   */
  public final Id      projectId;
  public final String  name;
  public       String  description;
  public final boolean isDefault;

  /** create new status
   * @param backendType backend type
   * @param id status id
   * @param projectId project id or Id.NONE/Id.ANY
   * @param name status name
   * @param description status description
   * @param isDefault true iff status is new default status for the project
   */
  Status(Backend.Types backendType, Id id, Id projectId, String name, String description, boolean isDefault)
  {
    super(backendType,id);

    // These checks run only when assertions are enabled. A real status needs a backend, a concrete
    // id, and a non-null name and description.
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

  /** create new status
   * @param backendType backend type
   * @param id status id
   * @param projectId project id or Id.NONE/Id.ANY
   * @param name status name
   * @param description status description
   */
  Status(Backend.Types backendType, Id id, Id projectId, String name, String description)
  {
    this(backendType,id,projectId,name,description,false);
  }

  /** create none-status
   * @param id none-id
   */
  private Status(Id id)
  {
    // Placeholder status with backend NONE and empty texts. It skips the checks of the public
    // constructor.
    super(Backend.Types.NONE,id);

    this.projectId   = new Id();
    this.name        = "";
    this.description = "";
    this.isDefault   = false;
  }

  /** convert data to HashMap. Note: 'backendType' is not set (i.e. null)
   * @return HashMap with fields
   */
  HashMap<String,Object> getDatabaseParameters()
  {
    // Keys match the column names StatusDatabaseHandler.get reads back. backendType is not
    // included.
    HashMap<String,Object> databaseParameters = new HashMap<String,Object>();

    databaseParameters.put("id",         id);
    databaseParameters.put("projectId",  projectId);
    databaseParameters.put("name",       name);
    databaseParameters.put("description",description);
    databaseParameters.put("isDefault",  isDefault);

    return databaseParameters;
  }

  /** get string representation
   * @return string
   */
  public String toString()
  {
    return "Status { "+
           "id="+id+", "+
           "projectId="+projectId+", "+
           "name="+name+", "+
           "description="+description+", "+
           "isDefault="+isDefault+
           " }";
  }
}
