/*
 * Connects the application to a Redmine server through its JSON REST interface. Issues and time
 * entries are loaded, created, updated and deleted one at a time. Reference data (users, roles,
 * trackers, statuses, priorities, activities, projects, members, versions) is streamed to entity
 * handlers. Paged lists go through getAll, static helpers map JSON objects to model objects, and
 * the two toJSON methods build request bodies. getCurrentUser caches the signed-in user, which
 * getCurrentMember and the time entry body rely on; the per-project member cache is emptied by
 * reinit and getMembers.
 */
package unnamed;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.graphics.Image;
import org.json.JSONArray;
import org.json.JSONObject;

/** backend driver for Redmine: REST API in JSON, signed in by API key (header X-Redmine-API-Key)
 *  or by login name and password (basic authentication)
 *  A member's id is its user's id (a user is member of a project at most once), so an issue's
 *  assigned-to member id is the assigned user's id. A status transition's id is the id of the
 *  status it leads to. Hours on the server are minutes locally.
 */
class BackendDriverRedmine extends BackendDriver
{
  /**
   * Items asked for per page in getAll (the limit parameter); the offset advances by the number of
   * items received so far, so 250 items take the offsets 0, 100 and 200.
   */
  private static final int PAGE_SIZE = 100;

  /**
   * Trimmed in the constructor; an empty key means authorize falls back to login name and
   * password.
   */
  private final String                apiKey;
  /**
   * Set by getCurrentUser and stays null until that succeeds; getCurrentMember and
   * toJSON(TimeEntry) read it, the latter to leave out user_id for the user's own entries.
   */
  private       User                  currentUser    = null;
  /**
   * Cache from backend project id to the current user's member in that project; a null value is
   * stored too, meaning "not a member", so lookups must use containsKey. Every access synchronizes
   * on the map itself.
   */
  private final Map<Integer,Member>   currentMembers = new HashMap<Integer,Member>();

  /** create Redmine driver
   * @param baseUrl server URL
   * @param timeout connect timeout [s]
   * @param checkCertificate false to accept any certificate and host name
   * @param loginName login name or empty
   * @param password password or empty
   * @param certificateType certificate type
   * @param apiKey API key or empty
   * @param proxyURL proxy URL or empty
   * @param proxyLoginName proxy login name or empty
   * @param proxyPassword proxy password or empty
   * @param logo logo image or null
   */
  BackendDriverRedmine(String baseUrl, int timeout, boolean checkCertificate, String loginName, String password, Settings.CertificateTypes certificateType, String apiKey, String proxyURL, String proxyLoginName, String proxyPassword, Image logo)
  {
    super(baseUrl,timeout,checkCertificate,loginName,password,certificateType,proxyURL,proxyLoginName,proxyPassword,logo);
    // trim is called directly, so apiKey must not be null here; a key of only blanks becomes empty
    // and selects basic authentication.
    this.apiKey = apiKey.trim();
  }

  @Override
  public Types getType()
  {
    return Types.REDMINE;
  }

  @Override
  public boolean isEpicNameSupported()
  {
    return false;
  }

  @Override
  public boolean isActivitySupported()
  {
    return true;
  }

  @Override
  public boolean isEditProgressSupported()
  {
    return true;
  }

  @Override
  public void reinit()
  {
    // Locks the same map as getCurrentMember, so a clear cannot interleave with a lookup and
    // insert there.
    synchronized(currentMembers)
    {
      // The next getCurrentMember call for each project requests the memberships again;
      // currentUser is kept.
      currentMembers.clear();
    }
  }

  /** sign in by API key if set, else by login name and password
   * @param connection connection
   */
  @Override
  protected void authorize(HttpURLConnection connection)
  {
    // A non-empty key wins even when a login name and password are also configured.
    if (!apiKey.isEmpty())
    {
      connection.setRequestProperty("X-Redmine-API-Key",apiKey);
    }
    else
    {
      super.authorize(connection);
    }
  }

  // ---------------------------------------------------------------- issues

