package unnamed;

import java.util.Date;

/** modified
 */
class IssueModified extends Issue
{
  /**
   * Row id in issuesModified, read from the column alias modifiedId; doneModified removes that
   * row.
   */
  public  int                   modifiedId;     // modified id
  public  Backend.ModifiedStates modifiedState; // modified state

  /** create modified issue
   *  @param  backendType backend type
   *  @param  id   issue id
   *  @param  parentId parent issue id
   *  @param  shortName short name string
   *  @param  projectId project id
   *  @param  trackerId tracker id
   *  @param  epicName epic name
   *  @param  statusId status id
   *  @param  statusTransitionId status transition id
   *  @param  priorityId priority id
   *  @param  authorId author id
   *  @param  summary summary
   *  @param  description description
   *  @param  startDate start date
   *  @param  dueDate due date
   *  @param  assignedToMemberId assigned to member id
   *  @param  doneRatio ratio done 0..100%
   *  @param  targetVersionId target version id or NONE
   *  @param  estimatedDuration estimated duration [min]
   *  @param  createdOn date created on
   *  @param  updatedOn date updated on
   *  @param  closedOn date closed on
   *  @param  newProjectId new project id
   *  @param  modifiedId modified issue id
   *  @param  modifiedState modified state
   */
  IssueModified(Backend.Types backendType, Id id,
                Id parentId, String shortName,
                Id projectId, Id trackerId, String epicName, Id statusId, Id statusTransitionId,
                Id priorityId, Id authorId,
                String summary, String description,
                Date startDate, Date dueDate, Id assignedToMemberId,
                int doneRatio, Id targetVersionId,
                long estimatedDuration,
                Date createdOn, Date updatedOn, Date closedOn,
                Id newProjectId,
                int modifiedId, Backend.ModifiedStates modifiedState
               )
  {
    super(backendType,id,
          parentId,shortName,
          projectId,trackerId,epicName,statusId,statusTransitionId,priorityId,authorId,
          summary,description,
          startDate,dueDate,
          assignedToMemberId,doneRatio,targetVersionId,estimatedDuration,
          createdOn,updatedOn,closedOn,
          newProjectId
         );
    this.modifiedId    = modifiedId;
    this.modifiedState = modifiedState;
  }

  /** compare modified issues
   *  @param  modified modified
   *  @return 0 or != 0
   */
  public int compareTo(IssueModified modified)
  {
    // Only a result of 0 means equal. A different backend type or state gives -1 in both
    // directions, so this defines no ordering.
    int result = 0;

    if (this != modified)
    {
      if      (this.backendType != modified.backendType)
      {
        result = -1;
      }
      else if (this.modifiedState != modified.modifiedState)
      {
        result = -1;
      }
      else
      {
        result = this.id.compareTo(modified.id);
      }
    }

    return result;
  }

  /** remove modified from database
   *  @throws BackendException on database error
   */
  public void doneModified()
    throws BackendException, InterruptedException
  {
    Backend.modifyLock();
    try
    {
      // Removes only this one row; other modified rows for the same issue remain.
      Backend.removeLocalDatabase("issuesModified",this.modifiedId);
    }
    finally
    {
      Backend.modifyUnlock();
    }
  }

  /** update local database entry
   *  @throws BackendException on database error
   */
  protected void updateLocalDatabase()
    throws BackendException
  {
    // Keyed by backend type and local id, so an issue without a local row cannot be updated.
    // newProjectId is written as well.
    assert(this.id.hasLocal());

    Backend.updateLocalDatabase("issuesLocal",
                                Backend.condition("backendType=? AND id=?",this.backendType,this.id.local),
                                new Backend.Values("parentId",          parentId,
                                                   "shortName",         shortName,
                                                   "projectId",         projectId,
                                                   "trackerId",         trackerId,
                                                   "epicName",          epicName,
                                                   "statusId",          statusId,
                                                   "statusTransitionId",statusTransitionId,
                                                   "priorityId",        priorityId,
                                                   "authorId",          authorId,
                                                   "summary",           summary,
                                                   "description",       description,
                                                   "startDate",         startDate,
                                                   "dueDate",           dueDate,
                                                   "assignedToMemberId",assignedToMemberId,
                                                   "doneRatio",         doneRatio,
                                                   "targetVersionId",   targetVersionId,
                                                   "estimatedDuration", estimatedDuration,
                                                   "createdOn",         createdOn,
                                                   "updatedOn",         updatedOn,
                                                   "closedOn",          closedOn,
                                                   "newProjectId",      newProjectId
                                                  )
                               );
  }

