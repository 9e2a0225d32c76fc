/*
 * Exercises the Redmine driver against a live Redmine server reached over REST. The @BeforeAll
 * step builds a project tree, version, issues and time entries through a raw REST client, then
 * signs the Timemine backend in with the API key. Each test then runs Timemine.synchronize and
 * compares the local Backend view with the server's JSON, or changes local records and reads the
 * pushed result back. The ids created in start() are shared static state that every test relies
 * on. The server's data is never removed, so each run keeps its records apart by a unique name
 * suffix.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Display;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Redmine driver against a real Redmine (scripts/redmine): sign-in, synchronization, local
 *  changes pushed to the server
 */
class RedmineTest
{
  private static final Backend.TypeSet REDMINE  = Backend.TypeSet.REDMINE;
  private static final String          URL      = "http://127.0.0.1:"+env("REDMINE_PORT","3300");
  private static final String          KEY      = env("REDMINE_API_KEY","0123456789abcdef0123456789abcdef01234567");
  private static final String          PASSWORD = env("REDMINE_PASSWORD","admin12345");
  /**
   * Base-36 form of the start time, appended to names and identifiers so a repeated run against
   * the same server does not clash with the projects and issues of an earlier run.
   */
  static final String                  SUFFIX   = Long.toString(System.currentTimeMillis(),36);

  /**
   * Used beside the Timemine driver to create server data and to read the server's state directly,
   * independent of local synchronization.
   */
  static BackendDriverRedmine         rest;      // REST client to make and check the server's data
  private static Display              display;
  /**
   * Filled by start() from the ids the server returns; the tests compare them with the backend ids
   * seen after synchronization.
   */
  static int                          projectId, subProjectId, issueId, subIssueId, roleId;

  @BeforeAll
  static void start() throws Exception
  {
    // Points the local data directory at a fresh temporary directory, so each run starts with no
    // locally stored records.
    Settings.TIMEMINE_DIRECTORY = Files.createTempDirectory("timemine-redmine").toString();
    Backend.init(Backend.ConnectionStates.ONLINE,0);
    display = Display.getDefault();

    // server data: project with sub-project, admin as member, version, issues, time entries
    rest = new BackendDriverRedmine(URL,10,true,"","",Settings.CertificateTypes.DEFAULT,KEY,"","","",null);
    // Takes the first role the server lists; it is used for both memberships and is looked for
    // again in synchronize().
    roleId       = ((JSONObject)rest.request("GET","/roles.json",null)).getJSONArray("roles").getJSONObject(0).getInt("id");
    projectId    = post("/projects.json","project",new JSONObject().put("name","tm "+SUFFIX).put("identifier","tm-"+SUFFIX));
    subProjectId = post("/projects.json","project",new JSONObject().put("name","tm sub "+SUFFIX).put("identifier","tm-sub-"+SUFFIX).put("parent_id",projectId));
    for (int id : new int[]{projectId,subProjectId})
    {
      post("/projects/"+id+"/memberships.json","membership",new JSONObject().put("user_id",1).put("role_ids",new JSONArray().put(roleId)));
    }
    int versionId = post("/projects/"+projectId+"/versions.json","version",new JSONObject().put("name","v "+SUFFIX));
    issueId    = post("/issues.json","issue",new JSONObject().put("project_id",projectId).put("subject","issue "+SUFFIX).put("assigned_to_id",1).put("fixed_version_id",versionId).put("estimated_hours",2));
    subIssueId = post("/issues.json","issue",new JSONObject().put("project_id",subProjectId).put("subject","sub issue "+SUFFIX));
    post("/time_entries.json","time_entry",new JSONObject().put("issue_id",issueId).put("hours",1.5).put("comments","te "+SUFFIX));
    post("/time_entries.json","time_entry",new JSONObject().put("issue_id",subIssueId).put("hours",0.5).put("comments","sub te "+SUFFIX));

    // An empty login name makes signIn pass KEY as the API key rather than as a password.
    signIn("",KEY);
  }

  @AfterAll
  static void stop()
  {
    if (display != null) display.dispose();
  }