  @Override
  public Issue loadIssue(Id id) throws BackendException
  {
    // The server only knows the backend id, so the local id from the argument is copied onto the
    // loaded issue.
    JSONObject object = (JSONObject)request("GET","/issues/"+id.backend+".json",null);
    Issue      issue  = toIssue(object.getJSONObject("issue"));
    issue.id.local = id.local;
    return issue;
  }

  @Override
  public void storeIssue(Issue issue) throws BackendException
  {
    // origin null puts toJSON into creation mode, which drops JSON null fields instead of sending
    // them.
    JSONObject object = (JSONObject)request("POST","/issues.json",new JSONObject().put("issue",toJSON(issue,null)));
    JSONObject stored = object.getJSONObject("issue");
    issue.id.backend = stored.getInt("id");
    issue.createdOn  = date(stored,"created_on",issue.createdOn);
    issue.updatedOn  = date(stored,"updated_on",issue.updatedOn);
    // Takes whatever status the server reports, since the body may have carried no status_id.
    issue.statusId   = id(stored,"status");
    // The pending transition was sent as status_id and is now applied, so it is cleared.
    issue.statusTransitionId = new Id();
    if (issue.id.hasLocal())
    {
      // Only issues that already have a local row get their new backend id written into
      // issuesLocal.
      updateLocalDatabase("issuesLocal",condition("id=?",issue.id.local),values("backendId",issue.id.backend));
    }
  }

  @Override
  public void updateIssue(Issue fromIssue, Issue toIssue) throws BackendException
  {
    // toIssue is passed as origin, so assignee, target version and parent are sent only when they
    // differ from it.
    request("PUT","/issues/"+fromIssue.id.backend+".json",new JSONObject().put("issue",toJSON(fromIssue,toIssue)));
    // the transition is done: its id is the status id
    if ((fromIssue.statusTransitionId != null) && fromIssue.statusTransitionId.isSet()) fromIssue.statusId = fromIssue.statusTransitionId;
    // Cleared after the PUT so the same transition is not sent again on the next update.
    fromIssue.statusTransitionId = new Id();
  }

  @Override
  public void deleteIssue(Issue issue) throws BackendException
  {
    try
    {
      request("DELETE","/issues/"+issue.id.backend+".json",null);
    }
    catch (BackendException exception)
    {
      // A 404 means the issue is already gone on the server, which counts as a successful delete;
      // any other error propagates.
      if (!isStatus(exception,404)) throw exception;
    }
  }

  // ---------------------------------------------------------------- time entries

  @Override
  public TimeEntry loadTimeEntry(Id projectId, Id issueId, Id timeEntryId) throws BackendException
  {
    JSONObject object    = (JSONObject)request("GET","/time_entries/"+timeEntryId.backend+".json",null);
    TimeEntry  timeEntry = toTimeEntry(object.getJSONObject("time_entry"));
    timeEntry.id.local = timeEntryId.local;
    return timeEntry;
  }

  @Override
  public void storeTimeEntry(TimeEntry timeEntry) throws BackendException
  {
    JSONObject object = (JSONObject)request("POST","/time_entries.json",new JSONObject().put("time_entry",toJSON(timeEntry)));
    JSONObject stored = object.getJSONObject("time_entry");
    timeEntry.id.backend = stored.getInt("id");
    timeEntry.createdOn  = date(stored,"created_on",timeEntry.createdOn);
    timeEntry.updatedOn  = date(stored,"updated_on",timeEntry.updatedOn);
    // Only fills userId from the response when none was set locally, e.g. when toJSON left out
    // user_id for the current user.
    if (!timeEntry.userId.isSet()) timeEntry.userId = id(stored,"user");
  }

  @Override
  public void updateTimeEntry(TimeEntry fromTimeEntry, TimeEntry toTimeEntry) throws BackendException
  {
    // Sends the complete body built from fromTimeEntry rather than only the changed fields.
    request("PUT","/time_entries/"+fromTimeEntry.id.backend+".json",new JSONObject().put("time_entry",toJSON(fromTimeEntry)));
  }

