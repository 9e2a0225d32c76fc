package unnamed;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/** issue
 */
class Issue extends Entity
  implements Cloneable
{
  /**
   * Sentinel issues built through the private constructor with backend type NONE. Because they are
   * built at class load, they also ask Backend for the default status and priority ids; a
   * BackendException there is only printed. setModified asserts a real backend type, so neither
   * sentinel may be recorded.
   */
  public static final Issue NONE = new Issue(new Id(Id.NONE));
  public static final Issue ANY  = new Issue(new Id(Id.ANY));

  /**
   * Estimated duration value meaning no estimate. estimatedDuration counts minutes, and the
   * default constructor also starts it at 0.
   */
  public static final long ESTIMATED_NONE = 0;

  /**
   * Writing these fields directly records nothing in the local database. In this class only
   * setStatusTransitionId and setDoneRatio also call setModified.
   */
  public Id     parentId;               // issue id of parent issue
  public String shortName;
  public Id     projectId;              // project id
  public Id     trackerId;              // tracker id
  public String epicName;               // epic name
  public Id     statusId;               // status id
  public Id     statusTransitionId;     // status transition id
  public Id     priorityId;             // priority id
  public Id     authorId;               // author id
  public String summary;                // issue summary
  public String description;            // issue description
  public Date   startDate;              // start date
  public Date   dueDate;                // due date
  public Id     assignedToMemberId;     // assigned member id
  /**
   * No range check is made anywhere in this class; setDoneRatio stores any int.
   */
  public int    doneRatio;              // ratio done 0..100%
  public Id     targetVersionId;        // version id
  /**
   * Minutes, e.g. 135 means 2 h 15 min; see getEstimatedHourFraction and
   * getEstimatedMinuteFraction.
   */
  public long   estimatedDuration;      // estimated duration
  public Date   createdOn;              // created date
  public Date   updatedOn;              // updated date
  public Date   closedOn;               // closed date
  /**
   * Only rows read from issuesModified carry a real value here. The shorter constructors and
   * IssueDatabaseHandler give a fresh Id.
   */
  public Id     newProjectId;           // new project id

  /** create issue
   *  @param  backendType backend type
   *  @param  id      local id, backend id, or modified id
   *  @param  parentId parent issue id
   *  @param  shortName short name string
   *  @param  projectId project id
   *  @param  trackerId tracker id
   *  @param  epicName epic name
   *  @param  statusId status id
   *  @param  statusTransitionId status transition id
   *  @param  priorityId priority id
   *  @param  authorId  author id
   *  @param  summary summary
   *  @param  description description
   *  @param  startDate start date
   *  @param  dueDate due date
   *  @param  assignedToMemberId assigned to member id
   *  @param  doneRatio ratio done 0..100%
   *  @param  targetVersionId target version id or NONE/null
   *  @param  estimatedDuration estimated duration [min]
   *  @param  createdOn date created on
   *  @param  updatedOn date updated on
   *  @param  closedOn date closed on
   *  @param  newProjectId new project id
   */
  Issue(Backend.Types backendType, Id id,
        Id parentId, String shortName,
        Id projectId, Id trackerId, String epicName, Id statusId, Id statusTransitionId, Id priorityId, Id authorId,
        String summary, String description,
        Date startDate, Date dueDate, Id assignedToMemberId,
        int doneRatio, Id targetVersionId,
        long estimatedDuration,
        Date createdOn, Date updatedOn, Date closedOn,
        Id newProjectId
       )
  {
    // shortName, summary and description must be non-null. These checks run only with assertions
    // enabled; without them a null is stored as it is.
    super(backendType,id);
    assert(shortName      != null);
    assert(summary        != null);
    assert(description    != null);

    // Id and Date arguments are kept by reference, not copied, so later changes made by the caller
    // show up here.
    this.parentId           = parentId;
    this.shortName          = shortName;
    this.projectId          = projectId;
    this.trackerId          = trackerId;
    this.epicName           = epicName;
    this.statusId           = statusId;
    this.statusTransitionId = statusTransitionId;
    this.priorityId         = priorityId;
    this.authorId           = authorId;
    this.summary            = summary;
    this.description        = description;
    this.startDate          = startDate;
    this.dueDate            = dueDate;
    this.assignedToMemberId = assignedToMemberId;
    this.doneRatio          = doneRatio;
    this.targetVersionId    = targetVersionId;
    this.estimatedDuration  = estimatedDuration;
    this.createdOn          = createdOn;
    this.updatedOn          = updatedOn;
    this.closedOn           = closedOn;
    this.newProjectId       = newProjectId;
  }

  /** create issue
   *  @param  backendType backend type
   *  @param  id      local id, backend id, or modified id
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
   */
  Issue(Backend.Types backendType, Id id,
        Id parentId, String shortName,
        Id projectId, Id trackerId, String epicName, Id statusId, Id statusTransitionId, Id priorityId, Id authorId,
        String summary, String description,
        Date startDate, Date dueDate, Id assignedToMemberId,
        int doneRatio, Id targetVersionId,
        long estimatedDuration,
        Date createdOn, Date updatedOn, Date closedOn
       )
  {
    // Without a new project id, a fresh Id is used.
    this(backendType,id,
         parentId,shortName,
         projectId,trackerId,epicName,statusId,statusTransitionId,priorityId,authorId,
         summary,description,
         startDate,dueDate,assignedToMemberId,
         doneRatio,targetVersionId,
         estimatedDuration,
         createdOn,updatedOn,closedOn,
         new Id()
        );
  }

  /** create issue
   *  @param  backendType backend type
   *  @param  id      local id, backend id, or modified id
   *  @param  parentId parent issue id
   *  @param  shortName short name string
   *  @param  projectId project id
   *  @param  trackerId tracker id
   *  @param  epicName epic name
   *  @param  statusId status id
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
   */
  Issue(Backend.Types backendType, Id id,
        Id parentId, String shortName,
        Id projectId, Id trackerId, String epicName, Id statusId, Id priorityId, Id authorId,
        String summary, String description,
        Date startDate, Date dueDate, Id assignedToMemberId,
        int doneRatio, Id targetVersionId,
        long estimatedDuration,
        Date createdOn, Date updatedOn, Date closedOn
       )
  {
    // Without a status transition, a fresh Id is used.
    this(backendType,id,
         parentId,shortName,
         projectId,trackerId,epicName,statusId,new Id(),priorityId,authorId,
         summary,description,
         startDate,dueDate,assignedToMemberId,
         doneRatio,targetVersionId,
         estimatedDuration,
         createdOn,updatedOn,closedOn
        );
  }

  /** create issue
   *  @param  backendType backend type
   *  @param  id    issue id
   *  @param  parentId parent issue id
   *  @param  projectId project id
   *  @param  trackerId tracker id
   *  @param  statusId status id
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
   */
  Issue(Backend.Types backendType, Id id,
        Id parentId,
        Id projectId, Id trackerId, Id statusId, Id priorityId, Id authorId,
        String summary, String description,
        Date startDate, Date dueDate, Id assignedToMemberId,
        int doneRatio, Id targetVersionId,
        long estimatedDuration,
        Date createdOn, Date updatedOn, Date closedOn
       )
  {
    // shortName is passed as empty and epicName as null here.
    this(backendType,id,
         parentId,"",
         projectId,trackerId,null,statusId,priorityId,authorId,summary,description,
         startDate,dueDate,assignedToMemberId,
         doneRatio,targetVersionId,
         estimatedDuration,
         createdOn,updatedOn,closedOn
        );
  }

  /** create default issue
   *  @param  backendType backend type
   *  @param  projectId project id
   *  @param  id    id
   */
  Issue(Backend.Types backendType, Id projectId, Id id)
  {
    // Placeholder values. The empty strings keep the non-null checks satisfied, every id is a
    // fresh Id, and all three dates, closedOn included, are set to the current time.
    this(backendType,id,
         new Id(),"",                                                          // parentId,shortName
         projectId,new Id(),null,new Id(),new Id(),new Id(),new Id(),"","",    // projectId,trackerId,epicName,statusId,statusTransitionId,priorityId,authorId,summary,description
         new Date(),new Date(),new Id(),                                       // startDate,dueDate,assignedToMemberId
         0,new Id(),                                                           // doneRatio,targetVersionId
         ESTIMATED_NONE,                                                       // estimatedDuration
         new Date(),new Date(),new Date()                                      // createdOn,updatedOn,closedOn
        );
    // A delegating constructor call must come first, so the backend defaults can only overwrite
    // the placeholder status and priority ids afterwards. If the lookup fails, the placeholders
    // stay and construction still completes.
    try
    {
      final Backend.TypeSet typeSet = new Backend.TypeSet(backendType);

      statusId   = Backend.getDefaultStatusId (typeSet);
      priorityId = Backend.getDefaultPriorityId(typeSet);
    }
    catch (BackendException exception)
    {
      Timemine.printInternalError(exception);
      Timemine.printStackTrace(exception);
    }
  }

  /** create default issue
   *  @param  backendType backend type
   *  @param  projectId project id
   */
  Issue(Backend.Types backendType, Id projectId)
  {
    // A fresh Id is used as the issue id.
    this(backendType,projectId,new Id());
  }

  /** create default issue
   *  @param  id    id
   */
  private Issue(Id id)
  {
    // Used only for NONE and ANY: backend type NONE and a fresh project id.
    this(Backend.Types.NONE,new Id(),id);
  }

  /** clone issue
   */
  public Issue clone()
  {
    // Shallow copy: the Id, Date and String objects are shared. When setModified writes id.local
    // or id.modified on one copy, the other copy's id changes too. Called on an IssueModified,
    // this returns a plain Issue without modifiedId and modifiedState.
    return new Issue(backendType,id,
                     parentId,shortName,
                     projectId,trackerId,epicName,statusId,statusTransitionId,
                     priorityId,authorId,
                     summary,description,
                     startDate,dueDate,
                     assignedToMemberId,doneRatio,targetVersionId,estimatedDuration,
                     createdOn,updatedOn,closedOn,
                     newProjectId
                    );
  }

  /** set modified state for issue
   *  @param  modifiedState issue modified state
   */
  public void setModified(Backend.ModifiedStates modifiedState)
    throws BackendException, InterruptedException
  {
    // NONE, ANY and other issues of backend type NONE must not be recorded.
    assert(backendType != Backend.Types.NONE);

    // The lock spans both lookups and the write, so the checks see the same state the write builds
    // on. It is released in finally even when a write throws.
    Backend.modifyLock();
    try
    {
      // States are matched by enum ordinal, so the order of Backend.ModifiedStates must not change
      // while rows exist. The columns carry table prefixes because IssueModifiedDatabaseHandler
      // joins issuesModified with issuesLocal.
      final IssueModified addIssueModified = Backend.getLocalDatabase(new IssueModifiedDatabaseHandler(),
                                                                      Backend.condition("    issuesLocal.backendType=? AND issuesModified.id=? AND issuesModified.modifiedState=?",
                                                                                        backendType.ordinal(),
                                                                                        id.modified,
                                                                                        Backend.ModifiedStates.ADDED.ordinal()
                                                                                       )
                                                                     );
      final IssueModified updIssueModified = Backend.getLocalDatabase(new IssueModifiedDatabaseHandler(),
                                                                      Backend.condition("    issuesLocal.backendType=? AND issuesModified.id=? AND issuesModified.modifiedState=?",
                                                                                        backendType.ordinal(),
                                                                                        id.modified,
                                                                                        Backend.ModifiedStates.UPDATED.ordinal()
                                                                                       )
                                                                     );
Dprintf.printStackTrace();
      switch (modifiedState)
      {
        case ADDED :
          // added -> added: error
          assert(addIssueModified == null);
          // updated -> added: error
          assert(updIssueModified == null);

          // add issue local id/modified
          id.local = Backend.insertLocalDatabase("issuesLocal",
                                                 new Backend.Values("backendType",     backendType,
                                                                    "shortName",       shortName,
                                                                    "projectId",       projectId,
                                                                    "trackerId",       trackerId,
                                                                    "epicName",        epicName,
                                                                    "statusId",        statusId,
                                                                    "priorityId",      priorityId,
                                                                    "authorId",        authorId,
                                                                    "summary",         summary,
                                                                    "description",     description,
                                                                    "startDate",       startDate,
                                                                    "dueDate",         dueDate,
                                                                    "doneRatio",       doneRatio,
                                                                    "assignedToMemberId",assignedToMemberId,
                                                                    "targetVersionId", targetVersionId,
                                                                    "estimatedDuration",estimatedDuration,
                                                                    "createdOn",       createdOn,
                                                                    "updatedOn",       updatedOn,
                                                                    "closedOn",        closedOn
                                                                   )
                                                );
          // The issuesLocal row is inserted first because this row refers to it through issueId =
          // id.local. Both returned row ids are written into this issue's Id.
          id.modified = Backend.insertLocalDatabase("issuesModified",
                                                    new Backend.Values("issueId",         id.local,
                                                                       "modifiedState",   modifiedState.ordinal(),
                                                                       "shortName",       shortName,
                                                                       "projectId",       projectId,
                                                                       "trackerId",       trackerId,
                                                                       "epicName",        epicName,
                                                                       "statusId",        statusId,
                                                                       "priorityId",      priorityId,
                                                                       "authorId",        authorId,
                                                                       "summary",         summary,
                                                                       "description",     description,
                                                                       "startDate",       startDate,
                                                                       "dueDate",         dueDate,
                                                                       "doneRatio",       doneRatio,
                                                                       "assignedToMemberId",assignedToMemberId,
                                                                       "targetVersionId", targetVersionId,
                                                                       "estimatedDuration",estimatedDuration,
                                                                       "createdOn",       createdOn,
                                                                       "updatedOn",       updatedOn,
                                                                       "closedOn",        closedOn
                                                                   )
                                                   );
Dprintf.dprintf("inserted add-entry");
          break;
        case UPDATED :
          // add->updated: not allowed
          assert(   (addIssueModified == null)
                 || addIssueModified.id.hasLocal()
                );
          assert(   (addIssueModified == null)
                 || !addIssueModified.id.hasBackend()
                );
          // updated->updated: not allowed (difference on add)
          assert(   (updIssueModified == null)
                 || updIssueModified.id.hasLocal()
                );
          assert(   (updIssueModified == null)
                 || updIssueModified.id.hasBackend()
                );

          // A pending added or updated row is changed, else an UPDATED row is added; id.modified
          // names the row.
          final IssueModified pendingIssueModified = (updIssueModified != null) ? updIssueModified : addIssueModified;
          final Backend.Values updValues = new Backend.Values("backendType",     backendType,
                                                         "issueId",         id.local,
                                                         "modifiedState",   ((pendingIssueModified != null) ? pendingIssueModified.modifiedState : modifiedState).ordinal(),
                                                         "shortName",       shortName,
                                                         "projectId",       projectId,
                                                         "trackerId",       trackerId,
                                                         "epicName",        epicName,
                                                         "statusId",        statusId,
                                                         "statusTransitionId",statusTransitionId,
                                                         "priorityId",      priorityId,
                                                         "authorId",        authorId,
                                                         "summary",         summary,
                                                         "description",     description,
                                                         "startDate",       startDate,
                                                         "dueDate",         dueDate,
                                                         "doneRatio",       doneRatio,
                                                         "assignedToMemberId",assignedToMemberId,
                                                         "targetVersionId", targetVersionId,
                                                         "estimatedDuration",estimatedDuration,
                                                         "createdOn",       createdOn,
                                                         "updatedOn",       updatedOn,
                                                         "closedOn",        closedOn
                                                        );
          if (pendingIssueModified != null)
            Backend.updateLocalDatabase("issuesModified",Backend.condition("id=?",id.modified),updValues);
          else
            id.modified = Backend.insertLocalDatabase("issuesModified",updValues);
          break;
        case DELETED :
          // added/updated -> deleted: not allowed
          assert(   (addIssueModified == null)
                 || !addIssueModified.id.hasLocal()
                );
          assert(   (addIssueModified == null)
                 || !addIssueModified.id.hasBackend()
                );
          // updated -> deleted: allowed
          assert(   (updIssueModified == null)
                 || updIssueModified.id.hasLocal()
                );
          assert(   (updIssueModified == null)
                 || updIssueModified.id.hasBackend()
                );
          // Order of the cases: an existing UPDATED row is turned into DELETED. Otherwise an ADDED
          // row is dropped. Otherwise a new DELETED row is written with the current values.
          if      (updIssueModified != null)
          {
            // update modified entry
            Backend.updateLocalDatabase("issuesModified",
                                        Backend.condition("id=?",updIssueModified.id.modified),
                                        new Backend.Values("modifiedState",modifiedState.ordinal())
                                       );
          }
          else if (addIssueModified != null)
          {
            // delete from modified
            Backend.removeLocalDatabase("issuesModified",addIssueModified.id.modified);
          }
          else
          {
            // id.modified then names the new DELETED row.
            id.modified = Backend.insertLocalDatabase("issuesModified",
                                                      new Backend.Values("issueId",        id.local,
                                                                         "modifiedState",  modifiedState.ordinal(),
                                                                         "shortName",      shortName,
                                                                         "projectId",      projectId,
                                                                         "trackerId",      trackerId,
                                                                         "epicName",       epicName,
                                                                         "statusId",       statusId,
                                                                         "priorityId",     priorityId,
                                                                         "authorId",       authorId,
                                                                         "summary",        summary,
                                                                         "description",    description,
                                                                         "startDate",      startDate,
                                                                         "dueDate",        dueDate,
                                                                         "doneRatio",      doneRatio,
                                                                         "assignedToMemberId", assignedToMemberId,
                                                                         "targetVersionId",targetVersionId,
                                                                         "estimatedDuration",estimatedDuration,
                                                                         "createdOn",      createdOn,
                                                                         "updatedOn",      updatedOn,
                                                                         "closedOn",       closedOn
                                                                        )
                                       );
          }
          break;
      }

      // The base state changes only after the database writes succeed, and while the lock is still
      // held.
      super.setModified(modifiedState);
    }
    finally
    {
      Backend.modifyUnlock();
    }
  }

  /** load issue
   */
  public Issue load() throws BackendException
  {
    return Backend.backendDrivers.get(backendType).loadIssue(this.id);
  }

  /** is epic name field supported
   */
  public boolean isEpicNameSupported()
  {
    return Backend.isEpicNameSupported(backendType,this.id);
  }

  /** is edit progress ui field supported
   */
  public boolean isEditProgressSupported()
  {
    return Backend.isEditProgressSupported(backendType,this.id);
  }

  /** check if status is active
   *  @return true iff status is active
   */
  public boolean isActive()
  {
    // Stays false when the status lookup fails. Matching is by status name against
    // Settings.issueActiveStatusSet, so renaming a status changes the result.
    boolean active = false;
    try
    {
      final Status status = Backend.getStatus(new Backend.TypeSet(backendType),this.statusId);

      active = Settings.issueActiveStatusSet.contains(status.name);
    }
    catch (BackendException exception)
    {
      Timemine.printInternalError(exception);
    }

    return active;
  }

  /** get role ids
   *  @param  roleIds list with role ids
   *  @param  roleNames role names
   */
  public void getRoleIds(IdList roleIds, Set<String> roleNames)
    throws BackendException
  {
    Backend.getRoleIds(roleIds,new Backend.TypeSet(backendType),this.projectId,roleNames);
  }

  /** get trackers list
   *  @return trackers list
   */
  public TrackerList getTrackerList()
    throws BackendException
  {
    return Backend.getTrackerList(new Backend.TypeSet(backendType),this.projectId);
  }

  /** get tracker
   *  @return tracker or null
   */
  public Tracker getTracker()
  {
    Tracker tracker = null;
    try
    {
      tracker = Backend.getTracker(new Backend.TypeSet(backendType),this.trackerId);
    }
    catch (BackendException exception)
    {
      Timemine.printInternalError(exception);
    }

    return tracker;
  }

  /** check if tracker requires epic name
   *  @return true iff tracker requires epic name
   */
  public boolean isTrackerRequireEpicName()
  {
    // Stays false when the tracker lookup returns null or fails.
    boolean required = false;
    try
    {
      final Tracker tracker = Backend.getTracker(new Backend.TypeSet(backendType),this.trackerId);

      if (tracker != null)
      {
        required = tracker.isRequireEpicName();
      }
    }
    catch (BackendException exception)
    {
      Timemine.printInternalError(exception);
    }

    return required;
  }

  /** get possible status transitions list
   *  @return status transition list
   */
  public StatusTransitionList getStatusTransitionList()
    throws BackendException
  {
    // Looked up by issue id, not by the current statusId.
    return Backend.getStatusTransitionList(new Backend.TypeSet(backendType),this.id);
  }

  /** get status
   */
  public Status getStatus()
  {
    Status status = null;

    try
    {
      status = Backend.getStatus(new Backend.TypeSet(backendType),this.statusId);
    }
    catch (BackendException exception)
    {
      Timemine.printInternalError(exception);
    }

    return status;
  }

  /** get status transition
   *  @return status transition
   */
  public StatusTransition getStatusTransition()
    throws BackendException
  {
    return Backend.getStatusTransition(new Backend.TypeSet(backendType),statusTransitionId);
  }

  /** update status transition id
   *  @param statusTransitionId transition id
   */
  public void setStatusTransitionId(Id statusTransitionId)
    throws BackendException, InterruptedException
  {
    // Compares values, so a distinct Id object holding the same value is no change.
    if (!statusTransitionId.equals(this.statusTransitionId))
    {
      this.statusTransitionId = statusTransitionId;

      setModified(Backend.ModifiedStates.UPDATED);
    }
  }

  /** get valid priorities list
   *  @return priority list
   */
  public PriorityList getPriorityList()
    throws BackendException
  {
    return Backend.getPriorityList(new Backend.TypeSet(backendType),this.projectId);
  }

  /** get priority
   *  @return priority or null
   */
  public Priority getPriority()
  {
    Priority priority = null;
    try
    {
      priority = Backend.getPriority(new Backend.TypeSet(backendType),this.priorityId);
    }
    catch (BackendException exception)
    {
      Timemine.printInternalError(exception);
    }

    return priority;
  }

  /** get activity  list
   *  @return activity list
   */
  public ActivityList getActivityList()
    throws BackendException
  {
    return Backend.getActivityList(new Backend.TypeSet(backendType),this.id);
  }

  /** get activity
   *  @param  name activity name
   *  @return activity or null (if not found)
   */
  public Activity getActivity(String name)
  {
    Activity activity = null;

    try
    {
      // Looked up by backend type and name only, not by this issue's project. Errors are reported
      // and give null.
      activity = Backend.getActivity(new Backend.TypeSet(backendType),name);
    }
    catch (BackendException exception)
    {
      Timemine.printInternalError(exception);
    }

    return activity;
  }

  /** get issue project
   *  @param  defaultProject default project to return if project not found
   */
  public Project getProject(Project defaultProject)
  {
    // The default survives only when getProject throws; if the lookup returns null, null is
    // returned.
    Project project = defaultProject;
    try
    {
      project = Backend.getProject(new Backend.TypeSet(backendType),this.projectId);
    }
    catch (BackendException exception)
    {
      Timemine.printInternalError(exception);
    }

    return project;
  }

  /** get issue project
   *  @return project or null
   */
  public Project getProject()
  {
    // Unlike the overload above, errors are not printed.
    Project project = null;
    try
    {
      project = Backend.getProject(new Backend.TypeSet(backendType),this.projectId);
    }
    catch (BackendException exception)
    {
      // ignored
    }

    return project;
  }

  /** get member list
   *  @param  roleIds role ids
   *  @return member list
   */
  public MemberList getMemberList(List<Id> roleIds)
    throws BackendException
  {
    return Backend.getMemberList(new Backend.TypeSet(backendType),this.projectId,roleIds);
  }

  /** get assigned member
   *  @return assigned member or null (if nobody is assigned)
   */
  public Member getAssignedToMember()
  {
    Member member = null;

    try
    {
      member = Backend.getMember(new Backend.TypeSet(backendType),this.assignedToMemberId);
    }
    catch (BackendException exception)
    {
      Timemine.printInternalError(exception);
    }

    return member;
  }

  /** check if issue assigned to current user
   *  @return true iff assigned to current user
   */
  public boolean isAssignedToCurrentUser()
  {
    return Backend.isAssignedToCurrentUser(this.backendType,this.projectId,this.assignedToMemberId);
  }

  /** set done ratio
   *  @param  doneRatio done ratio 0..100%
   */
  public void setDoneRatio(int doneRatio)
    throws BackendException, InterruptedException
  {
Dprintf.dprintf("%d %d",doneRatio,this.doneRatio);
    // Only a changed value is stored and recorded as UPDATED.
    if (doneRatio != this.doneRatio)
    {
      this.doneRatio = doneRatio;

      setModified(Backend.ModifiedStates.UPDATED);
    }
  }

  /** get valid versions list
   *  @return version list
   */
  public VersionList getVersionList()
    throws BackendException
  {
    return Backend.getVersionList(new Backend.TypeSet(backendType),this.projectId);
  }

  /** get version
   *  @param  defaultVersion default version to return if version not found
   *  @return version or default
   */
  public Version getVersion(Version defaultVersion)
  {
    // The default survives only when getVersion throws; if the lookup returns null, null is
    // returned.
    Version version = defaultVersion;
    try
    {
      version = Backend.getVersion(new Backend.TypeSet(backendType),this.targetVersionId);
    }
    catch (BackendException exception)
    {
      Timemine.printInternalError(exception);
    }

    return version;
  }

  /** get version
   *  @return version
   */
  public Version getVersion()
    throws BackendException
  {
    return Backend.getVersion(new Backend.TypeSet(backendType),this.targetVersionId);
  }

  /** get issue list
   *  @param  useCache true to get cached result
   *  @return issue list
   */
  public IssueList getIssueList(boolean useCache)
    throws BackendException
  {
    // Lists the issues of this issue's project, not its children.
    return Backend.getIssueList(new Backend.TypeSet(backendType),this.projectId,useCache);
  }

  /** get issue list
   *  @return issue list
   */
  public IssueList getIssueList()
    throws BackendException
  {
    // Defaults to an uncached result.
    return getIssueList(false);
  }

  /** get time entry list
   *  @param  spentOn spent on filter or null
   *  @return time entry list
   */
  public TimeEntryList getTimeEntryList(SpentOn spentOn)
    throws BackendException
  {
    return Backend.getTimeEntryList(new Backend.TypeSet(backendType),this.projectId,this.id,spentOn);
  }

  /** get time entry list
   *  @return time entry list
   */
  public TimeEntryList getTimeEntryList()
    throws BackendException
  {
    // null means no spent-on filter.
    return getTimeEntryList(null);
  }

  /** get estimated+spent time sum
   *  @param  userId user id for spent time summation or Id.NONE
   *  @return estimated+spent time sum [min]
   */
  public long getDurationSum(Id userId)
  {
    return Backend.getDurationSum(new Backend.TypeSet(backendType),this.projectId,this.id,userId);
  }

  /** set estimated duration
   *  @param  hours hours
   *  @param  minutes minutes
   */
  public void setEstimatedDuration(int hours, int minutes)
  {
    // Unlike setDoneRatio, this changes only the field and records nothing in the local database.
    estimatedDuration = Backend.toDuration(hours,minutes);
  }

  /** get estimated hour fraction
   *  @return hours
   */
  public int getEstimatedHourFraction()
  {
    // Whole hours of the minute count, e.g. 135 gives 2. Java division truncates toward zero, so
    // -90 gives -1.
    return (int)(estimatedDuration/60L);
  }

  /** get estimated minute fraction
   *  @return minutes
   */
  public int getEstimatedMinuteFraction()
  {
    // Remaining minutes, e.g. 135 gives 15 and -90 gives -30.
    return (int)(estimatedDuration%60L);
  }

  /** get parameter map for database statements
   *  return parameter map
   */
  HashMap<String,Object> getDatabaseParameters()
  {
    // Only the id is handed to statements.
    final HashMap<String,Object> parameterMap = new HashMap<String,Object>();

    parameterMap.put("id",id);

    return parameterMap;
  }

  /** get issue data as string
   * @return issue data string
   */
  @Override
  public String toString()
  {
    StringBuilder buffer = new StringBuilder();

    // Only some fields are printed; description, dates and the estimate are left out.
    buffer.append("Issue { ");
    buffer.append("id="); buffer.append(id);
    buffer.append(", parentId="); buffer.append(parentId);
    buffer.append(", projectId="); buffer.append(projectId);
    buffer.append(", trackerId="); buffer.append(trackerId);
    // A null epic name prints as none.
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
}

/* end of file */
