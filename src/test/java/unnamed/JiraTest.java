/*
 * Runs the JIRA driver against a local Python server (stubs/jira_stub.py) loaded with
 * stubs/jira-data.json: sign-in, pulled data, and the push of local adds, updates and deletes.
 * start() launches the server, reads its address from its first output line, points Settings at a
 * new temporary directory and opens the backend; BackendTest also calls start, signIn and stop.
 * Tests run in @Order sequence against one server whose data each test changes, so later tests see
 * the keys and worklogs earlier ones left. syncAll pushes and pulls, and get() reads the server
 * directly to check what actually arrived there.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** JIRA driver against the JIRA stand-in (stubs/jira_stub.py): sign-in, synchronization, local
 *  changes pushed to the server
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JiraTest
{
  private static final Backend.TypeSet JIRA = Backend.TypeSet.JIRA;
  private static Process stub;
  private static String  url;
  /**
   * Needed by initDriver in signIn and disposed in stop.
   */
  private static Display display;

  @BeforeAll
  static void start() throws Exception
  {
    // Port 0 leaves the choice of a free port to the server; its stderr goes to the test's
    // console.
    stub = new ProcessBuilder("python3","stubs/jira_stub.py","--port","0","--data","stubs/jira-data.json")
             .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    // Blocks until the server prints its first line, which carries the address.
    String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
    url = "http://"+line.substring(line.indexOf("127.0.0.1"));
    // Set to a new temporary directory before Backend.init runs.
    Settings.TIMEMINE_DIRECTORY = Files.createTempDirectory("timemine-jira").toString();
    Backend.init(Backend.ConnectionStates.ONLINE,0);
    display = Display.getDefault();
  }

  @AfterAll
  static void stop()
  {
    // Either may be null if start() failed partway.
    if (stub != null) stub.destroy();
    if (display != null) display.dispose();
  }

  @Test @Order(1)
  void signIn() throws Exception
  {
    // A wrong password must throw BackendException; the correct one then installs the JIRA driver.
    assertThrows(BackendException.class,() -> signIn("wrong"));
    signIn("admin123");
    assertTrue(Backend.backendDrivers.get(Backend.Types.JIRA) instanceof BackendDriverJIRA);
  }

  @Test @Order(2)
  void synchronize() throws Exception
  {
    syncAll();

    Project demo = Backend.getProject(JIRA,"Demo project");
    assertEquals("DEMO",demo.shortName);
    assertEquals(2,Backend.getProjectList().size());
    // names() sorts, so these checks do not depend on the order the server or the local database
    // returns.
    assertEquals(List.of("admin","fred","lisa"),names(Backend.getUserList(),u -> u.name));
    assertEquals(List.of("1.0","2.0"),names(Backend.getVersionList(JIRA,demo.id),v -> v.name));
    RoleList roles = Backend.getRoleList(JIRA,demo.id);
    assertEquals(List.of("Administrators","Developers","Users"),names(roles,r -> r.name));
    assertEquals(List.of("Ada Admin","Fred Miller","Lisa Stone"),names(Backend.getMemberList(JIRA,demo.id,ids(roles)),m -> m.firstName+" "+m.lastName));
    assertEquals(List.of("Reporting","Tracking"),Backend.getEpicNameList(JIRA,new Id(-1)));
    // Epic requires an epic name and Story does not.
    assertTrue(Backend.isTrackerRequireEpicName(JIRA,Backend.getTracker(JIRA,"Epic").id));
    assertFalse(Backend.isTrackerRequireEpicName(JIRA,Backend.getTracker(JIRA,"Story").id));
    assertEquals(List.of("Bug","Epic","Story","Task"),names(Backend.getTrackerList(JIRA),t -> t.name));
    assertEquals(4,Backend.getStatusList(JIRA).size());
    assertEquals("Medium",Backend.getPriority(JIRA,Backend.getDefaultPriorityId(JIRA)).name);

    assertEquals(5,Backend.getIssueList().size());
    Issue demo1 = issue("DEMO-1"), demo2 = issue("DEMO-2");
    assertEquals("Show a day as timeline",demo2.summary);
    assertEquals("Open",Backend.getStatusName(JIRA,demo2.statusId));
    assertEquals("fred",Backend.getUser(JIRA,demo2.assignedToMemberId).name);
    // Estimated duration in minutes, so 240 is four hours.
    assertEquals(240,demo2.estimatedDuration);
    assertEquals("Tracking",demo1.epicName);
    // DEMO-1 is assigned to the signed-in user, DEMO-2 to fred.
    assertTrue(Backend.isAssignedToCurrentUser(Backend.Types.JIRA,demo.id,demo1.assignedToMemberId));
    assertFalse(Backend.isAssignedToCurrentUser(Backend.Types.JIRA,demo.id,demo2.assignedToMemberId));
    // Transitions offered for DEMO-2 in its Open status.
    assertEquals(List.of("Done","Start Progress"),names(Backend.getStatusTransitionList(JIRA,demo2.id),t -> t.name));

    TimeEntryList timeEntries = entries(demo2.id);
    assertEquals(1,timeEntries.size());
    // The one worklog of DEMO-2 takes 60 minutes.
    assertEquals(60,timeEntries.get(0).duration);
    assertEquals("fred",Backend.getUser(JIRA,timeEntries.get(0).userId).name);
    assertEquals(3,entries(new Id(-1)).size());
  }

  @Test @Order(3)
  void localChangesArePushed() throws Exception
  {
    Project demo = Backend.getProject(JIRA,"Demo project");
    Issue   demo2 = issue("DEMO-2");

    // add
    Issue issue = new Issue(Backend.Types.JIRA,demo.id);
    issue.trackerId   = Backend.getTracker(JIRA,"Task").id;
    issue.summary     = "Added locally";
    issue.description = "From the test";
    issue.setModified(Backend.ModifiedStates.ADDED);
    TimeEntry timeEntry = new TimeEntry(Backend.Types.JIRA,new Id(),demo.id,demo2.id,new Id(),new Id(),45,"Tried it",new SpentOn(),null,null);
    timeEntry.setModified(Backend.ModifiedStates.ADDED);
    assertNotNull(Backend.getIssue(JIRA,"Added locally"));
    syncAll();
    issue = Backend.getIssue(JIRA,"Added locally");
    // After the push the server assigned the key DEMO-5.
    assertEquals("DEMO-5",issue.shortName);
    JSONObject server = get("/issue/"+issue.id.backend);
    assertEquals("Added locally",server.getJSONObject("fields").getString("summary"));
    assertEquals("Open",server.getJSONObject("fields").getJSONObject("status").getString("name"));
    JSONObject worklog = worklog(demo2,"Tried it");
    // The 45-minute entry arrives as 45 × 60 = 2700 seconds.
    assertEquals(2700,worklog.getInt("timeSpentSeconds"));
    // The worklog's server id finds the local entry synchronize created for it.
    timeEntry = Backend.getTimeEntry(JIRA,new Id(worklog.getInt("id")));
    assertNotNull(timeEntry);

    // update, with a status transition
    StatusTransition start = Backend.getStatusTransitionList(JIRA,issue.id).stream().filter(t -> t.name.equals("Start Progress")).findFirst().get();
    issue.summary  = "Changed locally";
    issue.setStatusTransitionId(start.id);
    timeEntry.duration = 60;
    timeEntry.comments = "Tried it again";
    timeEntry.setModified(Backend.ModifiedStates.UPDATED);
    syncAll();
    server = get("/issue/"+issue.id.backend);
    assertEquals("Changed locally",server.getJSONObject("fields").getString("summary"));
    assertEquals("In Progress",server.getJSONObject("fields").getJSONObject("status").getString("name"));
    assertEquals("In Progress",Backend.getStatusName(JIRA,Backend.getIssue(JIRA,"Changed locally").statusId));
    // 60 minutes arrive as 3600 seconds.
    assertEquals(3600,worklog(demo2,"Tried it again").getInt("timeSpentSeconds"));

    // delete
    issue = Backend.getIssue(JIRA,"Changed locally");
    issue.setModified(Backend.ModifiedStates.DELETED);
    timeEntry = Backend.getTimeEntry(JIRA,timeEntry.id);
    timeEntry.setModified(Backend.ModifiedStates.DELETED);
    syncAll();
    // get() returns null on 404, so the issue is gone from the server.
    assertNull(get("/issue/"+issue.id.backend));
    assertNull(worklog(demo2,"Tried it again"));
    assertNull(Backend.getIssue(JIRA,"Changed locally"));
    // Only the worklog DEMO-2 had from the start remains.
    assertEquals(1,entries(demo2.id).size());
  }

  @Test @Order(4)
  void movedWorklogAndDeletesOfWhatIsGone() throws Exception
  {
    // a worklog moved to another issue
    Issue     demo1     = issue("DEMO-1"), demo2 = issue("DEMO-2"), demo4 = issue("DEMO-4");
    TimeEntry timeEntry = entries(demo2.id).get(0);
    // Changing issueId moves the worklog: it must vanish from DEMO-2 and appear on DEMO-1 with its
    // 60 minutes.
    timeEntry.issueId = demo1.id;
    timeEntry.setModified(Backend.ModifiedStates.UPDATED);
    syncAll();
    assertNull(worklog(demo2,"First sketch"));
    assertEquals(3600,worklog(demo1,"First sketch").getInt("timeSpentSeconds"));

    // an issue and a worklog already deleted on the server
    timeEntry = entries(demo1.id).get(0);
    demo4.setModified(Backend.ModifiedStates.DELETED);
    timeEntry.setModified(Backend.ModifiedStates.DELETED);
    // The driver deletes both on the server first, so the sync below pushes deletes of what is
    // already gone and must still clear the pending changes.
    Backend.backendDrivers.get(Backend.Types.JIRA).deleteIssue(demo4);
    Backend.backendDrivers.get(Backend.Types.JIRA).deleteTimeEntry(timeEntry);
    syncAll();
    assertNull(issue("DEMO-4"));
    assertEquals(1,entries(demo1.id).size());
  }

  // ---------------------------------------------------------------------------------------------

  static void signIn(String password) throws BackendException
  {
    // Shared with BackendTest; a rejected login throws BackendException.
    Backend.initDriver(display,Backend.Types.JIRA,url,5,true,"admin",password,Settings.CertificateTypes.DEFAULT,"","","","");
  }

  /** push local changes and pull everything, as the program's synchronization does
   */
  private static void syncAll() throws Exception
  {
    // Both checks below require every pending local change to have been pushed.
    Timemine.synchronize(false,new BackendProgress(1));
    assertNull(Backend.getIssueModified());
    assertNull(Backend.getTimeEntryModified());
  }

  private static Issue issue(String key) throws BackendException
  {
    // Null when no local issue has that key.
    return Backend.getIssueList().stream().filter(i -> key.equals(i.shortName)).findFirst().orElse(null);
  }

  private static TimeEntryList entries(Id issueId) throws BackendException
  {
    // Null dates select entries of any day.
    return Backend.getTimeEntryList(JIRA,new Id(-1),issueId,(SpentOn)null,(SpentOn)null);
  }

  private static JSONObject worklog(Issue issue, String comment) throws Exception
  {
    // Returns the first worklog of the issue whose comment equals comment, or null if none does.
    JSONArray worklogs = get("/issue/"+issue.id.backend+"/worklog").getJSONArray("worklogs");
    for (int i = 0; i < worklogs.length(); i++)
    {
      if (comment.equals(worklogs.getJSONObject(i).getString("comment"))) return worklogs.getJSONObject(i);
    }
    return null;
  }

  /** GET from the stand-in
   * @return JSON object or null if not found
   */
  private static JSONObject get(String path) throws Exception
  {
    // Basic authentication with the same admin credentials signIn uses.
    HttpRequest request = HttpRequest.newBuilder(URI.create(url+"/rest/api/2"+path))
                            .header("Authorization","Basic "+Base64.getEncoder().encodeToString("admin:admin123".getBytes(StandardCharsets.UTF_8)))
                            .build();
    HttpResponse<String> response = HttpClient.newHttpClient().send(request,HttpResponse.BodyHandlers.ofString());
    if (response.statusCode() == 404) return null;
    // Any status other than 404 and 200 fails, with the response body as message.
    assertEquals(200,response.statusCode(),response.body());
    return new JSONObject(response.body());
  }

  private static <T> List<String> names(List<T> list, java.util.function.Function<T,String> name)
  {
    List<String> names = new ArrayList<String>();
    for (T item : list) names.add(name.apply(item));
    // A null comparator sorts the strings in natural order.
    names.sort(null);
    return names;
  }

  private static IdList ids(RoleList roles)
  {
    IdList ids = new IdList();
    for (Role role : roles) ids.add(role.id);
    return ids;
  }
}

/* end of file */
