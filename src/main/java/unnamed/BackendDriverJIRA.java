package unnamed;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.json.JSONArray;
import org.json.JSONObject;

/** backend driver for JIRA: REST API version 2 (/rest/api/2/...), JSON, basic authentication
 *  Users have no numeric id in JIRA: a user's id is derived from the user (login) name, the same
 *  way for users, members, issue reporters/assignees and worklog authors; a member's id is its
 *  user's id. Issue types are the trackers, worklogs the time entries; JIRA has no activities.
 */
class BackendDriverJIRA extends BackendDriver
{
  private static final String            API            = "/rest/api/2";
  private static final int               PAGE_SIZE      = 100;
  private static final String            EPIC_NAME      = "Epic Name";
  // JQL date/time, in the time zone of the server (UTC)
  private static final DateTimeFormatter JQL_FORMATTER  = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm").withZone(ZoneOffset.UTC);

  private final HashMap<Integer,String>  userNames      = new HashMap<Integer,String>();   // user id -> login name
  private final HashMap<Integer,String>  issueProjects  = new HashMap<Integer,String>();   // issue id -> project id
  private String                         epicNameFieldId;
  private User                           currentUser;

  /** create JIRA driver
   * @param baseUrl server URL
   * @param timeout connect timeout [s]
   * @param checkCertificate false to accept any certificate and host name
   * @param loginName login name
   * @param password password
   * @param certificateType certificate type
   * @param apiKey API key (not used by JIRA)
   * @param proxyURL proxy URL or empty
   * @param proxyLoginName proxy login name or empty
   * @param proxyPassword proxy password or empty
   * @param logo logo image or null
   */
  BackendDriverJIRA(String baseUrl, int timeout, boolean checkCertificate, String loginName, String password, Settings.CertificateTypes certificateType, String apiKey, String proxyURL, String proxyLoginName, String proxyPassword, Image logo)
  {
    super(baseUrl,timeout,checkCertificate,loginName,password,certificateType,proxyURL,proxyLoginName,proxyPassword,logo);
  }

  @Override
  public Types getType()
  {
    return Types.JIRA;
  }

  @Override
  public boolean isEpicNameSupported()
  {
    return true;
  }

  @Override
  public boolean isActivitySupported()
  {
    return false;
  }

  @Override
  public boolean isEditProgressSupported()
  {
    return false;
  }