  @Override
  public void deleteTimeEntry(TimeEntry timeEntry) throws BackendException
  {
    try
    {
      request("DELETE","/time_entries/"+timeEntry.id.backend+".json",null);
    }
    catch (BackendException exception)
    {
      // As for issues, a 404 counts as already deleted.
      if (!isStatus(exception,404)) throw exception;
    }
  }

  // ---------------------------------------------------------------- reference data

  @Override
  public User getCurrentUser(BackendProgress backendProgress, EntityHandler<User> entityHandler) throws BackendException
  {
    JSONObject object;
    try
    {
      object = (JSONObject)request("GET","/users/current.json",null);
    }
    catch (BackendException exception)
    {
      // 401 or 403 means nobody is signed in, so null is returned and currentUser keeps its
      // previous value; other errors propagate.
      if (isStatus(exception,401) || isStatus(exception,403)) return null;
      throw exception;
    }
    User user = toUser(object.getJSONObject("user"));
    // Cached for getCurrentMember and toJSON(TimeEntry).
    currentUser = user;
    handle(entityHandler,user);
    return user;
  }

  @Override
  public void getUsers(BackendProgress backendProgress, EntityHandler<User> entityHandler) throws BackendException
  {
    List<JSONObject> objects;
    try
    {
      objects = getAll(backendProgress,"/users.json?","users");
    }
    catch (BackendException exception)
    {
      // list of users only for administrators: at least the current user
      if (!isStatus(exception,403)) throw exception;
      // The user list needs administrator rights; on 403 the handler still receives the current
      // user alone.
      getCurrentUser(backendProgress,entityHandler);
      return;
    }
    int n = 0;
    for (JSONObject object : objects)
    {
      handle(entityHandler,toUser(object));
      progress(backendProgress,++n,objects.size());
    }
  }

  @Override
  public void getRoles(BackendProgress backendProgress, EntityHandler<Role> entityHandler) throws BackendException
  {
    JSONArray array = ((JSONObject)request("GET","/roles.json",null)).getJSONArray("roles");
    for (int i = 0; i < array.length(); i++)
    {
      JSONObject object = array.getJSONObject(i);
      // Roles are global, so their project id is left unset; the description is empty.
      handle(entityHandler,new Role(Types.REDMINE,new Id(object.getInt("id")),new Id(),object.getString("name"),""));
      progress(backendProgress,i+1,array.length());
    }
  }

  @Override
  public void getTrackers(BackendProgress backendProgress, EntityHandler<Tracker> entityHandler) throws BackendException
  {
    // trackers (any project) and the trackers enabled in each project
    JSONArray           array        = ((JSONObject)request("GET","/trackers.json",null)).getJSONArray("trackers");
    // Per-project tracker entries take their description from this map, filled from the global
    // list; an id missing from it gets "".
    Map<Integer,String> descriptions = new HashMap<Integer,String>();
    for (int i = 0; i < array.length(); i++)
    {
      JSONObject object = array.getJSONObject(i);
      descriptions.put(object.getInt("id"),text(object,"description"));
      // Global copy of each tracker, with an unset project id.
      handle(entityHandler,new Tracker(Types.REDMINE,new Id(object.getInt("id")),new Id(),object.getString("name"),text(object,"description"),false));
    }
    // include=trackers makes each project carry its enabled trackers; progress is passed as null
    // here and reported per project below instead.
    List<JSONObject> projects = getAll(null,"/projects.json?include=trackers&","projects");
    int n = 0;
    for (JSONObject project : projects)
    {
      JSONArray trackers = project.optJSONArray("trackers");
      // The null check covers projects returned without a trackers array.
      for (int i = 0; (trackers != null) && (i < trackers.length()); i++)
      {
        JSONObject object = trackers.getJSONObject(i);
        int        id     = object.getInt("id");
        // The same tracker id is handled again, once per project that enables it, now with that
        // project's id.
        handle(entityHandler,new Tracker(Types.REDMINE,new Id(id),new Id(project.getInt("id")),object.getString("name"),descriptions.getOrDefault(id,""),false));
      }
      progress(backendProgress,++n,projects.size());
    }
  }