  /** remove entry in local database
   *  @throws BackendException on database error
   */
  protected void removeLocalDatabase()
    throws BackendException, InterruptedException
  {
    // Only records a DELETED entry; nothing is removed here.
    setModified(Backend.ModifiedStates.DELETED);
  }

  /** revert entry in local database
   *  @throws BackendException on database error
   */
  protected void revertLocalDatabase()
    throws BackendException, InterruptedException
  {
Dprintf.printStackTrace();
    // Removes every modified row for this issue's local id, whatever its state.
    clearModified();
Dprintf.dprintf("_\n");
  }

  /** store modified back to backend
   *  @throws BackendException on database error
   */
  public void store()
    throws BackendException
  {
    assert(this.id.hasLocal());

    Dprintf.dprintf("_");
    // The backend is written before the local row, so if the driver throws, the local row keeps
    // its old values.
    Backend.backendDrivers.get(backendType).storeIssue(this);
    Dprintf.dprintf("_");

    updateLocalDatabase();
    Dprintf.dprintf("_");
  }

  /** update modified to backend
   *  @throws BackendException on database error
   */
  public void update(Issue issue)
    throws BackendException
  {
    assert(this.id.hasLocal());
    assert(this.id.hasBackend());

    // Same order as store: the backend first, the local row after.
    Backend.backendDrivers.get(backendType).updateIssue(this,issue);

    updateLocalDatabase();
  }

  /** delete modified on backend, remove local and modified entry
   *  @throws BackendException on database error
   */
  public void delete()
    throws BackendException
  {
    Dprintf.dprintf("delete issue: %s",this);
    // A none id skips the backend call. The local row is removed either way, while its
    // issuesModified rows are left.
    if (!this.id.isNone())
    {
      Backend.backendDrivers.get(backendType).deleteIssue(this);
    }
    Backend.removeLocalDatabase("issuesLocal",this.id.local);
  }

  /** get modified data as string
   * @return modified data string
   */
  @Override
  public String toString()
  {
    StringBuilder buffer = new StringBuilder();

    buffer.append("IssueModified { ");
    buffer.append("id="); buffer.append(id);
    buffer.append(", modified="); buffer.append(modifiedState);
    buffer.append(", parentId="); buffer.append(parentId);
    buffer.append(", projectId="); buffer.append(projectId);
    buffer.append(", trackerId="); buffer.append(trackerId);
    buffer.append(", epic name="); buffer.append(epicName!=null?epicName:"none");
    buffer.append(", priorityId="); buffer.append(priorityId);
    buffer.append(", statusId="); buffer.append(statusId);
    buffer.append(", assignedToMemberId="); buffer.append(assignedToMemberId);
    buffer.append(", doneRatio="); buffer.append(doneRatio);
    buffer.append(", summary="); buffer.append(summary);
    buffer.append(", newProjectId="); buffer.append(newProjectId);
    buffer.append(" }");

    return buffer.toString();
  }

  /** clear all modified entries for issue from local database
   */
  private void clearModified()
    throws BackendException, InterruptedException
  {
    Backend.modifyLock();
    try
    {
      Backend.removeAllLocalDatabase("issuesModified",Backend.condition("issueId=?",this.id.local));
    }
    finally
    {
      Backend.modifyUnlock();
    }
  }
}

/* end of file */
