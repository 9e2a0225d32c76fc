package unnamed;

import java.util.HashMap;

/** issue status-transition
 */
class StatusTransition extends Entity
{
  // none-StatusTransition
  public final static StatusTransition NONE = new StatusTransition();

  // fields
  public final Id     issueId;
  public final String name;                    // long name
  public       String description;             // optional description
  public final Id     statusId;   // new status-id

  /** create status transition
   * @param backendType backend type
   * @param id status-transition id
   * @param issueId issue-id
   * @param name name
   * @param description description
   * @param statusId status id
   */
  StatusTransition(Backend.Types backendType, Id id, Id issueId, String name, String description, Id statusId)
  {
    // Real transitions need a backend, a concrete id, and a non-null name and description. The
    // checks run only with assertions enabled.
    super(backendType,id);

    assert backendType != Backend.Types.NONE;
    assert !id.isNone();
    assert !id.isAny();
    assert name != null;
    assert description != null;

    this.issueId     = issueId;
    this.name        = name;
    this.description = description;
    this.statusId    = statusId;
  }

  /** create none-status transition
   * @param id none-id
   */
  private StatusTransition(Id id)
  {
    // Placeholder transition with backend NONE, empty texts and new Id() for issue and status. It
    // skips the public constructor checks.
    super(Backend.Types.NONE,id);

    this.issueId     = new Id();
    this.name        = "";
    this.description = "";
    this.statusId    = new Id();
  }

  /** create none-status transition
   */
  private StatusTransition()
  {
    this(new Id());
  }

  /** convert data to HashMap. Note: 'backendType' is not set (i.e. null)
   * @return HashMap with fields
   */
  HashMap<String,Object> getDatabaseParameters()
  {
    // Keys match the columns StatusTransitionDatabaseHandler.get reads back. backendType is not
    // included.
    HashMap<String,Object> databaseParameters = new HashMap<String,Object>();

    databaseParameters.put("id",         id);
    databaseParameters.put("issueId",    issueId);
    databaseParameters.put("name",       name);
    databaseParameters.put("description",description);
    databaseParameters.put("statusId",   statusId);

    return databaseParameters;
  }

  /** get string representation
   * @return string
   */
  public String toString()
  {
    return "Status transition { "+
           "id="+id+", "+
           "issueId="+issueId+", "+
           "name="+name+", "+
           "description="+description+", "+
           "statusId="+statusId+
           " }";
  }
}