  @Override
  public void getEpicNames(BackendProgress backendProgress, EntityHandler<EpicName> entityHandler) throws BackendException
  {
    // Redmine has no epic names
  }

  @Override
  public void getStatus(BackendProgress backendProgress, EntityHandler<Status> entityHandler) throws BackendException
  {
    // default status: the default status of the first tracker
    int       defaultStatusId = Id.NONE;
    // The default status is taken from the first tracker only; with no trackers defaultStatusId
    // stays Id.NONE.
    JSONArray trackers        = ((JSONObject)request("GET","/trackers.json",null)).getJSONArray("trackers");
    if (trackers.length() > 0)
    {
      defaultStatusId = id(trackers.getJSONObject(0),"default_status").backend;
    }

    JSONArray array = ((JSONObject)request("GET","/issue_statuses.json",null)).getJSONArray("issue_statuses");
    for (int i = 0; i < array.length(); i++)
    {
      JSONObject object = array.getJSONObject(i);
      int        id     = object.getInt("id");
      // Exactly the statuses whose id equals defaultStatusId are flagged as default.
      handle(entityHandler,new Status(Types.REDMINE,new Id(id),new Id(),object.getString("name"),"",id == defaultStatusId));
      progress(backendProgress,i+1,array.length());
    }
  }

  @Override
  public void getPriorities(BackendProgress backendProgress, EntityHandler<Priority> entityHandler) throws BackendException
  {
    JSONArray array = ((JSONObject)request("GET","/enumerations/issue_priorities.json",null)).getJSONArray("issue_priorities");
    for (int i = 0; i < array.length(); i++)
    {
      JSONObject object = array.getJSONObject(i);
      // A missing is_default counts as false.
      handle(entityHandler,new Priority(Types.REDMINE,new Id(object.getInt("id")),new Id(),object.getString("name"),"",object.optBoolean("is_default",false)));
      progress(backendProgress,i+1,array.length());
    }
  }

  @Override
  public void getActivities(BackendProgress backendProgress, EntityHandler<Activity> entityHandler) throws BackendException
  {
    JSONArray array = ((JSONObject)request("GET","/enumerations/time_entry_activities.json",null)).getJSONArray("time_entry_activities");
    for (int i = 0; i < array.length(); i++)
    {
      JSONObject object = array.getJSONObject(i);
      handle(entityHandler,new Activity(Types.REDMINE,new Id(object.getInt("id")),new Id(),object.getString("name"),"",object.optBoolean("is_default",false)));
      progress(backendProgress,i+1,array.length());
    }
  }

  @Override
  public void getProjects(BackendProgress backendProgress, EntityHandler<Project> entityHandler) throws BackendException
  {
    // Progress is reported per project in the loop below, not per page.
    List<JSONObject> objects = getAll(null,"/projects.json?","projects");
    int n = 0;
    for (JSONObject object : objects)
    {
      // The identifier fills both the third and the seventh argument; a missing status defaults to
      // 1 before ProjectStates.toEnum, and missing dates become null.
      handle(entityHandler,new Project(Types.REDMINE,
                                       new Id(object.getInt("id")),
                                       id(object,"parent"),
                                       text(object,"identifier"),
                                       text(object,"name"),
                                       ProjectStates.toEnum(object.optInt("status",1)),
                                       text(object,"identifier"),
                                       text(object,"description"),
                                       date(object,"created_on",null),
                                       date(object,"updated_on",null)
                                      )
            );
      progress(backendProgress,++n,objects.size());
    }
  }

