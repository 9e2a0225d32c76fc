package unnamed;

import java.util.Date;

/** time entry
 */
class TimeEntry extends Entity
{
  public Id      projectId;
  public Id      issueId;
  public Id      userId;
  public Id      activityId;
  public long    duration;     // duration [min]
  public String  comments;
  public SpentOn spentOn;
  public Date    createdOn;
  public Date    updatedOn;

  /** create time entry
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
   */
  TimeEntry(Backend.Types backendType, Id id,
            Id projectId, Id issueId, Id userId, Id activityId,
            long duration, String comments, SpentOn spentOn,
            Date createdOn, Date updatedOn
           )
  {
    super(backendType,id);

    assert comments != null;

    this.projectId  = projectId;
    this.issueId    = issueId;
    this.userId     = userId;
    this.activityId = activityId;
    this.duration   = duration;
    this.comments   = comments;
    this.spentOn    = spentOn;
    this.createdOn  = createdOn;
    this.updatedOn  = updatedOn;
  }

  /** set modified state: record a local change, shown by the timeEntries view at once and pushed
   *  on the next synchronization
   * @param modifiedState ADDED, UPDATED or DELETED
   */
  @Override
  public void setModified(Backend.ModifiedStates modifiedState)
    throws BackendException, InterruptedException
  {
    assert(backendType != Backend.Types.NONE);

    Backend.modifyLock();
    try
    {
      // pending change of this time entry, if any
      final TimeEntryModified timeEntryModified = id.hasLocal()
                                                  ? Backend.getLocalDatabase(new TimeEntryModifiedDatabaseHandler(),
                                                                             Backend.condition("timeEntriesModified.timeEntryId=?",id.local)
                                                                            )
                                                  : null;
      switch (modifiedState)
      {
        case ADDED :
          id.local    = Backend.insertLocalDatabase("timeEntriesLocal",values("backendType",backendType));
          id.modified = Backend.insertLocalDatabase("timeEntriesModified",values("timeEntryId",id.local,"modifiedState",modifiedState.ordinal()));
          break;
        case UPDATED :
          if (timeEntryModified != null)
          {
            // change the pending added/updated entry
            Backend.updateLocalDatabase("timeEntriesModified",Backend.condition("id=?",timeEntryModified.id.modified),values());
          }
          else
          {
            id.modified = Backend.insertLocalDatabase("timeEntriesModified",values("timeEntryId",id.local,"modifiedState",modifiedState.ordinal()));
          }
          break;
        case DELETED :
          if ((timeEntryModified != null) && (timeEntryModified.modifiedState == Backend.ModifiedStates.ADDED))
          {
            // never stored on the server: drop it
            Backend.removeAllLocalDatabase("timeEntriesModified",Backend.condition("timeEntryId=?",id.local));
            Backend.removeLocalDatabase("timeEntriesLocal",id.local);
          }
          else if (timeEntryModified != null)
          {
            Backend.updateLocalDatabase("timeEntriesModified",
                                        Backend.condition("id=?",timeEntryModified.id.modified),
                                        values("modifiedState",modifiedState.ordinal())
                                       );
          }
          else
          {
            id.modified = Backend.insertLocalDatabase("timeEntriesModified",values("timeEntryId",id.local,"modifiedState",modifiedState.ordinal()));
          }
          break;
        default:
          break;
      }

      super.setModified(modifiedState);
    }
    finally
    {
      Backend.modifyUnlock();
    }
  }

  /** get values of the time entry data columns, preceded by extra name/value pairs
   * @param extra extra name/value pairs
   * @return values
   */
  protected Backend.Values values(Object... extra)
  {
    Object[] data = new Object[extra.length+18];
    System.arraycopy(extra,0,data,0,extra.length);
    System.arraycopy(new Object[]{"projectId", projectId,
                                  "issueId",   issueId,
                                  "userId",    userId,
                                  "activityId",activityId,
                                  "duration",  duration,
                                  "comments",  comments,
                                  "spentOn",   spentOn,
                                  "createdOn", createdOn,
                                  "updatedOn", updatedOn
                                 },
                     0,data,extra.length,18
                    );
    return new Backend.Values(data);
  }

  /** get time entry data as string
   * @return string
   */
  @Override
  public String toString()
  {
    return "TimeEntry { id="+id+", projectId="+projectId+", issueId="+issueId+", userId="+userId+", activityId="+activityId+", duration="+duration+", comments="+comments+", spentOn="+spentOn+" }";
  }
}

/* end of file */
