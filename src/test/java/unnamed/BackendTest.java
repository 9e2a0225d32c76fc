/*
 * Exercises Backend's lookups over the local database after synchronizing data that start()
 * creates on the Redmine server through RedmineTest's REST helpers, with the JIRA server that
 * JiraTest starts also connected. start() posts a project with a sub-project, three issues and
 * three time entries, runs Timemine.synchronize, then keeps the resulting local Project and Issue
 * objects in static fields for all tests. The tests depend on their @Order sequence: projects()
 * and pendingModifications() leave local modifications behind, and reinitAndLastUpdates() wipes
 * and refills the local database last. Durations are in minutes, so the 1 h, 0.5 h and 0.25 h
 * entries show up as 60, 30 and 15.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** the local database through Backend, on data of the local Redmine and the JIRA stand-in
 *  brought in by the program's synchronization
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BackendTest
{
  private static final Backend.TypeSet REDMINE = Backend.TypeSet.REDMINE;
  private static final Id              ANY     = new Id(Id.ANY);
  /**
   * Appended to every name created here; summaries() and the assertions match on it to ignore
   * other rows in the shared local database.
   */
  private static final String          SUFFIX  = RedmineTest.SUFFIX;

  /**
   * Set once by start() from the synchronized local database and reused, ids included, by every
   * later test.
   */
  private static Project project, subProject;
  private static Issue   issue, childIssue, closedIssue;

  @BeforeAll
  static void start() throws Exception
  {
    // JIRA is started and signed in as well, so each synchronize here also pulls JIRA data;
    // projects() compares against its DEMO project.
    JiraTest.start();
    RedmineTest.start();
    JiraTest.signIn("admin123");

    // a removed project before them, so that the local ids of the projects differ from the server's
    int removed = RedmineTest.post("/projects.json","project",new JSONObject().put("name","bt gone "+SUFFIX).put("identifier","bt-gone-"+SUFFIX));
    // project with sub-project; issue with child issue, closed issue in the sub-project;
    // time entries of today and yesterday
    int projectId    = RedmineTest.post("/projects.json","project",new JSONObject().put("name","bt "+SUFFIX).put("identifier","bt-"+SUFFIX));
    // parent_id makes this a sub-project of projectId; the sums of project later include its issue
    // and time entry.
    int subProjectId = RedmineTest.post("/projects.json","project",new JSONObject().put("name","bt sub "+SUFFIX).put("identifier","bt-sub-"+SUFFIX).put("parent_id",projectId));
    // Removed only after the others exist, so synchronize never pulls it; projects() then checks
    // that subProject's local and server ids differ.
    RedmineTest.rest.request("DELETE","/projects/"+removed+".json",null);
    // Estimates of 2 h, 4 h and 1 h; only the closed issue's 1 h, seen as 60 minutes, disappears
    // once subProject is hidden in projects().
    int issueId      = RedmineTest.post("/issues.json","issue",new JSONObject().put("project_id",projectId).put("subject","bt issue "+SUFFIX).put("estimated_hours",2));
    int childId      = RedmineTest.post("/issues.json","issue",new JSONObject().put("project_id",projectId).put("subject","bt child "+SUFFIX).put("parent_issue_id",issueId).put("estimated_hours",4));
    int closedId     = RedmineTest.post("/issues.json","issue",new JSONObject().put("project_id",subProjectId).put("subject","bt closed "+SUFFIX).put("estimated_hours",1));
    // Resolved: not active, though JIRA's active In Progress has the same id
    RedmineTest.rest.request("PUT","/issues/"+closedId+".json",new JSONObject().put("issue",new JSONObject().put("status_id",3)));
    String yesterday = new SpentOn(-1).toString();
    RedmineTest.post("/time_entries.json","time_entry",new JSONObject().put("issue_id",issueId).put("hours",1).put("comments","alpha "+SUFFIX));
    // Only the child's entry is dated yesterday; the other two carry no spent_on, and
    // timeEntries() expects them on today.
    RedmineTest.post("/time_entries.json","time_entry",new JSONObject().put("issue_id",childId).put("hours",0.5).put("comments","beta "+SUFFIX).put("spent_on",yesterday));
    RedmineTest.post("/time_entries.json","time_entry",new JSONObject().put("issue_id",closedId).put("hours",0.25).put("comments","alpha "+SUFFIX));

    // Pulls everything created above into the local database; the Backend getters below read that
    // local copy, while the Origin getters go to the server.
    Timemine.synchronize(false,new BackendProgress(13));
    project     = Backend.getProject(REDMINE,"bt "+SUFFIX);
    subProject  = Backend.getProject(REDMINE,"bt sub "+SUFFIX);
    issue       = Backend.getIssue(REDMINE,issueId);
    childIssue  = Backend.getIssue(REDMINE,childId);
    closedIssue = Backend.getIssue(REDMINE,closedId);
  }

  @AfterAll
  static void stop()
  {
    // Stops the JIRA server process and disposes the display that JiraTest opened.
    JiraTest.stop();
  }

  @Test @Order(1)
  void referenceLookUps() throws Exception
  {
    BackendDriver driver   = Backend.backendDrivers.get(Backend.Types.REDMINE);
    // Resolves the role by the server id from RedmineTest, then checks that name to ids, project
    // to names and id to name all agree.
    String        roleName = driver.getRole(REDMINE,new Id(RedmineTest.roleId)).name;
    IdList        roleIds  = new IdList();
    Backend.getRoleIds(roleIds,REDMINE,ANY,Set.of(roleName));
    assertEquals(List.of(RedmineTest.roleId),roleIds.stream().map(id -> id.backend).collect(Collectors.toList()));
    assertTrue(Backend.getRoleNames(REDMINE,project.id).contains(roleName));
    assertEquals(roleName,driver.getRoleName(Backend.Types.REDMINE,new Id(RedmineTest.roleId),"none"));

    // The default status follows Settings.Redmine.newIssueStatusName; with an empty setting it is
    // New, and the setting is left empty for the later tests.
    Settings.Redmine.newIssueStatusName = "In Progress";
    assertEquals("In Progress",Backend.getStatusName(REDMINE,Backend.getDefaultStatusId(REDMINE)));
    Settings.Redmine.newIssueStatusName = "";
    assertEquals("New",Backend.getStatusName(REDMINE,Backend.getDefaultStatusId(REDMINE)));
    // JIRA has no default activity, so the returned id is not set.
    assertFalse(Backend.getDefaultActivityId(Backend.TypeSet.JIRA).isSet());

    // statuses of one project are those of that project only; a status transition update keeps one row per status
    assertTrue(Backend.getStatusList(REDMINE,new Id(1)).stream().allMatch(s -> s.projectId.backend == 1));
    // The count over all projects must be the same after updateLocalDatabaseStatusTransition, so
    // the update replaces rows rather than adding more.
    int statusCount = Backend.getStatusList(REDMINE).size();
    Backend.updateLocalDatabaseStatusTransition(new BackendProgress(1));
    assertEquals(statusCount,Backend.getStatusList(REDMINE).size());
  }

  @Test @Order(2)
  void projects() throws Exception
  {
    assertEquals("bt "+SUFFIX,Backend.getProject(REDMINE,project.id).name);
    assertEquals(subProject.id.backend,Backend.getProject("bt-sub-"+SUFFIX).id.backend);
    // Ids differ because the removed project was created before it on the server.
    assertNotEquals(subProject.id.local,subProject.id.backend);
    // Sums of project include subProject: 60+30+15 is the 1 h, 0.5 h and 0.25 h entries, the 0.25
    // h being on the closed issue in subProject.
    assertEquals(60+30+15,project.getDurationSum());
    assertEquals(120+60,project.getEstimatedDurationSum());

    ProjectList projects = new ProjectList();
    projects.add(subProject);
    projects.add(project);
    ProjectComparator comparator = new ProjectComparator();
    // NAME puts "bt …" before "bt sub …", while HOURS puts subProject first.
    comparator.setSortMode(ProjectComparator.SortModes.NAME);
    projects.sort(comparator);
    assertEquals(project,projects.get(0));
    comparator.setSortMode(ProjectComparator.SortModes.HOURS);
    projects.sort(comparator);
    assertEquals(subProject,projects.get(0));
    Project jiraProject = Backend.getProject(Backend.TypeSet.JIRA,"DEMO");
    // compareTo across backends must give opposite signs in the two directions so sorting mixed
    // lists stays consistent.
    assertEquals(-Integer.signum(project.compareTo(jiraProject)),Integer.signum(jiraProject.compareTo(project)));

    // hide sub-project locally
    subProject.setModified(Backend.ModifiedStates.DELETED);
    // Marked twice; after doneModified on the one returned record nothing is pending, so the
    // repeat left a single record.
    subProject.setModified(Backend.ModifiedStates.DELETED);
    assertTrue(Backend.hasProjectModifieds());
    ProjectModified projectModified = Backend.getProjectModified();
    assertEquals(Backend.ModifiedStates.DELETED,projectModified.modifiedState);
    assertEquals(subProject.name,projectModified.name);
    // While the delete is pending, the sub-project is gone from lookups, lists and the estimate
    // sum, which drops from 180 to 120.
    assertNull(Backend.getProject(REDMINE,subProject.id));
    assertFalse(Backend.getProjectList().stream().anyMatch(p -> p.name.equals(subProject.name)));
    assertEquals(120,project.getEstimatedDurationSum());
    // Finishing the modification clears the pending record, and the sub-project can be looked up
    // again.
    projectModified.doneModified();
    assertFalse(Backend.hasProjectModifieds());
    assertNotNull(Backend.getProject(REDMINE,subProject.id));
  }

  @Test @Order(3)
  void issues() throws Exception
  {
    // With true the list holds the two issues of project itself but not the closed issue of
    // subProject; summaries keeps the order Backend returns.
    assertEquals(List.of("bt child "+SUFFIX,"bt issue "+SUFFIX),summaries(Backend.getIssueList(REDMINE,project.id,true)));
    assertEquals(issue.summary,Backend.getIssue(REDMINE,issue.id).summary);
    assertEquals(issue.id.backend,Backend.getIssueId(REDMINE,"bt issue "+SUFFIX).backend);
    // A summary with no match yields a none id, not null.
    assertTrue(Backend.getIssueId(REDMINE,"bt none "+SUFFIX).isNone());
    assertEquals(issue.id.backend,childIssue.parentId.backend);
    // Status 3 set in start() is not active, though a JIRA status with the same id is.
    assertFalse(closedIssue.isActive());

    // a fresh copy from the server
    RedmineTest.rest.request("PUT","/issues/"+issue.id.backend+".json",new JSONObject().put("issue",new JSONObject().put("subject","bt server "+SUFFIX)));
    // getIssueOrigin reads the changed summary from the server, while the local copy keeps the old
    // one until the next synchronize.
    assertEquals("bt server "+SUFFIX,Backend.getIssueOrigin(REDMINE,issue.id).summary);
    assertEquals("bt issue "+SUFFIX,Backend.getIssue(REDMINE,issue.id).summary);
  }

  @Test @Order(4)
  void timeEntries() throws Exception
  {
    SpentOn today = new SpentOn(), yesterday = new SpentOn(-1);
    Id      userId = Backend.backendDrivers.get(Backend.Types.REDMINE).getCurrentUser(null).id;
    // The list for project.id has only its own entry of today: the other alpha entry is on the
    // closed issue in subProject.
    assertEquals(List.of("alpha "+SUFFIX),comments(Backend.getTimeEntryList(REDMINE,project.id,ANY,today)));
    // A range from yesterday to today adds the child's beta entry, which comes first in the
    // returned order.
    assertEquals(List.of("beta "+SUFFIX,"alpha "+SUFFIX),comments(Backend.getTimeEntryList(REDMINE,project.id,ANY,yesterday,today)));
    // A null date selects entries of any day.
    assertEquals(List.of("beta "+SUFFIX),comments(Backend.getTimeEntryList(REDMINE,ANY,childIssue.id,(SpentOn)null)));
    // The filter on "a "+SUFFIX matches both alpha and beta, so all 3 entries created by the
    // current user are counted.
    assertEquals(3,comments(Backend.getTimeEntryList(REDMINE,ANY,ANY,userId,null,null)).stream().filter(c -> c.endsWith("a "+SUFFIX)).count());
    assertTrue(comments(Backend.getTimeEntryListToday()).contains("alpha "+SUFFIX));
    // At least today's 60 + 15 minutes; other entries of today may add more.
    assertTrue(Backend.getTimeEntryTodayDurationSum() >= 75);
    // The sum for issue includes its child: 60 from issue plus 30 from the child.
    assertEquals(60+30,Backend.getDurationSum(REDMINE,ANY,issue.id));
    // Unlike the list above, this sum for project and today counts subProject too: 60 + 15.
    assertEquals(60+15,Backend.getDurationSum(REDMINE,project.id,ANY,today));
    assertFalse(Backend.getTimeEntryStartDate().after(yesterday.getDate()));
    // COMMENTS keeps one entry per comment text, ISSUES keeps both alpha entries because they are
    // on different issues.
    assertEquals(1,comments(Backend.getTimeEntryHistory(100,Backend.HistoryFilterTypes.COMMENTS)).stream().filter(c -> c.equals("alpha "+SUFFIX)).count());
    assertEquals(2,comments(Backend.getTimeEntryHistory(100,Backend.HistoryFilterTypes.ISSUES)).stream().filter(c -> c.equals("alpha "+SUFFIX)).count());

    // a fresh copy from the server
    TimeEntry timeEntry = Backend.getTimeEntryList(REDMINE,ANY,childIssue.id,(SpentOn)null).get(0);
    RedmineTest.rest.request("PUT","/time_entries/"+timeEntry.id.backend+".json",new JSONObject().put("time_entry",new JSONObject().put("hours",2)));
    // 2 h set on the server come back from getTimeEntryOrigin as 120 minutes.
    assertEquals(120,Backend.getTimeEntryOrigin(REDMINE,timeEntry.id).duration);
  }

  @Test @Order(5)
  void pendingModifications() throws Exception
  {
    // Previous tests must have left no pending issue or time entry changes.
    assertFalse(Backend.hasIssueModifieds() || Backend.hasModifiedTimeEntries());
    Issue added = new Issue(Backend.Types.REDMINE,project.id);
    added.summary = "bt added "+SUFFIX;
    added.setModified(Backend.ModifiedStates.ADDED);
    TimeEntry timeEntry = new TimeEntry(Backend.Types.REDMINE,new Id(),project.id,issue.id,new Id(),new Id(),30,"bt added",new SpentOn(),new Date(),new Date());
    timeEntry.setModified(Backend.ModifiedStates.ADDED);
    assertTrue(Backend.hasIssueModifieds() && Backend.hasModifiedTimeEntries());
    // Today's sum for issue is alpha's 60 plus the added 30-minute entry; the child's beta is
    // dated yesterday and is excluded.
    assertEquals(60+30,Backend.getDurationSum(REDMINE,ANY,issue.id,new SpentOn()));

    // repeated updates change one pending row; a delete after them hides the issue
    issue.summary = "bt edited "+SUFFIX;
    issue.setModified(Backend.ModifiedStates.UPDATED);
    issue.setDoneRatio(40);
    // The two-argument list includes subProject's closed issue, the added issue and the edited
    // summary of issue.
    assertEquals(List.of("bt added "+SUFFIX,"bt child "+SUFFIX,"bt closed "+SUFFIX,"bt edited "+SUFFIX),summaries(Backend.getIssueList(REDMINE,project.id)));
    assertEquals(40,Backend.getIssue(REDMINE,issue.id).doneRatio);
    issue.setModified(Backend.ModifiedStates.DELETED);
    // While a delete is pending, the issue is hidden from getIssue.
    assertNull(Backend.getIssue(REDMINE,issue.id));
    // reverting the added issue drops its pending row and returns
    Backend.getIssueModified().revertLocalDatabase();
    // After the revert, the pending issue modification returned is the one for issue.
    assertEquals(issue.id.local,Backend.getIssueModified().id.local);

    // a time entry deleted before it was pushed is dropped
    timeEntry.setModified(Backend.ModifiedStates.DELETED);
    assertFalse(Backend.hasModifiedTimeEntries());
    // Deleting the unpushed entry removes its 30 minutes from today's sum, leaving alpha's 60.
    assertEquals(60,Backend.getDurationSum(REDMINE,ANY,issue.id,new SpentOn()));
  }

  @Test @Order(6)
  void reinitAndLastUpdates() throws Exception
  {
    Backend.init(Backend.ConnectionStates.ONLINE,1);
    // Reinitializing empties projects, issues, time entries and pending modifications; the
    // following synchronize refills the data from the servers.
    Backend.reinitLocalDatabase();
    assertTrue(Backend.getProjectList().isEmpty() && Backend.getIssueList().isEmpty() && Backend.getTimeEntryList().isEmpty());
    assertFalse(Backend.hasIssueModifieds());
    Timemine.synchronize(false,new BackendProgress(13));
    assertNotNull(Backend.getProject(REDMINE,"bt "+SUFFIX));

    // each pull sets the last update of its own table: no warning on reading them
    java.io.PrintStream err = System.err;
    java.io.ByteArrayOutputStream warnings = new java.io.ByteArrayOutputStream();
    System.setErr(new java.io.PrintStream(warnings,true));
    try
    {
      Backend.getUserList();
      Backend.getRoleList();
      Backend.getEpicNameList(Backend.TypeSet.JIRA,ANY);
      Backend.getVersionList(REDMINE,ANY);
    }
    finally
    {
      System.setErr(err);
    }
    // Any warning printed by the four getters makes this fail.
    assertEquals("",warnings.toString());
  }

  private static List<String> summaries(IssueList issues)
  {
    // Keeps the order of issues and drops rows not created by this class.
    return issues.stream().map(i -> i.summary).filter(s -> s.endsWith(SUFFIX)).collect(Collectors.toList());
  }

  private static List<String> comments(TimeEntryList timeEntries)
  {
    return timeEntries.stream().map(t -> t.comments).collect(Collectors.toList());
  }
}

/* end of file */