  @Override
  public void getMembers(BackendProgress backendProgress, EntityHandler<Member> entityHandler) throws BackendException
  {
    // users for first/last/login names
    Map<Integer,JSONObject> users = new HashMap<Integer,JSONObject>();
    // On 403 the map stays empty and toMember falls back to the name given in each membership.
    try
    {
      for (JSONObject user : getAll(null,"/users.json?","users"))
      {
        users.put(user.getInt("id"),user);
      }
    }
    catch (BackendException exception)
    {
      if (!isStatus(exception,403)) throw exception;
    }

    synchronized(currentMembers)
    {
      // Emptied because memberships are read again below, so cached current members cannot go
      // stale.
      currentMembers.clear();
    }

    List<JSONObject> projects = getAll(null,"/projects.json?","projects");
    int n = 0;
    for (JSONObject project : projects)
    {
      for (JSONObject membership : getAll(null,"/projects/"+project.getInt("id")+"/memberships.json?","memberships"))
      {
        Member member = toMember(membership,users);
        // toMember returns null for memberships without a user, which are skipped.
        if (member != null) handle(entityHandler,member);
      }
      progress(backendProgress,++n,projects.size());
    }
  }

  @Override
  public Member getCurrentMember(BackendProgress backendProgress, Id projectId, EntityHandler<Member> entityHandler) throws BackendException
  {
    Member member;
    synchronized(currentMembers)
    {
      // containsKey rather than get, because a cached null means the user is not a member and must
      // not trigger another request.
      if (currentMembers.containsKey(projectId.backend))
      {
        member = currentMembers.get(projectId.backend);
      }
      else
      {
        // Loads the user lazily, without progress or handler; if the server refuses, currentUser
        // stays null and the member found is null.
        if (currentUser == null) getCurrentUser(null,null);
        member = null;
        if ((currentUser != null) && projectId.isSet())
        {
          for (JSONObject membership : getAll(null,"/projects/"+projectId.backend+"/memberships.json?","memberships"))
          {
            JSONObject user = membership.optJSONObject("user");
            // The loop does not stop at a match, so if the user appeared twice the last membership
            // would win.
            if ((user != null) && (user.getInt("id") == currentUser.id.backend))
            {
              // Member id and user id are both the user's id, as the class comment requires.
              member = new Member(Types.REDMINE,new Id(currentUser.id.backend),new Id(projectId.backend),new Id(currentUser.id.backend),
                                  currentUser.firstName,currentUser.lastName,currentUser.name,firstRoleId(membership)
                                 );
            }
          }
        }
        // Stored even when null, including when projectId is unset, so the lookup is not repeated.
        currentMembers.put(projectId.backend,member);
      }
    }
    // The handler is called after the lock is released.
    if (member != null) handle(entityHandler,member);
    return member;
  }

  @Override
  public void getVersions(BackendProgress backendProgress, EntityHandler<Version> entityHandler) throws BackendException
  {
    // A version returned for more than one project is handled only once, under the project it
    // names.
    Set<Integer>     versionIds = new HashSet<Integer>();
    List<JSONObject> projects   = getAll(null,"/projects.json?","projects");
    int n = 0;
    for (JSONObject project : projects)
    {
      // Requested as a single unpaged response, unlike the other lists.
      JSONArray array = ((JSONObject)request("GET","/projects/"+project.getInt("id")+"/versions.json",null)).getJSONArray("versions");
      for (int i = 0; i < array.length(); i++)
      {
        JSONObject object = array.getJSONObject(i);
        if (versionIds.add(object.getInt("id")))
        {
          handle(entityHandler,new Version(Types.REDMINE,
                                           new Id(object.getInt("id")),
                                           id(object,"project"),
                                           text(object,"name"),
                                           text(object,"description"),
                                           text(object,"status"),
                                           date(object,"due_date",null),
                                           date(object,"created_on",null),
                                           date(object,"updated_on",null)
                                          )
                );
        }
      }
      progress(backendProgress,++n,projects.size());
    }
  }

  @Override
  public void getIssues(BackendProgress backendProgress, long sinceTimestamp, EntityHandler<Issue> entityHandler) throws BackendException
  {
    // status_id=* includes closed issues; sort=id keeps the order stable while getAll advances the
    // offset.
    String path = "/issues.json?status_id=*&sort=id";
    if (sinceTimestamp > 0)
    {
      // sinceTimestamp is in seconds; the ">=" filter and the ISO-8601 instant are URL-encoded so
      // ">" and ":" survive in the query.
      path += "&updated_on="+URLEncoder.encode(">="+Instant.ofEpochSecond(sinceTimestamp),StandardCharsets.UTF_8);
    }
    // The trailing & lets getAll append limit and offset.
    List<JSONObject> objects = getAll(backendProgress,path+"&","issues");
    for (JSONObject object : objects)
    {
      handle(entityHandler,toIssue(object));
    }
  }