  @Test
  void signIn() throws Exception
  {
    // Both bad credential pairs must raise BackendException before the correct password succeeds.
    assertThrows(BackendException.class,() -> signIn("","0000000000000000000000000000000000000000"));
    assertThrows(BackendException.class,() -> signIn("admin","wrong"));
    signIn("admin",PASSWORD);
  }

  @Test
  void synchronize() throws Exception
  {
    Timemine.synchronize(false,new BackendProgress(13));

    Project project = Backend.getProject(REDMINE,"tm "+SUFFIX);
    // After a full synchronization the local project carries the server's id and identifier, and
    // the sub-project's parentId points back to it.
    assertEquals(projectId,project.id.backend);
    assertEquals("tm-"+SUFFIX,project.identifier);
    assertEquals(projectId,Backend.getProject(REDMINE,"tm sub "+SUFFIX).parentId.backend);
    assertTrue(names(Backend.getProjectList(),p -> p.name).containsAll(List.of("tm "+SUFFIX,"tm sub "+SUFFIX)));

    IssueList issues = Backend.getIssueList(REDMINE,project.id);
    // The parent project's issue list also holds the sub-project's issue, in the order shown.
    assertEquals(List.of("issue "+SUFFIX,"sub issue "+SUFFIX),names(issues,i -> i.summary));
    Issue issue = issues.get(0);
    assertEquals(issueId,issue.id.backend);
    // The issue was created with estimated_hours 2; the local value is 120, so hours are kept as
    // minutes (2 × 60).
    assertEquals(120,issue.estimatedDuration);
    assertEquals("v "+SUFFIX,Backend.getVersion(REDMINE,issue.targetVersionId).name);
    assertTrue(Backend.isAssignedToCurrentUser(Backend.Types.REDMINE,project.id,issue.assignedToMemberId));
    assertFalse(Backend.getStatusTransitionList(REDMINE,issue.id).isEmpty());

    assertEquals(List.of("v "+SUFFIX),names(Backend.getVersionList(REDMINE,project.id),v -> v.name));
    RoleList roles = Backend.getRoleList(REDMINE,new Id(Id.ANY));
    assertTrue(names(roles,r -> r.id.backend).contains(roleId));
    // Members are asked for across every role id; only the one membership added in start() is
    // expected.
    assertEquals(List.of("admin"),names(Backend.getMemberList(REDMINE,project.id,names(roles,r -> r.id)),m -> m.name));
    assertTrue(names(Backend.getUserList(),u -> u.name).contains("admin"));
    assertTrue(names(Backend.getTrackerList(REDMINE),t -> t.name).contains("Bug"));
    assertFalse(issue.getTrackerList().isEmpty());
    assertTrue(names(Backend.getStatusList(REDMINE),s -> s.name).containsAll(List.of("New","Closed")));
    assertEquals("Normal",Backend.getPriority(REDMINE,Backend.getDefaultPriorityId(REDMINE)).name);
    assertTrue(Backend.getDefaultActivityId(REDMINE).isSet());

    // Filtering by the sub-project yields only its own time entry.
    assertEquals(List.of("sub te "+SUFFIX),names(Backend.getTimeEntryList(REDMINE,new Id(subProjectId),new Id(Id.ANY),new Id(Id.ANY),null,null),t -> t.comments));
    // Sums are in minutes and include sub-projects: 1.5 h + 0.5 h = 90 + 30 = 120 for the parent,
    // 30 for the sub-project alone.
    assertEquals(120,Backend.getDurationSum(REDMINE,project.id));
    assertEquals(30,Backend.getDurationSum(REDMINE,new Id(subProjectId)));

    // changed data only: nothing lost
    Timemine.synchronize(true,new BackendProgress(13));
    // The incremental pass must leave both counts as before, with no duplicates and no removals.
    assertEquals(2,Backend.getIssueList(REDMINE,project.id).size());
    assertEquals(120,Backend.getDurationSum(REDMINE,project.id));
  }