  @Override
  public void reinit()
  {
    synchronized(this)
    {
      userNames.clear();
      issueProjects.clear();
      epicNameFieldId = null;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // users, roles, members

  @Override
  public User getCurrentUser(BackendProgress backendProgress, EntityHandler<User> entityHandler) throws BackendException
  {
    JSONObject object = (JSONObject)request("GET",API+"/myself",null);
    User       user   = (object != null) ? toUser(object) : null;
    if (user != null)
    {
      currentUser = user;
      handle(entityHandler,user);
    }

    return user;
  }

  @Override
  public void getUsers(BackendProgress backendProgress, EntityHandler<User> entityHandler) throws BackendException
  {
    int startAt = 0;
    while (true)
    {
      JSONArray array = (JSONArray)request("GET",API+"/user/search?username=.&startAt="+startAt+"&maxResults="+PAGE_SIZE,null);
      for (int i = 0; i < array.length(); i++)
      {
        handle(entityHandler,toUser(array.getJSONObject(i)));
        progress(backendProgress,startAt+i+1,startAt+array.length());
      }
      if (array.length() < PAGE_SIZE) break;
      startAt += array.length();
    }
  }

  @Override
  public void getRoles(BackendProgress backendProgress, EntityHandler<Role> entityHandler) throws BackendException
  {
    List<JSONObject> projects = getProjectObjects();
    for (int i = 0; i < projects.size(); i++)
    {
      Id projectId = new Id(toInt(projects.get(i).getString("id")));
      for (JSONObject role : getProjectRoles(projects.get(i)))
      {
        handle(entityHandler,new Role(Types.JIRA,new Id(role.getInt("id")),projectId,role.getString("name"),role.optString("description","")));
      }
      progress(backendProgress,i+1,projects.size());
    }
  }

  @Override
  public void getMembers(BackendProgress backendProgress, EntityHandler<Member> entityHandler) throws BackendException
  {
    List<JSONObject> projects = getProjectObjects();
    for (int i = 0; i < projects.size(); i++)
    {
      Id projectId = new Id(toInt(projects.get(i).getString("id")));
      for (JSONObject role : getProjectRoles(projects.get(i)))
      {
        JSONArray actors = role.optJSONArray("actors");
        for (int j = 0; (actors != null) && (j < actors.length()); j++)
        {
          JSONObject actor = actors.getJSONObject(j);
          if ("atlassian-user-role-actor".equals(actor.optString("type")))
          {
            handle(entityHandler,toMember(projectId,actor.getString("name"),actor.optString("displayName",""),new Id(role.getInt("id"))));
          }
        }
      }
      progress(backendProgress,i+1,projects.size());
    }
  }

  @Override
  public Member getCurrentMember(BackendProgress backendProgress, Id projectId, EntityHandler<Member> entityHandler) throws BackendException
  {
    User user = currentUser;
    if (user == null) user = getCurrentUser(backendProgress,null);
    if (user == null) return null;

    Member member = new Member(Types.JIRA,new Id(user.id.backend),projectId,new Id(user.id.backend),user.firstName,user.lastName,user.name,new Id());
    handle(entityHandler,member);

    return member;
  }

  // ---------------------------------------------------------------------------------------------
  // trackers (issue types), epic names, status, priorities, activities

  @Override
  public void getTrackers(BackendProgress backendProgress, EntityHandler<Tracker> entityHandler) throws BackendException
  {
    // issue types of each project with the fields they require
    String     epicField = getEpicNameFieldId();
    JSONObject meta      = (JSONObject)request("GET",API+"/issue/createmeta?expand=projects.issuetypes.fields",null);
    JSONArray  projects  = meta.getJSONArray("projects");
    for (int i = 0; i < projects.length(); i++)
    {
      JSONObject project    = projects.getJSONObject(i);
      JSONArray  issueTypes = project.getJSONArray("issuetypes");
      for (int j = 0; j < issueTypes.length(); j++)
      {
        JSONObject issueType = issueTypes.getJSONObject(j);
        JSONObject fields    = issueType.optJSONObject("fields");
        JSONObject epicName  = ((fields != null) && (epicField != null)) ? fields.optJSONObject(epicField) : null;
        handle(entityHandler,new Tracker(Types.JIRA,
                                         new Id(toInt(issueType.getString("id"))),
                                         new Id(toInt(project.getString("id"))),
                                         issueType.getString("name"),
                                         issueType.optString("description",""),
                                         (epicName != null) && epicName.optBoolean("required",false)
                                        )
              );
      }
      progress(backendProgress,i+1,projects.length());
    }
  }

  @Override
  public void getEpicNames(BackendProgress backendProgress, EntityHandler<EpicName> entityHandler) throws BackendException
  {
    final String epicField = getEpicNameFieldId();
    if (epicField == null) return;

    search("issuetype = Epic ORDER BY key ASC","id,"+epicField,backendProgress,new IssueObjectHandler()
    {
      @Override
      public void handle(JSONObject issue) throws BackendException
      {
        String name = issue.getJSONObject("fields").optString(epicField,"");
        if (!name.isEmpty())
        {
          BackendDriver.handle(entityHandler,new EpicName(Types.JIRA,new Id(toInt(issue.getString("id"))),name));
        }
      }
    });
  }

  @Override
  public void getStatus(BackendProgress backendProgress, EntityHandler<Status> entityHandler) throws BackendException
  {
    JSONArray array        = (JSONArray)request("GET",API+"/status",null);
    boolean   defaultFound = false;
    for (int i = 0; i < array.length(); i++)
    {
      JSONObject object    = array.getJSONObject(i);
      JSONObject category  = object.optJSONObject("statusCategory");
      // first status of the "new" category: default status of new issues
      boolean    isDefault = !defaultFound && (category != null) && "new".equals(category.optString("key"));
      defaultFound |= isDefault;
      handle(entityHandler,new Status(Types.JIRA,new Id(toInt(object.getString("id"))),new Id(Id.ANY),object.getString("name"),object.optString("description",""),isDefault));
      progress(backendProgress,i+1,array.length());
    }
  }

  @Override
  public void getPriorities(BackendProgress backendProgress, EntityHandler<Priority> entityHandler) throws BackendException
  {
    JSONArray array = (JSONArray)request("GET",API+"/priority",null);
    for (int i = 0; i < array.length(); i++)
    {
      JSONObject object = array.getJSONObject(i);
      handle(entityHandler,new Priority(Types.JIRA,new Id(toInt(object.getString("id"))),new Id(Id.ANY),object.getString("name"),object.optString("description",""),object.optBoolean("isDefault",false)));
      progress(backendProgress,i+1,array.length());
    }
  }

  @Override
  public void getActivities(BackendProgress backendProgress, EntityHandler<Activity> entityHandler) throws BackendException
  {
    // JIRA has no activities
  }

  // ---------------------------------------------------------------------------------------------
  // projects, versions

  @Override
  public void getProjects(BackendProgress backendProgress, EntityHandler<Project> entityHandler) throws BackendException
  {
    List<JSONObject> projects = getProjectObjects();
    for (int i = 0; i < projects.size(); i++)
    {
      JSONObject object = projects.get(i);
      handle(entityHandler,new Project(Types.JIRA,
                                       new Id(toInt(object.getString("id"))),
                                       new Id(),
                                       object.getString("key"),
                                       object.getString("name"),
                                       ProjectStates.ACTIVE,
                                       object.getString("key"),
                                       object.optString("description",""),
                                       null,
                                       null
                                      )
            );
      progress(backendProgress,i+1,projects.size());
    }
  }

  @Override
  public void getVersions(BackendProgress backendProgress, EntityHandler<Version> entityHandler) throws BackendException
  {
    List<JSONObject> projects = getProjectObjects();
    for (int i = 0; i < projects.size(); i++)
    {
      Id        projectId = new Id(toInt(projects.get(i).getString("id")));
      JSONArray versions  = (JSONArray)request("GET",API+"/project/"+projects.get(i).getString("id")+"/versions",null);
      for (int j = 0; j < versions.length(); j++)
      {
        JSONObject object = versions.getJSONObject(j);
        String     status = object.optBoolean("archived",false) ? "archived" : (object.optBoolean("released",false) ? "released" : "unreleased");
        handle(entityHandler,new Version(Types.JIRA,new Id(toInt(object.getString("id"))),projectId,object.getString("name"),object.optString("description",""),status,parseDate(text(object,"releaseDate")),null,null));
      }
      progress(backendProgress,i+1,projects.size());
    }
  }

  // ---------------------------------------------------------------------------------------------
  // issues

  @Override
  public void getIssues(BackendProgress backendProgress, long sinceTimestamp, final EntityHandler<Issue> entityHandler) throws BackendException
  {
    search(updatedSince(sinceTimestamp),"*all",backendProgress,new IssueObjectHandler()
    {
      @Override
      public void handle(JSONObject object) throws BackendException
      {
        BackendDriver.handle(entityHandler,toIssue(object));
      }
    });
  }

  @Override
  public void getStatusTransitions(BackendProgress backendProgress, Id issueId, EntityHandler<StatusTransition> entityHandler) throws BackendException, InterruptedException
  {
    JSONArray transitions = ((JSONObject)request("GET",API+"/issue/"+issueId.backend+"/transitions",null)).getJSONArray("transitions");
    for (int i = 0; i < transitions.length(); i++)
    {
      JSONObject transition = transitions.getJSONObject(i);
      handle(entityHandler,new StatusTransition(Types.JIRA,
                                                new Id(toInt(transition.getString("id"))),
                                                new Id(issueId.backend),
                                                transition.getString("name"),
                                                "",
                                                new Id(toInt(transition.getJSONObject("to").getString("id")))
                                               )
            );
    }
  }

  @Override
  public Issue loadIssue(Id id) throws BackendException
  {
    Issue issue = toIssue((JSONObject)request("GET",API+"/issue/"+id.backend,null));
    issue.id.local = id.local;

    return issue;
  }

  @Override
  public void storeIssue(Issue issue) throws BackendException
  {
    JSONObject fields = issueFields(issue,true);
    fields.put("project",new JSONObject().put("id",Integer.toString(issue.projectId.backend)));
    JSONObject result = (JSONObject)request("POST",API+"/issue",new JSONObject().put("fields",fields));

    // the local entry carries the server's id and key
    issue.id.backend = toInt(result.getString("id"));
    issue.shortName  = result.getString("key");
    if (issue.id.hasLocal())
    {
      updateLocalDatabase("issuesLocal",condition("id=?",issue.id.local),values("backendId",issue.id.backend,"shortName",issue.shortName));
    }

    // status: the new issue starts with the workflow's initial status; move it on if asked
    changeStatus(issue,null);
  }

  @Override
  public void updateIssue(Issue fromIssue, Issue toIssue) throws BackendException
  {
    request("PUT",API+"/issue/"+fromIssue.id.backend,new JSONObject().put("fields",issueFields(fromIssue,false)));
    changeStatus(fromIssue,toIssue);
  }

  @Override
  public void deleteIssue(Issue issue) throws BackendException
  {
    try
    {
      request("DELETE",API+"/issue/"+issue.id.backend+"?deleteSubtasks=true",null);
    }
    catch (BackendException exception)
    {
      if (!isStatus(exception,404)) throw exception;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // time entries (worklogs)

  @Override
  public void getTimeEntries(BackendProgress backendProgress, final long sinceTimestamp, final EntityHandler<TimeEntry> entityHandler) throws BackendException
  {
    // worklogs of the issues changed since then (a worklog change changes its issue)
    final List<JSONObject> issues = new ArrayList<JSONObject>();
    search(updatedSince(sinceTimestamp),"project",null,new IssueObjectHandler()
    {
      @Override
      public void handle(JSONObject object)
      {
        issues.add(object);
      }
    });
    for (int i = 0; i < issues.size(); i++)
    {
      String issueId   = issues.get(i).getString("id");
      String projectId = issues.get(i).getJSONObject("fields").getJSONObject("project").getString("id");
      int    startAt   = 0;
      while (true)
      {
        JSONObject page     = (JSONObject)request("GET",API+"/issue/"+issueId+"/worklog?startAt="+startAt+"&maxResults="+PAGE_SIZE,null);
        JSONArray  worklogs = page.getJSONArray("worklogs");
        for (int j = 0; j < worklogs.length(); j++)
        {
          TimeEntry timeEntry = toTimeEntry(worklogs.getJSONObject(j),projectId);
          if ((timeEntry.updatedOn == null) || (timeEntry.updatedOn.getTime()/1000 >= sinceTimestamp))
          {
            handle(entityHandler,timeEntry);
          }
        }
        startAt += worklogs.length();
        if ((worklogs.length() == 0) || (startAt >= page.optInt("total",0))) break;
      }
      progress(backendProgress,i+1,issues.size());
    }
  }

  @Override
  public TimeEntry loadTimeEntry(Id projectId, Id issueId, Id timeEntryId) throws BackendException
  {
    // by the worklog's own id: the issue it is on may have changed locally
    JSONArray  worklogs  = (JSONArray)request("POST",API+"/worklog/list",new JSONObject().put("ids",new JSONArray().put(timeEntryId.backend)));
    if (worklogs.isEmpty()) throw new BackendException("JIRA worklog "+timeEntryId.backend+" not found");
    JSONObject object    = worklogs.getJSONObject(0);
    TimeEntry  timeEntry = toTimeEntry(object,getIssueProjectId(toInt(object.getString("issueId"))));
    timeEntry.id.local = timeEntryId.local;

    return timeEntry;
  }

  @Override
  public void storeTimeEntry(TimeEntry timeEntry) throws BackendException
  {
    JSONObject result = (JSONObject)request("POST",API+"/issue/"+worklogIssueId(timeEntry)+"/worklog",worklogFields(timeEntry));
    timeEntry.id.backend = toInt(result.getString("id"));
    timeEntry.userId     = new Id(userId(result.getJSONObject("author")));
    timeEntry.createdOn  = parseDate(text(result,"created"));
    timeEntry.updatedOn  = parseDate(text(result,"updated"));
  }

  @Override
  public void updateTimeEntry(TimeEntry fromTimeEntry, TimeEntry toTimeEntry) throws BackendException
  {
    String path = API+"/issue/"+worklogIssueId(fromTimeEntry)+"/worklog/"+fromTimeEntry.id.backend;
    if ((toTimeEntry != null) && toTimeEntry.issueId.isSet() && (toTimeEntry.issueId.backend != fromTimeEntry.issueId.backend))
    {
      // worklogs cannot move: delete on the old issue, add to the new one
      request("DELETE",API+"/issue/"+toTimeEntry.issueId.backend+"/worklog/"+fromTimeEntry.id.backend,null);
      storeTimeEntry(fromTimeEntry);
      return;
    }
    JSONObject result = (JSONObject)request("PUT",path,worklogFields(fromTimeEntry));
    if (result != null) fromTimeEntry.updatedOn = parseDate(text(result,"updated"));
  }

  @Override
  public void deleteTimeEntry(TimeEntry timeEntry) throws BackendException
  {
    try
    {
      request("DELETE",API+"/issue/"+worklogIssueId(timeEntry)+"/worklog/"+timeEntry.id.backend,null);
    }
    catch (BackendException exception)
    {
      if (!isStatus(exception,404)) throw exception;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // helpers

  /** handler of issue JSON objects of a search
   */
  private abstract static class IssueObjectHandler
  {
    abstract void handle(JSONObject issue) throws BackendException;
  }

  /** search issues with JQL, page by page
   * @param jql JQL query
   * @param fields fields to get
   * @param backendProgress progress or null
   * @param handler handler of each issue
   */
  private void search(String jql, String fields, BackendProgress backendProgress, IssueObjectHandler handler) throws BackendException
  {
    int startAt = 0;
    while (true)
    {
      JSONObject page   = (JSONObject)request("GET",
                                              API+"/search?jql="+encode(jql)+"&fields="+encode(fields)+"&startAt="+startAt+"&maxResults="+PAGE_SIZE,
                                              null
                                             );
      JSONArray  issues = page.getJSONArray("issues");
      int        total  = page.optInt("total",0);
      for (int i = 0; i < issues.length(); i++)
      {
        JSONObject issue = issues.getJSONObject(i);
        JSONObject project = issue.getJSONObject("fields").optJSONObject("project");
        if (project != null)
        {
          synchronized(this) { issueProjects.put(toInt(issue.getString("id")),project.getString("id")); }
        }
        handler.handle(issue);
        progress(backendProgress,startAt+i+1,total);
      }
      startAt += issues.length();
      if ((issues.length() == 0) || (startAt >= total)) break;
    }
  }

  /** JQL of issues updated since a time
   * @param sinceTimestamp time [s] or 0 for all
   * @return JQL
   */
  private static String updatedSince(long sinceTimestamp)
  {
    return "updated >= \""+JQL_FORMATTER.format(Instant.ofEpochSecond(Math.max(sinceTimestamp,0)))+"\" ORDER BY updated ASC";
  }

  /** get projects (with description)
   * @return project JSON objects
   */
  private List<JSONObject> getProjectObjects() throws BackendException
  {
    JSONArray        array    = (JSONArray)request("GET",API+"/project?expand=description",null);
    List<JSONObject> projects = new ArrayList<JSONObject>();
    for (int i = 0; i < array.length(); i++)
    {
      projects.add(array.getJSONObject(i));
    }

    return projects;
  }

  /** get roles of a project with their actors
   * @param project project JSON object
   * @return role JSON objects
   */
  private List<JSONObject> getProjectRoles(JSONObject project) throws BackendException
  {
    List<JSONObject> roles = new ArrayList<JSONObject>();
    JSONObject       links = (JSONObject)request("GET",API+"/project/"+project.getString("id")+"/role",null);
    for (String name : links.keySet())
    {
      String link = links.getString(name);
      roles.add((JSONObject)request("GET",API+"/project/"+project.getString("id")+"/role/"+link.substring(link.lastIndexOf('/')+1),null));
    }

    return roles;
  }

  /** get id of the epic name custom field
   * @return field id or null
   */
  private String getEpicNameFieldId() throws BackendException
  {
    if (epicNameFieldId == null)
    {
      JSONArray fields = (JSONArray)request("GET",API+"/field",null);
      for (int i = 0; i < fields.length(); i++)
      {
        JSONObject field  = fields.getJSONObject(i);
        JSONObject schema = field.optJSONObject("schema");
        if (   EPIC_NAME.equals(field.optString("name"))
            || ((schema != null) && schema.optString("custom").endsWith(":gh-epic-label"))
           )
        {
          epicNameFieldId = field.getString("id");
          break;
        }
      }
    }

    return epicNameFieldId;
  }

  /** convert JIRA user to user
   * @param object user JSON object
   * @return user
   */
  private User toUser(JSONObject object)
  {
    String[] names = splitName(object.optString("displayName",""));

    return new User(Types.JIRA,new Id(userId(object)),names[0],names[1],object.getString("name"),new Id(),object.optString("emailAddress",""),null,null);
  }

  /** convert role actor to member; the member's id is the user's id
   * @param projectId project id
   * @param name user login name
   * @param displayName user display name
   * @param roleId role id
   * @return member
   */
  private Member toMember(Id projectId, String name, String displayName, Id roleId)
  {
    String[] names  = splitName(displayName);
    int      userId = userId(name);

    return new Member(Types.JIRA,new Id(userId),projectId,new Id(userId),names[0],names[1],name,roleId);
  }

  /** convert JIRA issue to issue
   * @param object issue JSON object
   * @return issue
   */
  private Issue toIssue(JSONObject object) throws BackendException
  {
    JSONObject fields      = object.getJSONObject("fields");
    String     epicField   = getEpicNameFieldId();
    JSONObject parent      = fields.optJSONObject("parent");
    JSONObject priority    = fields.optJSONObject("priority");
    JSONObject assignee    = fields.optJSONObject("assignee");
    JSONObject reporter    = fields.optJSONObject("reporter");
    JSONArray  versions    = fields.optJSONArray("fixVersions");
    JSONObject progressObj = fields.optJSONObject("progress");

    return new Issue(Types.JIRA,
                     new Id(toInt(object.getString("id"))),
                     (parent != null) ? new Id(toInt(parent.getString("id"))) : new Id(),
                     object.getString("key"),
                     new Id(toInt(fields.getJSONObject("project").getString("id"))),
                     new Id(toInt(fields.getJSONObject("issuetype").getString("id"))),
                     (epicField != null) ? text(fields,epicField) : null,
                     new Id(toInt(fields.getJSONObject("status").getString("id"))),
                     new Id(),
                     (priority != null) ? new Id(toInt(priority.getString("id"))) : new Id(),
                     (reporter != null) ? new Id(userId(reporter)) : new Id(),
                     text(fields,"summary"),
                     text(fields,"description"),
                     null,
                     parseDate(text(fields,"duedate")),
                     (assignee != null) ? new Id(userId(assignee)) : new Id(),
                     (progressObj != null) ? progressObj.optInt("percent",0) : 0,
                     ((versions != null) && (versions.length() > 0)) ? new Id(toInt(versions.getJSONObject(0).getString("id"))) : new Id(),
                     fields.optLong("timeoriginalestimate",0)/60,
                     parseDate(text(fields,"created")),
                     parseDate(text(fields,"updated")),
                     parseDate(text(fields,"resolutiondate"))
                    );
  }

  /** get fields of an issue for a create/edit request
   * @param issue issue
   * @param create true to create
   * @return fields JSON object
   */
  private JSONObject issueFields(Issue issue, boolean create) throws BackendException
  {
    JSONObject fields = new JSONObject();
    if (issue.trackerId.isSet()) fields.put("issuetype",new JSONObject().put("id",Integer.toString(issue.trackerId.backend)));
    fields.put("summary",issue.summary);
    fields.put("description",issue.description);
    if (issue.priorityId.isSet()) fields.put("priority",new JSONObject().put("id",Integer.toString(issue.priorityId.backend)));
    String assignee = issue.assignedToMemberId.isSet() ? getUserName(issue.assignedToMemberId.backend) : null;
    if      (assignee != null) fields.put("assignee",new JSONObject().put("name",assignee));
    else if (!create)          fields.put("assignee",JSONObject.NULL);
    if      (issue.dueDate != null) fields.put("duedate",formatDay(issue.dueDate));
    else if (!create)               fields.put("duedate",JSONObject.NULL);
    if (issue.targetVersionId.isSet())
    {
      fields.put("fixVersions",new JSONArray().put(new JSONObject().put("id",Integer.toString(issue.targetVersionId.backend))));
    }
    else if (!create)
    {
      fields.put("fixVersions",new JSONArray());
    }
    if (issue.estimatedDuration > 0)
    {
      fields.put("timetracking",new JSONObject().put("originalEstimate",issue.estimatedDuration+"m"));
    }
    if (issue.parentId.isSet()) fields.put("parent",new JSONObject().put("id",Integer.toString(issue.parentId.backend)));
    String epicField = getEpicNameFieldId();
    if ((epicField != null) && (issue.epicName != null) && !issue.epicName.isEmpty())
    {
      fields.put(epicField,issue.epicName);
    }

    return fields;
  }

  /** change the status of an issue through its workflow transition: the transition set in the
   *  issue, or else the one leading to the issue's status if it differs from the server's
   * @param issue issue with the wanted transition or status
   * @param serverIssue issue as the server has it or null
   */
  private void changeStatus(Issue issue, Issue serverIssue) throws BackendException
  {
    String transitionId = null;
    if ((issue.statusTransitionId != null) && issue.statusTransitionId.isSet())
    {
      transitionId = Integer.toString(issue.statusTransitionId.backend);
    }
    else if (issue.statusId.isSet())
    {
      int serverStatusId = (serverIssue != null) ? serverIssue.statusId.backend : -1;
      if ((serverIssue == null) || (serverIssue.backendType != Types.JIRA) || (serverIssue.id.backend != issue.id.backend))
      {
        JSONObject object = (JSONObject)request("GET",API+"/issue/"+issue.id.backend+"?fields=status",null);
        serverStatusId = toInt(object.getJSONObject("fields").getJSONObject("status").getString("id"));
      }
      if (serverStatusId != issue.statusId.backend)
      {
        JSONArray transitions = ((JSONObject)request("GET",API+"/issue/"+issue.id.backend+"/transitions",null)).getJSONArray("transitions");
        for (int i = 0; (i < transitions.length()) && (transitionId == null); i++)
        {
          if (toInt(transitions.getJSONObject(i).getJSONObject("to").getString("id")) == issue.statusId.backend)
          {
            transitionId = transitions.getJSONObject(i).getString("id");
          }
        }
      }
    }
    if (transitionId != null)
    {
      request("POST",API+"/issue/"+issue.id.backend+"/transitions",new JSONObject().put("transition",new JSONObject().put("id",transitionId)));

      // the status is now the transition's target
      JSONObject object = (JSONObject)request("GET",API+"/issue/"+issue.id.backend+"?fields=status,updated",null);
      issue.statusId           = new Id(toInt(object.getJSONObject("fields").getJSONObject("status").getString("id")));
      issue.updatedOn          = parseDate(text(object.getJSONObject("fields"),"updated"));
      issue.statusTransitionId = new Id();
    }
  }

  /** convert JIRA worklog to time entry
   * @param object worklog JSON object
   * @param projectId project id of its issue
   * @return time entry
   */
  private TimeEntry toTimeEntry(JSONObject object, String projectId)
  {
    JSONObject author  = object.optJSONObject("author");
    Date       started = parseDate(text(object,"started"));

    return new TimeEntry(Types.JIRA,
                         new Id(toInt(object.getString("id"))),
                         new Id(toInt(projectId)),
                         new Id(toInt(object.getString("issueId"))),
                         (author != null) ? new Id(userId(author)) : new Id(),
                         new Id(),
                         object.optLong("timeSpentSeconds",0)/60,
                         text(object,"comment"),
                         new SpentOn((started != null) ? started : new Date()),
                         parseDate(text(object,"created")),
                         parseDate(text(object,"updated"))
                        );
  }

  /** get worklog fields of a time entry; started at 9:00 of its day
   * @param timeEntry time entry
   * @return worklog JSON object
   */
  private static JSONObject worklogFields(TimeEntry timeEntry)
  {
    Date   day     = (timeEntry.spentOn != null) ? timeEntry.spentOn.getDate() : new Date();
    String started = DATETIME_FORMATTER.format(day.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().atTime(9,0).atZone(ZoneId.systemDefault()));

    return new JSONObject().put("comment",timeEntry.comments)
                           .put("started",started)
                           .put("timeSpentSeconds",Math.max(timeEntry.duration,1)*60);
  }

  /** get issue id of a worklog
   * @param timeEntry time entry
   * @return issue id
   */
  private static int worklogIssueId(TimeEntry timeEntry) throws BackendException
  {
    if ((timeEntry.issueId == null) || !timeEntry.issueId.isSet())
    {
      throw new BackendException("JIRA worklogs belong to an issue: no issue given for "+timeEntry);
    }

    return timeEntry.issueId.backend;
  }

  /** get project id of an issue
   * @param issueId issue id
   * @return project id
   */
  private String getIssueProjectId(int issueId) throws BackendException
  {
    synchronized(this)
    {
      if (issueProjects.containsKey(issueId)) return issueProjects.get(issueId);
    }
    JSONObject object  = (JSONObject)request("GET",API+"/issue/"+issueId+"?fields=project",null);
    String     project = object.getJSONObject("fields").getJSONObject("project").getString("id");
    synchronized(this) { issueProjects.put(issueId,project); }

    return project;
  }

  /** get user id of a JIRA user: derived from the login name
   * @param object user JSON object
   * @return user id
   */
  private int userId(JSONObject object)
  {
    return userId(object.getString("name"));
  }

  /** get user id of a login name (a stable positive number) and remember the name
   * @param name login name
   * @return user id
   */
  private int userId(String name)
  {
    int id = name.hashCode() & 0x7fffffff;
    if (id == Id.NONE) id = 1;
    synchronized(this)
    {
      userNames.put(id,name);
    }

    return id;
  }

  /** get login name of a user id
   * @param userId user id
   * @return login name or null
   */
  private String getUserName(int userId) throws BackendException
  {
    synchronized(this)
    {
      if (userNames.containsKey(userId)) return userNames.get(userId);
    }
    User user = Backend.getUser(TypeSet.JIRA,new Id(userId));

    return (user != null) ? user.name : null;
  }

  /** split a display name into first and last name
   * @param displayName display name
   * @return first name, last name
   */
  private static String[] splitName(String displayName)
  {
    String name  = displayName.trim();
    int    index = name.lastIndexOf(' ');

    return (index > 0) ? new String[]{name.substring(0,index),name.substring(index+1)} : new String[]{"",name};
  }

  private static int toInt(String text)
  {
    return Integer.parseInt(text.trim());
  }

  private static String encode(String text)
  {
    return URLEncoder.encode(text,StandardCharsets.UTF_8);
  }
}

/* end of file */