  @Override
  public void getStatusTransitions(BackendProgress backendProgress, Id issueId, EntityHandler<StatusTransition> entityHandler) throws BackendException
  {
    // include=allowed_statuses asks the server for the statuses this issue may move to.
    JSONObject issue = ((JSONObject)request("GET","/issues/"+issueId.backend+".json?include=allowed_statuses",null)).getJSONObject("issue");
    JSONArray  array = issue.optJSONArray("allowed_statuses");
    if (array != null)
    {
      for (int i = 0; i < array.length(); i++)
      {
        JSONObject object   = array.getJSONObject(i);
        int        statusId = object.getInt("id");
        // Both the transition id and its target status id are the status id, and the parent is the
        // issue id.
        handle(entityHandler,new StatusTransition(Types.REDMINE,new Id(statusId),new Id(issueId.backend),object.getString("name"),"",new Id(statusId)));
      }
    }
  }

  @Override
  public void getTimeEntries(BackendProgress backendProgress, long sinceTimestamp, EntityHandler<TimeEntry> entityHandler) throws BackendException
  {
    // Redmine cannot filter time entries by update date: get all, keep those updated since the timestamp
    List<JSONObject> objects = getAll(backendProgress,"/time_entries.json?","time_entries");
    for (JSONObject object : objects)
    {
      TimeEntry timeEntry = toTimeEntry(object);
      // Keeps every entry when sinceTimestamp is 0 or less, or when an entry has no update date;
      // milliseconds become seconds, so with sinceTimestamp 1000 an updatedOn of 999500 ms gives
      // 999 and is dropped.
      if ((sinceTimestamp <= 0) || (timeEntry.updatedOn == null) || (timeEntry.updatedOn.getTime()/1000 >= sinceTimestamp))
      {
        handle(entityHandler,timeEntry);
      }
    }
  }

  // ---------------------------------------------------------------- helpers

  /** get all items of a paged list
   * @param backendProgress progress or null
   * @param path path and query, ending with ? or &
   * @param name name of the list in the response
   * @return items
   */
  private List<JSONObject> getAll(BackendProgress backendProgress, String path, String name) throws BackendException
  {
    List<JSONObject> objects = new ArrayList<JSONObject>();
    // Starts at the maximum so the loop always fetches the first page.
    int              total   = Integer.MAX_VALUE;
    while (objects.size() < total)
    {
      // The offset is the count already collected, so pages follow each other without gaps as long
      // as the order is stable.
      JSONObject page  = (JSONObject)request("GET",path+"limit="+PAGE_SIZE+"&offset="+objects.size(),null);
      JSONArray  array = page.getJSONArray(name);
      for (int i = 0; i < array.length(); i++)
      {
        objects.add(array.getJSONObject(i));
      }
      // A missing total_count makes total equal the items collected, which ends the loop after
      // this page.
      total = page.optInt("total_count",objects.size());
      // An empty page ends the loop even if total_count promised more items, so it cannot spin
      // forever.
      if (array.length() == 0) break;
      progress(backendProgress,objects.size(),total);
    }
    return objects;
  }

  /** get id of a referenced object, e. g. "project":{"id":1}
   * @param object JSON object
   * @param name name of the reference
   * @return id or NONE
   */
  private static Id id(JSONObject object, String name)
  {
    JSONObject reference = object.optJSONObject(name);
    // A missing reference, or one without an id, gives an unset Id.
    return ((reference != null) && reference.has("id")) ? new Id(reference.getInt("id")) : new Id();
  }