  @Test
  void localChanges() throws Exception
  {
    Timemine.synchronize(false,new BackendProgress(13));
    Project project = Backend.getProject(REDMINE,"tm "+SUFFIX);
    // The current user's id is taken from the signed-in driver and set as the owner of the new
    // local time entry.
    Id      userId  = Backend.backendDrivers.get(Backend.Types.REDMINE).getCurrentUser(null).id;

    // add
    Issue issue = new Issue(Backend.Types.REDMINE,project.id);
    issue.summary = "local "+SUFFIX;
    issue.setModified(Backend.ModifiedStates.ADDED);
    // Duration is in minutes: 45 minutes must arrive on the server as 0.75 hours.
    TimeEntry timeEntry = new TimeEntry(Backend.Types.REDMINE,new Id(),project.id,new Id(issueId),userId,Backend.getDefaultActivityId(REDMINE),45,"local te "+SUFFIX,new SpentOn(),new Date(),new Date());
    timeEntry.setModified(Backend.ModifiedStates.ADDED);
    // The added issue is visible locally before anything is pushed.
    assertTrue(names(Backend.getIssueList(REDMINE,project.id),i -> i.summary).contains("local "+SUFFIX));
    Timemine.synchronize(false,new BackendProgress(13));

    // Both records are read again from the local store after the push; their id.backend values are
    // then used in the REST checks below.
    issue     = Backend.getIssue(REDMINE,"local "+SUFFIX);
    timeEntry = localTimeEntry("local te "+SUFFIX);
    // After the push exactly one local issue has this summary, so the pushed record did not leave
    // a second copy behind.
    assertEquals(1,names(Backend.getIssueList(REDMINE,project.id),i -> i.summary).stream().filter(s -> s.equals("local "+SUFFIX)).count());
    assertEquals("local "+SUFFIX,get("/issues/"+issue.id.backend+".json","issue").getString("subject"));
    assertEquals(0.75,get("/time_entries/"+timeEntry.id.backend+".json","time_entry").getDouble("hours"),0.001);

    // update
    issue.summary   = "local2 "+SUFFIX;
    issue.doneRatio = 50;
    issue.setModified(Backend.ModifiedStates.UPDATED);
    timeEntry.duration = 60;
    timeEntry.comments = "local2 te "+SUFFIX;
    timeEntry.setModified(Backend.ModifiedStates.UPDATED);
    Timemine.synchronize(false,new BackendProgress(13));
    JSONObject serverIssue = get("/issues/"+issue.id.backend+".json","issue");
    assertEquals("local2 "+SUFFIX,serverIssue.getString("subject"));
    assertEquals(50,serverIssue.getInt("done_ratio"));
    JSONObject serverTimeEntry = get("/time_entries/"+timeEntry.id.backend+".json","time_entry");
    // The updated duration of 60 minutes reads back as 1.0 hours, and the local entry still holds
    // 60.
    assertEquals(1.0,serverTimeEntry.getDouble("hours"),0.001);
    assertEquals("local2 te "+SUFFIX,serverTimeEntry.getString("comments"));
    assertEquals(60,localTimeEntry("local2 te "+SUFFIX).duration);

    // delete
    issue     = Backend.getIssue(REDMINE,"local2 "+SUFFIX);
    timeEntry = localTimeEntry("local2 te "+SUFFIX);
    issue.setModified(Backend.ModifiedStates.DELETED);
    timeEntry.setModified(Backend.ModifiedStates.DELETED);
    Timemine.synchronize(false,new BackendProgress(13));
    // The ids are copied into final locals because issue and timeEntry are reassigned and so
    // cannot be captured by the lambdas.
    final int deletedIssueId = issue.id.backend, deletedTimeEntryId = timeEntry.id.backend;
    assertThrows(BackendException.class,() -> get("/issues/"+deletedIssueId+".json","issue"));
    assertThrows(BackendException.class,() -> get("/time_entries/"+deletedTimeEntryId+".json","time_entry"));
    // The deletion also removes the local issue, not only the server's.
    assertNull(Backend.getIssue(REDMINE,"local2 "+SUFFIX));
  }

