package unnamed;

import java.util.Date;

/** time entry with a pending local change
 */
class TimeEntryModified extends TimeEntry
{
  public Backend.ModifiedStates modifiedState;

  /** create modified time entry
   * @param backendType backend type
   * @param id local id, backend id and modified id
   * @param projectId project id
   * @param issueId issue id
   * @param userId user id
   * @param activityId activity id
   * @param duration duration [min]
   * @param comments comments
   * @param spentOn spent-on day
   * @param createdOn date created on
   * @param updatedOn date updated on
   * @param modifiedState modified state
   */
  TimeEntryModified(Backend.Types backendType, Id id,
                    Id projectId, Id issueId, Id userId, Id activityId,
                    long duration, String comments, SpentOn spentOn,
                    Date createdOn, Date updatedOn,
                    Backend.ModifiedStates modifiedState
                   )
  {
    super(backendType,id,projectId,issueId,userId,activityId,duration,comments,spentOn,createdOn,updatedOn);
    this.modifiedState = modifiedState;
  }

  /** remove modified entry from local database
   */
  public void doneModified()
    throws BackendException, InterruptedException
  {
    Backend.modifyLock();
    try
    {
      Backend.removeLocalDatabase("timeEntriesModified",id.modified);
    }
    finally
    {
      Backend.modifyUnlock();
    }
  }

  /** store added time entry on the server and in the local entry
   */
  public void store()
    throws BackendException
  {
    assert(id.hasLocal());

    Backend.backendDrivers.get(backendType).storeTimeEntry(this);
    updateLocalDatabase();
  }

  /** update time entry on the server and in the local entry
   * @param timeEntry time entry as the server has it
   */
  public void update(TimeEntry timeEntry)
    throws BackendException
  {
    assert(id.hasLocal());
    assert(id.hasBackend());

    Backend.backendDrivers.get(backendType).updateTimeEntry(this,timeEntry);
    updateLocalDatabase();
  }

  /** delete time entry on the server and remove the local entry
   */
  public void delete()
    throws BackendException
  {
    if (id.hasBackend())
    {
      Backend.backendDrivers.get(backendType).deleteTimeEntry(this);
    }
    Backend.removeLocalDatabase("timeEntriesLocal",id.local);
  }

  /** update local entry with the modified data
   */
  private void updateLocalDatabase()
    throws BackendException
  {
    Backend.updateLocalDatabase("timeEntriesLocal",Backend.condition("id=?",id.local),values("backendId",id.backend));
  }

  /** get string representation
   * @return string
   */
  @Override
  public String toString()
  {
    return "TimeEntryModified { modified="+modifiedState+", "+super.toString()+" }";
  }
}

/* end of file */