  /** get date or default
   */
  private static Date date(JSONObject object, String name, Date defaultDate)
  {
    // A missing field yields null from optString; whenever parseDate gives null, defaultDate is
    // returned.
    Date date = parseDate(object.optString(name,null));
    return (date != null) ? date : defaultDate;
  }

  /** get id for a request: id or null (JSON null clears the field)
   */
  private static Object ref(Id id)
  {
    // An unset or null id becomes JSON null, which on update clears the field on the server.
    return ((id != null) && id.isSet()) ? (Object)id.backend : JSONObject.NULL;
  }

  private static User toUser(JSONObject object)
  {
    // The login goes into the name slot; the sixth argument is always an unset Id.
    return new User(Types.REDMINE,
                    new Id(object.getInt("id")),
                    text(object,"firstname"),
                    text(object,"lastname"),
                    text(object,"login"),
                    new Id(),
                    text(object,"mail"),
                    date(object,"created_on",null),
                    date(object,"last_login_on",null)
                   );
  }

  private static Id firstRoleId(JSONObject membership)
  {
    JSONArray roles = membership.optJSONArray("roles");
    // Only the first role is kept; a membership without roles gets an unset Id.
    return ((roles != null) && (roles.length() > 0)) ? new Id(roles.getJSONObject(0).getInt("id")) : new Id();
  }

  private static Member toMember(JSONObject membership, Map<Integer,JSONObject> users)
  {
    JSONObject user = membership.optJSONObject("user");
    // Memberships without a user are skipped by returning null.
    if (user == null) return null;  // group

    int        userId    = user.getInt("id");
    JSONObject userData  = users.get(userId);
    String     firstName = "";
    // Without user data the first name stays empty and both last name and name take the
    // membership's display name.
    String     lastName  = text(user,"name");
    String     name      = text(user,"name");
    if (userData != null)
    {
      firstName = text(userData,"firstname");
      lastName  = text(userData,"lastname");
      name      = text(userData,"login");
    }
    // The member id is the user id; the project comes from the membership.
    return new Member(Types.REDMINE,new Id(userId),id(membership,"project"),new Id(userId),firstName,lastName,name,firstRoleId(membership));
  }

  private static Issue toIssue(JSONObject object)
  {
    // Estimated hours become whole minutes: 1.5 h gives 90. A missing done_ratio gives 0, and the
    // status transition starts unset.
    return new Issue(Types.REDMINE,
                     new Id(object.getInt("id")),
                     id(object,"parent"),
                     "",
                     id(object,"project"),
                     id(object,"tracker"),
                     null,
                     id(object,"status"),
                     new Id(),
                     id(object,"priority"),
                     id(object,"author"),
                     text(object,"subject"),
                     text(object,"description"),
                     date(object,"start_date",null),
                     date(object,"due_date",null),
                     id(object,"assigned_to"),
                     object.optInt("done_ratio",0),
                     id(object,"fixed_version"),
                     Math.round(object.optDouble("estimated_hours",0.0)*60.0),
                     date(object,"created_on",null),
                     date(object,"updated_on",null),
                     date(object,"closed_on",null)
                    );
  }