  @Test
  void serverChangesAreKept() throws Exception
  {
    // a pushed status transition is not sent again with a later update
    Timemine.synchronize(false,new BackendProgress(13));
    // Sets a status transition on the sub-issue; the next synchronization pushes it.
    Backend.getIssue(REDMINE,subIssueId).setStatusTransitionId(new Id(2));
    Timemine.synchronize(false,new BackendProgress(13));
    // The server changes the status to 4 behind Timemine's back; the later done-ratio push must
    // not overwrite it with the earlier transition.
    rest.request("PUT","/issues/"+subIssueId+".json",new JSONObject().put("issue",new JSONObject().put("status_id",4)));
    Timemine.synchronize(true,new BackendProgress(13));
    Backend.getIssue(REDMINE,subIssueId).setDoneRatio(10);
    Timemine.synchronize(true,new BackendProgress(13));
    JSONObject serverIssue = get("/issues/"+subIssueId+".json","issue");
    assertEquals(10,serverIssue.getInt("done_ratio"));
    assertEquals(4,serverIssue.getJSONObject("status").getInt("id"));

    // a time entry created before the timestamp and updated since is pulled
    long since = System.currentTimeMillis()/1000+1;
    Thread.sleep(1100);
    // Picks the time entry created in start(), which predates since; only its update is recent.
    int timeEntryId = ((JSONObject)rest.request("GET","/time_entries.json?issue_id="+issueId,null)).getJSONArray("time_entries").getJSONObject(0).getInt("id");
    rest.request("PUT","/time_entries/"+timeEntryId+".json",new JSONObject().put("time_entry",new JSONObject().put("comments","te2 "+SUFFIX)));
    final List<TimeEntry> pulled = new java.util.ArrayList<TimeEntry>();
    // Pulls time entries changed since the timestamp and collects them through an anonymous
    // handler.
    rest.getTimeEntries(null,since,new EntityHandler<TimeEntry>() { void handle(TimeEntry timeEntry) { pulled.add(timeEntry); } });
    assertEquals(List.of("te2 "+SUFFIX),names(pulled,t -> t.comments));
  }

  private static void signIn(String loginName, String secret) throws BackendException
  {
    // An empty login name selects API-key sign-in: the secret goes into the key slot and the
    // password slot is left empty; otherwise the reverse.
    boolean key = loginName.isEmpty();
    Backend.initDriver(display,Backend.Types.REDMINE,URL,10,true,loginName,key ? "" : secret,Settings.CertificateTypes.DEFAULT,key ? secret : "","","","");
  }

  static int post(String path, String name, JSONObject object) throws BackendException
  {
    // Redmine expects the object wrapped under its type name, e.g. {"issue":{...}}, and answers in
    // the same form.
    JSONObject result = (JSONObject)rest.request("POST",path,new JSONObject().put(name,object));
    // Returns the new record's id, or 0 when the request yields no body.
    return (result != null) ? result.getJSONObject(name).getInt("id") : 0;
  }

  private static JSONObject get(String path, String name) throws BackendException
  {
    // Unwraps the named member; the delete checks rely on this call raising BackendException for a
    // removed record.
    return ((JSONObject)rest.request("GET",path,null)).getJSONObject(name);
  }

  private static TimeEntry localTimeEntry(String comments) throws BackendException
  {
    // Scans every local time entry, with ANY for project, issue and user, and returns the first
    // whose comments match exactly.
    for (TimeEntry timeEntry : Backend.getTimeEntryList(REDMINE,new Id(Id.ANY),new Id(Id.ANY),new Id(Id.ANY),null,null))
    {
      if (timeEntry.comments.equals(comments)) return timeEntry;
    }
    // fail never returns normally; its generic return type lets this line compile as a return.
    return fail("no local time entry '"+comments+"'");
  }

  private static <T,R> List<R> names(List<T> list, Function<T,R> name)
  {
    // Maps each element in list order, so results can be compared with List.of directly.
    return list.stream().map(name).collect(Collectors.toList());
  }

  private static String env(String name, String defaultValue)
  {
    String value = System.getenv(name);
    // An unset or empty variable falls back to the default.
    return ((value != null) && !value.isEmpty()) ? value : defaultValue;
  }
}

/* end of file */