  /** get issue data for a request
   * @param issue issue with the values to write
   * @param origin issue as the server has it or null
   * @return JSON issue
   */
  private static JSONObject toJSON(Issue issue, Issue origin)
  {
    JSONObject object = new JSONObject();
    // A set newProjectId takes precedence, so the update moves the issue to that project.
    Id projectId = ((issue.newProjectId != null) && issue.newProjectId.isSet()) ? issue.newProjectId : issue.projectId;
    object.put("project_id",ref(projectId));
    if ((issue.trackerId != null) && issue.trackerId.isSet()) object.put("tracker_id",issue.trackerId.backend);
    // A pending transition wins over the current status, because the transition id is the target
    // status id.
    if      ((issue.statusTransitionId != null) && issue.statusTransitionId.isSet()) object.put("status_id",issue.statusTransitionId.backend);
    else if ((issue.statusId != null) && issue.statusId.isSet())                     object.put("status_id",issue.statusId.backend);
    if ((issue.priorityId != null) && issue.priorityId.isSet()) object.put("priority_id",issue.priorityId.backend);
    object.put("subject",issue.summary);
    object.put("description",issue.description);
    // A null date is sent as JSON null so an update clears it; on creation it is removed below.
    object.put("start_date",(issue.startDate != null) ? formatDay(issue.startDate) : JSONObject.NULL);
    object.put("due_date",(issue.dueDate != null) ? formatDay(issue.dueDate) : JSONObject.NULL);
    // With an origin, the field is sent only when it changed; without one it is always written.
    if ((origin == null) || !same(issue.assignedToMemberId,origin.assignedToMemberId)) object.put("assigned_to_id",ref(issue.assignedToMemberId));
    if ((origin == null) || !same(issue.targetVersionId,origin.targetVersionId))       object.put("fixed_version_id",ref(issue.targetVersionId));
    if ((origin == null) || !same(issue.parentId,origin.parentId))                     object.put("parent_issue_id",ref(issue.parentId));
    object.put("done_ratio",issue.doneRatio);
    // Minutes become hours, 90 gives 1.5; zero or a negative value is sent as null.
    object.put("estimated_hours",(issue.estimatedDuration > 0) ? (Object)(issue.estimatedDuration/60.0) : JSONObject.NULL);
    if (origin == null)
    {
      // no nulls on creation
      for (String name : new String[]{"project_id","assigned_to_id","fixed_version_id","parent_issue_id","start_date","due_date","estimated_hours"})
      {
        if (object.isNull(name)) object.remove(name);
      }
    }
    return object;
  }

  private static boolean same(Id id0, Id id1)
  {
    // Null and unset ids both map to Id.NONE, so they compare as equal.
    int backend0 = ((id0 != null) && id0.isSet()) ? id0.backend : Id.NONE;
    int backend1 = ((id1 != null) && id1.isSet()) ? id1.backend : Id.NONE;
    return backend0 == backend1;
  }

  private static TimeEntry toTimeEntry(JSONObject object)
  {
    // Missing spent_on gives an empty SpentOn; hours become minutes, 0.25 h gives 15.
    Date spentOn = date(object,"spent_on",null);
    return new TimeEntry(Types.REDMINE,
                         new Id(object.getInt("id")),
                         id(object,"project"),
                         id(object,"issue"),
                         id(object,"user"),
                         id(object,"activity"),
                         Math.round(object.optDouble("hours",0.0)*60.0),
                         text(object,"comments"),
                         (spentOn != null) ? new SpentOn(spentOn) : new SpentOn(),
                         date(object,"created_on",null),
                         date(object,"updated_on",null)
                        );
  }

  /** get time entry data for a request
   * @param timeEntry time entry with the values to write
   * @return JSON time entry
   */
  private JSONObject toJSON(TimeEntry timeEntry)
  {
    JSONObject object = new JSONObject();
    // An entry tied to an issue sends issue_id; otherwise project_id, which is JSON null when no
    // project is set.
    if ((timeEntry.issueId != null) && timeEntry.issueId.isSet())
    {
      object.put("issue_id",timeEntry.issueId.backend);
    }
    else
    {
      object.put("project_id",ref(timeEntry.projectId));
    }
    // user_id is sent only for another user's entry; while currentUser is still null, any set user
    // id is sent.
    if (   (timeEntry.userId != null) && timeEntry.userId.isSet()
        && ((currentUser == null) || (timeEntry.userId.backend != currentUser.id.backend))
       )
    {
      object.put("user_id",timeEntry.userId.backend);
    }
    if ((timeEntry.activityId != null) && timeEntry.activityId.isSet()) object.put("activity_id",timeEntry.activityId.backend);
    // Minutes become hours: 45 gives 0.75.
    object.put("hours",timeEntry.duration/60.0);
    object.put("comments",timeEntry.comments);
    // Without a spent-on day the entry is booked on the current date.
    object.put("spent_on",formatDay((timeEntry.spentOn != null) ? timeEntry.spentOn.getDate() : new Date()));
    return object;
  }
}

/* end of file */
