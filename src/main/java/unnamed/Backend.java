/*
 * Keeps a local SQLite cache of Redmine and JIRA data and answers the program's queries from it,
 * while one driver per backend type talks to the remote tracker. The updateLocalDatabase* methods
 * hold the update lock and stream each driver's entities through EntityHandler callbacks into
 * insertLocalDatabase and updateLocalDatabase. They then prune rows the driver no longer reported
 * with cleanLocalDatabase and stamp lastUpdates. Query methods call checkLastUpdate, then build a
 * Condition and Filter that getLocalDatabase splices into a handler's SELECT and binds through
 * setPreparedStatement. init must run first, since every statement uses the shared static database
 * and synchronizes on it.
 */
package unnamed;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Most members are static and share one database, one driver map, two locks and two listener
 * lists. The instance members are READ_TIMEOUT, TIME_ENTRY_NULL, getUser(TypeSet,String),
 * getUserId, getRole, getRoleName and getTimeEntry(TypeSet,SpentOn), so those need an object. The
 * protected helpers (insertLocalDatabase, updateLocalDatabase, removeLocalDatabase,
 * getLocalDatabase and the condition, filter and values factories) are reachable from subclasses.
 */
public class Backend
{
  // backend types
  enum Types
  {
    /**
     * The ordinals are NONE=0, REDMINE=1 and JIRA=2. setPreparedStatement stores an enum by its
     * ordinal, and the backendType column of every table holds these numbers. TypeSet.ordinal()
     * also emits them, so reordering or inserting constants would make existing rows point at the
     * wrong backend.
     */
    NONE,
    REDMINE,
    JIRA;

    /**
     * Returns the upper-case constant name through a switch, so REDMINE gives "REDMINE" and NONE
     * gives "NONE". Every current constant has a case, so the null left by the default branch is
     * never returned today.
     */
    String getName()
    {
      String name = null;
      switch (this)
      {
        case NONE:
          name = "NONE";
          break;
        case REDMINE:
          name = "REDMINE";
          break;
        case JIRA:
          name = "JIRA";
          break;
        default:
          break;
      }

      return name;
    }

    /**
     * Parses the names getName produces without regard to case, so "jira" and "JIRA" both give
     * JIRA. "NONE", an empty string and any other text fall through to defaultType. name must not
     * be null, because equalsIgnoreCase is called on it.
     */
    static Types toEnum(String name, Types defaultType)
    {
      if (name.equalsIgnoreCase("REDMINE"))
      {
        return REDMINE;
      }
      if (name.equalsIgnoreCase("JIRA"))
      {
        return JIRA;
      }

      return defaultType;
    }

    /**
     * Same parse with NONE as the fallback, so an unknown name yields NONE rather than an
     * exception.
     */
    static Types toEnum(String name)
    {
      return toEnum(name,NONE);
    }

    /**
     * Turns a stored backendType number back into a constant by testing REDMINE and JIRA only. 1
     * gives REDMINE, 2 gives JIRA, and 0, -1 or 5 give defaultType. So toEnum(0,JIRA) returns
     * JIRA, not NONE.
     */
    static Types toEnum(int value, Types defaultType)
    {
      if (REDMINE.ordinal() == value)
      {
        return REDMINE;
      }
      if (JIRA.ordinal() == value)
      {
        return JIRA;
      }

      return defaultType;
    }

    /**
     * Fallback NONE; cleanLocalDatabase uses this to turn each row's backendType column into a
     * constant, so unknown numbers count as NONE there.
     */
    static Types toEnum(int value)
    {
      return toEnum(value,NONE);
    }

    /**
     * Returns the logo of whichever driver is registered for this type at call time, so the image
     * changes once initDriver replaces the placeholder entry. The type must have an entry in
     * backendDrivers, because the lookup result is dereferenced directly.
     */
    public Image getImage()
    {
      return Backend.backendDrivers.get(this).logo;
    }

    /**
     * A display label, separate from getName: mixed case for the two backends and lower-case
     * "none" for NONE.
     */
    @Override
    public String toString()
    {
      switch (this)
      {
        case NONE:
          return "none";
        case REDMINE:
          return "Redmine";
        case JIRA:
          return "JIRA";
        default:
          return "unknown";
      }
    }
  }

  /**
   * A HashSet of backend types whose ordinal() renders its members as the text of an SQL IN list.
   * Almost every query below embeds that text as backendType IN (...) to restrict rows to the
   * chosen backends.
   */
  static class TypeSet extends HashSet<Types>
  {
    /**
     * Shared ready-made sets: NONE is empty and ALL holds both real backends but not Types.NONE.
     * So a row whose backendType is 0 never matches a query run with TypeSet.ALL.
     */
    static final TypeSet NONE    = new TypeSet();
    static final TypeSet REDMINE = new TypeSet(Types.REDMINE);
    static final TypeSet JIRA    = new TypeSet(Types.JIRA);
    static final TypeSet ALL     = new TypeSet(Types.REDMINE,Types.JIRA);

    /**
     * Adds each given type; a repeated type collapses into one member, and calling with no
     * arguments leaves the set empty.
     */
    TypeSet(Types... types)
    {
      for (Types type : types)
      {
        add(type);
      }
    }

    // get comma separated list of type ordinals
    public String ordinal()
    {
      // Appends REDMINE's ordinal, then JIRA's, comma-separated and in that fixed order whatever
      // the hash order. ALL gives "1,2" and JIRA alone gives "2". An empty set, or one holding
      // only Types.NONE, gives "", so the query gets an empty IN list.
      StringBuilder buffer = new StringBuilder();
      if (contains(Types.REDMINE))
      {
        if (buffer.length() > 0) buffer.append(',');
        buffer.append(Types.REDMINE.ordinal());
      }
      if (contains(Types.JIRA))
      {
        if (buffer.length() > 0) buffer.append(',');
        buffer.append(Types.JIRA.ordinal());
      }

      return buffer.toString();
    }
  }

  /**
   * Common base of Condition and Filter: a piece of SQL with ? placeholders plus the values to
   * bind to those placeholders, left to right.
   */
  private abstract static class Form
  {
    /**
     * SQL text spliced into the statement verbatim; only the values in arguments are passed as
     * bound parameters, so anything written here becomes part of the SQL itself.
     */
    String format;
    /**
     * Bound in order by setPreparedStatement, so the array length must equal the number of ? in
     * format. Each element must be a type setPreparedStatement accepts, or the bind throws
     * IllegalArgumentException.
     */
    Object[] arguments;

    Form(String format, Object... arguments)
    {
      this.format    =format;
      this.arguments =arguments;
    }
  }

  /**
   * The body of a WHERE clause without the keyword; the statement builders add " WHERE "
   * themselves and only when a condition is present.
   */
  private static class Condition extends Form
  {
    /**
     * NONE is null, so the code's tests condition != Condition.NONE and condition != null are the
     * same test. Passing NONE means no WHERE clause and no condition arguments.
     */
    static final Condition NONE=null;

    Condition(String format, Object... arguments)
    {
      super(format,arguments);
    }
  }

  /**
   * Factory used by every query: condition("(name=?)","x") keeps "(name=?)" as format and ["x"] as
   * arguments.
   */
  protected static Condition condition(String format, Object... arguments)
  {
    return new Condition(format,arguments);
  }

  /**
   * Text appended after the WHERE clause, such as ORDER BY, GROUP BY or LIMIT. getLocalDatabase
   * binds its arguments after the condition's, which matches where its placeholders appear in the
   * statement.
   */
  private static class Filter extends Form
  {
    /**
     * Null like Condition.NONE; it means no trailing clause and no filter arguments.
     */
    static final Filter NONE=null;

    Filter(String format, Object... arguments)
    {
      super(format,arguments);
    }
  }

  /**
   * Factory for Filter; filter("LIMIT 0,?",5) binds 5 as the row limit, and filter("LIMIT 0,1")
   * has no arguments at all.
   */
  protected static Filter filter(String format, Object... arguments)
  {
    return new Filter(format,arguments);
  }

  /**
   * Column assignments for the insert and update helpers, held as one flat array that alternates
   * column name and value.
   */
  protected static class Values
  {
    /**
     * Null, marking that no values are given; the insert and update helpers assert that values is
     * not null, so NONE is not accepted there.
     */
    static final Values NONE=null;

    /**
     * Even slots hold column names as String and odd slots hold their values. For example
     * {"name","x","mail","y"} describes two columns, so data.length/2 is the column count the
     * helpers loop over.
     */
    Object[] data;

    Values(Object... data)
    {
      // These asserts only run when the JVM has assertions enabled. An odd length would leave a
      // trailing name without a value, and the helpers' data.length/2 loops would then skip it.
      assert(data!=null);
      assert((data.length%2)==0);

      this.data=data;
    }
  }

  /**
   * Wraps the varargs array itself as the Values data, so values("name",n) pairs column name with
   * value exactly as written.
   */
  protected static Values values(Object... data)
  {
    return new Values(data);
  }

  /**
   * String-only counterpart of Values, with the same not-null and even-length asserts.
   */
  protected static class Names
  {
    String[] data;

    Names(String... data)
    {
      assert(data!=null);
      assert((data.length%2)==0);

      this.data=data;
    }
  }

  /**
   * Returns the varargs array unchanged as String[]; it does not build a Names object.
   */
  protected static String[] names(String... names)
  {
    return names;
  }

  enum ModifiedStates
  {
    /**
     * The ordinals are NONE=0, ADDED=1, UPDATED=2 and DELETED=3. They are written to modifiedState
     * columns and compared by the issues and timeEntries views and the project queries, and
     * toEnum(int) hard-codes the same numbers.
     */
    NONE,
    ADDED,
    UPDATED,
    DELETED;

    /**
     * An explicit switch rather than an index into values(), so an out-of-range number returns
     * defaultState instead of throwing. 2 gives UPDATED, while 7 or -1 give defaultState.
     */
    static ModifiedStates toEnum(int value, ModifiedStates defaultState)
    {
      switch (value)
      {
        case 0:
          return NONE;
        case 1:
          return ADDED;
        case 2:
          return UPDATED;
        case 3:
          return DELETED;
        default:
          return defaultState;
      }
    }

    /**
     * Fallback NONE for numbers outside 0..3.
     */
    static ModifiedStates toEnum(int value)
    {
      return toEnum(value,NONE);
    }

    /**
     * The number stored in modifiedState columns, equal to ordinal(), so getValue and toEnum(int)
     * round-trip.
     */
    public int getValue()
    {
      return ordinal();
    }

    /**
     * Returns the constant's own name; the empty-string default is reached by no current constant.
     */
    @Override
    public String toString()
    {
      switch (this)
      {
        case NONE:
          return "NONE";
        case ADDED:
          return "ADDED";
        case UPDATED:
          return "UPDATED";
        case DELETED:
          return "DELETED";
        default:
          return "";
      }
    }
  }

  /**
   * Chooses how getTimeEntryHistory collapses entries: ISSUES groups by project, issue and
   * duration, and COMMENTS groups by comment text.
   */
  enum HistoryFilterTypes
  {
    ISSUES,
    COMMENTS
  }

  /**
   * This verifier performs no host-name check: verify returns true for every host name and session
   * passed to it.
   */
  protected static final HostnameVerifier ANY_HOSTNAME_VERIFIER = new HostnameVerifier()
  {
    @Override
    public boolean verify(String hostname, SSLSession session)
    {
      return true;
    }
  };

  /**
   * Sentinel constants for callers: CONDITION_NONE is null like Condition.NONE, DURATION_NONE is
   * 0.0 and DURATION_UPDATE is -1.0.
   */
  public  static final String CONDITION_NONE  = null;
  public  static final double DURATION_NONE   = 0.0;
  public  static final double DURATION_UPDATE = -1.0;

  // connection states
  public enum ConnectionStates
  {
    /**
     * The only two states kept in connectionState and passed to every StateListener; isOnline and
     * isOffline each test for one of them.
     */
    ONLINE,
    OFFLINE
  };

  /**
   * Callback for connection-state changes. The optional userData is whatever the registering code
   * hands to the constructor, kept so changed can reach it.
   */
  abstract static class StateListener<T>
  {
    protected T userData;

    StateListener(T userData)
    {
      this.userData=userData;
    }
    StateListener()
    {
    }

    /**
     * Runs synchronously on the thread that calls setConnectionState. It runs once at registration
     * and then on every setConnectionState call, even when the state did not change.
     */
    public abstract void changed(ConnectionStates connectionState);
  }

  /**
   * Callback for entity changes; it only fires when some code calls triggerModifyListener.
   */
  abstract static class ModifyListener<T>
  {
    protected T userData;

    ModifyListener(T userData)
    {
      this.userData=userData;
    }
    ModifyListener()
    {
    }

    /**
     * Receives the entity and its change kind on the caller's thread, in the order the listeners
     * were added.
     */
    public abstract void modified(Entity entity, ModifiedStates modifiedState);
  }

  /**
   * Instance field with the value 60*1000 = 60000.
   */
  protected final int               READ_TIMEOUT            = 60*1000;
  /**
   * Base name handed to Database together with Settings.TIMEMINE_DIRECTORY, both when opening and
   * when discarding the files.
   */
  private   static final String     DATABASE_NAME           = "database";
  /**
   * Date-only pattern of year, month and day, each part zero-padded.
   */
  private   static final SimpleDateFormat DATE_FORMAT         = new SimpleDateFormat("yyyy-MM-dd");
  /**
   * The unquoted Z prints the numeric zone offset (such as +0100), and SSS adds milliseconds after
   * the seconds.
   */
  private   static final SimpleDateFormat DATETIME_FORMAT     = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
  /**
   * Here 'Z' is quoted, so a literal letter Z is printed in place of an offset. SimpleDateFormat
   * still formats in its own time zone unless one is set on it.
   */
  private   static final SimpleDateFormat ISO_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
  /**
   * A soft reference that already holds null, built once per instance.
   */
  private final SoftReference<TimeEntry>  TIME_ENTRY_NULL     = new SoftReference<TimeEntry>(null);

  /**
   * The single open local database shared by every query and update. Statements synchronize on
   * this object, and reinitLocalDatabase swaps in a new one.
   */
  protected static Database                    database;

  /**
   * Driver per backend type. The static block fills all three types with one placeholder, so
   * lookups by type find an entry from class load until doneDrivers removes entries.
   */
  public static HashMap<Types,BackendDriver>   backendDrivers          = new HashMap<Types,BackendDriver>();
  /**
   * Starts OFFLINE; only setConnectionState changes it, and init resets it to OFFLINE before
   * publishing the initial state.
   */
  private static ConnectionStates              connectionState         = ConnectionStates.OFFLINE;
  /**
   * Plain ArrayLists with no locking. setConnectionState and triggerModifyListener walk them in
   * the order listeners were added.
   */
  private static ArrayList<StateListener>      stateListeners          = new ArrayList<StateListener>();
  private static ArrayList<ModifyListener>     modifyListeners         = new ArrayList<ModifyListener>();
  /**
   * Limit in minutes. checkLastUpdate warns once the gap since a table's previous check reaches
   * maxUpdateTime*60 seconds, and 0 or less disables the warning.
   */
  private static int                           maxUpdateTime;
  /**
   * Guards local modifications. Callers take and release it only through modifyLock, modifyTryLock
   * and modifyUnlock, and this file never takes it itself.
   */
  private static ReentrantLock                 modifyLock              = new ReentrantLock();
  /**
   * Held by every updateLocalDatabase* method and by reinitLocalDatabase, so only one of them
   * works on the tables at a time. checkLastUpdate merely tries it and skips its check while
   * another thread holds it.
   */
  private static ReentrantLock                 updateLock              = new ReentrantLock();

  /**
   * Registers a placeholder driver that does nothing. Single loads return Issue.NONE or null,
   * stores and deletes are no-ops, and every get* method delivers no entities. An update pass that
   * runs against it therefore reports no ids.
   */
  static
  {
    /* init dummy backend driver */
    BackendDriver noneBackendDriver = new BackendDriver()
    {
      @Override
      public Types getType()
      {
        return Types.NONE;
      }
      @Override
      public Issue loadIssue(Id id) throws BackendException
      {
        // Returns the shared Issue.NONE object rather than null, unlike the other single-entity
        // loaders of this placeholder.
        return Issue.NONE;
      }
      @Override
      public void storeIssue(Issue issue) throws BackendException
      {
      }
      @Override
      public void updateIssue(Issue fromIssue, Issue toIssue) throws BackendException
      {
      }
      @Override
      public void deleteIssue(Issue issue) throws BackendException
      {
      }
      @Override
      public TimeEntry loadTimeEntry(Id projectId, Id issueId, Id timeEntryId) throws BackendException
      {
        return null;
      }
      @Override
      public void storeTimeEntry(TimeEntry timeEntry) throws BackendException
      {
      }
      @Override
      public void updateTimeEntry(TimeEntry fromTimeEntry, TimeEntry toTimeEntry) throws BackendException
      {
      }
      @Override
      public void deleteTimeEntry(TimeEntry timeEntry) throws BackendException
      {
      }
      @Override
      public void getUsers(BackendProgress backendProgress, EntityHandler<User> entityHandler) throws BackendException
      {
      }
      @Override
      public User getCurrentUser(BackendProgress backendProgress, EntityHandler<User> entityHandler) throws BackendException
      {
        return null;
      }
      @Override
      public void getRoles(BackendProgress backendProgress, EntityHandler<Role> entityHandler) throws BackendException
      {
      }
      @Override
      public void getTrackers(BackendProgress backendProgress, EntityHandler<Tracker> entityHandler) throws BackendException
      {
      }
      @Override
      public void getEpicNames(BackendProgress backendProgress, EntityHandler<EpicName> entityHandler) throws BackendException
      {
      }
      @Override
      public void getStatus(BackendProgress backendProgress, EntityHandler<Status> entityHandler) throws BackendException
      {
      }
      @Override
      public void getPriorities(BackendProgress backendProgress, EntityHandler<Priority> entityHandler) throws BackendException
      {
      }
      @Override
      public void getActivities(BackendProgress backendProgress, EntityHandler<Activity> entityHandler) throws BackendException
      {
      }
      @Override
      public void getProjects(BackendProgress backendProgress, EntityHandler<Project> entityHandler) throws BackendException
      {
      }
      @Override
      public void getMembers(BackendProgress backendProgress, EntityHandler<Member> entityHandler) throws BackendException
      {
      }
      @Override
      public Member getCurrentMember(BackendProgress backendProgress, Id projectId, EntityHandler<Member> entityHandler) throws BackendException
      {
        return null;
      }
      @Override
      public void getVersions(BackendProgress backendProgress, EntityHandler<Version> entityHandler) throws BackendException
      {
      }
      @Override
      public void getIssues(BackendProgress backendProgress, long sinceTimestamp, EntityHandler<Issue> entityHandler) throws BackendException
      {
      }
      // Not marked @Override; an additional method on this anonymous class that returns null.
      public TimeEntry getTimeEntry(BackendProgress backendProgress, long sinceTimestamp, EntityHandler<TimeEntry> entityHandler) throws BackendException, InterruptedException
      {
        return null;
      }
      @Override
      public void getTimeEntries(BackendProgress backendProgress, long sinceTimestamp, EntityHandler<TimeEntry> entityHandler) throws BackendException
      {
      }
    };
    // One instance serves all three types, so backendDrivers.values() yields it three times until
    // initDriver replaces entries. The update loops and reinitLocalDatabase then visit it once per
    // entry.
    backendDrivers.put(Types.NONE,noneBackendDriver);
    backendDrivers.put(Types.REDMINE,noneBackendDriver);
    backendDrivers.put(Types.JIRA,noneBackendDriver);
  }

  public static void init(ConnectionStates initialConnectionState, int maxUpdateTime) throws BackendException
  {
    // initialize database
    connectionState=ConnectionStates.OFFLINE;
    // Stored before the database work, so checkLastUpdate already uses the configured limit for
    // the first query.
    Backend.maxUpdateTime=maxUpdateTime;

    // Declared outside the try so the finally block can close whichever statement was still open
    // when an exception broke the sequence.
    PreparedStatement preparedStatement = null;
    try
    {
      // init local database
      database = new Database(Settings.TIMEMINE_DIRECTORY,DATABASE_NAME);
      // Tables come before views because the issues, timeEntries and projects views select from
      // issuesLocal, timeEntriesLocal and projectsLocal.
      initLocalDatabaseTables();
      initLocalDatabaseViews();

      // optimize local database: no sync, memory journal
      preparedStatement = database.prepareStatement("PRAGMA synchronous=OFF;");
      // synchronous=OFF lets SQLite continue without waiting for writes to reach the disk. This
      // trades durability after a power loss for speed.
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement=null;

      preparedStatement = database.prepareStatement("PRAGMA journal_mode=MEMORY;");
      preparedStatement.executeQuery().close();
      preparedStatement.close(); preparedStatement=null;
    }
    catch (SQLException exception)
    {
      // SQL failures become BackendException. The shutdown hook is then never registered and the
      // connection state is never published.
      throw new BackendException(exception);
    }
    finally
    {
      // Closes a statement left open by an exception; a failure to close is dropped so it cannot
      // replace the original exception.
      try { if (preparedStatement != null) preparedStatement.close(); } catch (SQLException exception) { /* ignored */ }
    }

    // register shutdown database handler
    Runtime.getRuntime().addShutdownHook(new Thread()
    {
      // Runs at JVM exit and reads the static field at that moment, so after reinitLocalDatabase
      // it closes the replacement database. A close error is only printed.
      @Override
      public void run()
      {
        try
        {
          // close local database
          database.close();
        }
        catch (SQLException exception)
        {
          Timemine.printInternalError(exception);
        }
      }
    });

    // Called last, so listeners informed here already have tables and views to query.
    setConnectionState(initialConnectionState);
  }

  /**
   * Builds the driver for type from the connection settings and a logo image, then checks the
   * login by asking for the current user. Only after that does it replace the placeholder, so a
   * failed login leaves the previous driver registered.
   */
  public static void initDriver(Display                    display,
                                Types                      type,
                                String                     baseUrl,
                                int                        timeout,
                                boolean                    checkCertificate,
                                String                     loginName,
                                String                     password,
                                Settings.CertificateTypes  certificateType,
                                String                     apiKey,
                                String                     proxyURL,
                                String                     proxyLoginName,
                                String                     proxyPassword
                               ) throws BackendException
  {
    // Only REDMINE and JIRA construct a driver here; the file name passed to Widgets.loadImage
    // selects the logo that Types.getImage later returns.
    BackendDriver backendDriver = null;

    // initialize backend driver
    switch (type)
    {
      case REDMINE:
        backendDriver = new BackendDriverRedmine(baseUrl,timeout,checkCertificate,loginName,password,certificateType,apiKey,proxyURL,proxyLoginName,proxyPassword,Widgets.loadImage(display,"redmine.png"));
        break;
      case JIRA:
        backendDriver = new BackendDriverJIRA(baseUrl,timeout,checkCertificate,loginName,password,certificateType,apiKey,proxyURL,proxyLoginName,proxyPassword,Widgets.loadImage(display,"jira.png"));
        break;
      default:
        break;
    }

    // A null current user counts as a failed login, and the driver is dropped without being
    // registered.
    if (backendDriver.getCurrentUser(null) == null)
    {
      throw new BackendException("login fail");
    }

    // insert backend driver
    backendDrivers.put(type,backendDriver);
  }

  /**
   * Removes the REDMINE and JIRA entries outright instead of restoring the placeholder. Afterwards
   * backendDrivers holds only NONE, and a lookup for the other two types returns null.
   */
  public static void doneDrivers()
  {
    for (Types type : Types.values())
    {
      // NONE keeps its placeholder entry.
      if (type != Types.NONE)
      {
        backendDrivers.remove(type);
      }
    }
  }

  /**
   * Rebuilds the local cache from nothing while holding the update lock. It closes and deletes the
   * database files, opens a fresh database with the same tables and views, then lets each
   * registered driver reset itself. No update method can run in between because they need the same
   * lock.
   */
  public static final void reinitLocalDatabase() throws IOException, SQLException, InterruptedException
  {
    updateLock();
    try
    {
      // Closed before Database.discard so the files are no longer open when they are removed.
      database.close();
      database = null;
      Database.discard(Settings.TIMEMINE_DIRECTORY,DATABASE_NAME);
      database = new Database(Settings.TIMEMINE_DIRECTORY,DATABASE_NAME);
      // Recreates tables and views exactly as init does. The DI and DV environment switches in
      // initLocalDatabaseTables apply here too.
      initLocalDatabaseTables();
      initLocalDatabaseViews();

      // Walks the map's values, so a driver registered under several types, such as the
      // placeholder, gets reinit once per entry.
      for (BackendDriver backendDriver : backendDrivers.values())
      {
        backendDriver.reinit();
      }
    }
    finally
    {
      // Released even when closing, discarding or recreating the database fails.
      updateUnlock();
    }
  }

  // check epic name support
  public static boolean isEpicNameSupported(Types type, Id issueId)
  {
    // Delegates entirely to the driver registered for type; the type must have an entry in
    // backendDrivers.
    return backendDrivers.get(type).isEpicNameSupported();
  }

  // check activity supported
  public static boolean isActivitySupported(Types type, Id issueId)
  {
    // A NONE issue id short-circuits to false before the driver is looked up, so the driver is
    // asked only about real issues.
    return (!issueId.isNone()) && backendDrivers.get(type).isActivitySupported();
  }

  // check edit progress supported
  public static boolean isEditProgressSupported(Types type, Id issueId)
  {
    // Same short-circuit as isActivitySupported: false for a NONE issue id, otherwise the driver
    // decides.
    return (!issueId.isNone()) && backendDrivers.get(type).isEditProgressSupported();
  }

  // set online
  public static void online()
  {
    // Shorthand that also notifies every connection-state listener.
    setConnectionState(ConnectionStates.ONLINE);
  }

  // set offline
  public static void offline()
  {
    // Shorthand that also notifies every connection-state listener.
    setConnectionState(ConnectionStates.OFFLINE);
  }

  // set connection state
  public static void setConnectionState(ConnectionStates connectionState)
  {
    // The field is written before the listeners run, so isOnline or isOffline called from inside
    // changed already report the new state.
    Backend.connectionState = connectionState;

    // Every listener is called, in registration order, even when the new state equals the old one.
    for (StateListener stateListener : stateListeners)
    {
      stateListener.changed(connectionState);
    }
  }

  // add connection state listener
  public static void addConnectionStatesListener(StateListener stateListener)
  {
    // The new listener hears the current state immediately, so it needs no separate isOnline query
    // to start in step.
    stateListeners.add(stateListener);
    stateListener.changed(connectionState);
  }

  // add modify listener
  public static void addModifyListener(ModifyListener modifyListener)
  {
    // Unlike a state listener, a modify listener gets no call when it is registered.
    modifyListeners.add(modifyListener);
  }

  // trigger modify listeners
  public static void triggerModifyListener(Entity entity, ModifiedStates modifiedState)
  {
    // Synchronous fan-out on the caller's thread. An exception thrown by one listener propagates
    // out and stops delivery to the listeners after it.
    for (ModifyListener modifyListener : modifyListeners)
    {
      modifyListener.modified(entity,modifiedState);
    }
  }

  // check if online
  public static boolean isOnline()
  {
    // Two states only, so isOnline and isOffline are always complements of each other.
    return connectionState == ConnectionStates.ONLINE;
  }

  // check if offline
  public static boolean isOffline()
  {
    // True exactly when isOnline is false.
    return connectionState == ConnectionStates.OFFLINE;
  }

  // get modify lock
  public static void modifyLock() throws InterruptedException
  {
    // Blocks until the lock is free but aborts with InterruptedException if the thread is
    // interrupted. ReentrantLock lets the holding thread take it again, and every take needs its
    // own modifyUnlock.
    modifyLock.lockInterruptibly();
  }

  // try get modify lock
  public static boolean modifyTryLock(int timeout)
  {
    try
    {
      // Waits at most timeout milliseconds. false means the lock was not taken, and modifyUnlock
      // must then not be called.
      return modifyLock.tryLock(timeout,TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException exception)
    {
      // An interrupt during the wait is reported as a plain false.
      return false;
    }
  }

  // try get modify lock
  public static boolean modifyTryLock()
  {
    // Returns at once. ReentrantLock.tryLock() without a timeout takes a free lock even when other
    // threads are already queued for it.
    return modifyLock.tryLock();
  }

  // release modify lock
  public static void modifyUnlock()
  {
    // Must be called by the thread that holds the lock; ReentrantLock throws
    // IllegalMonitorStateException otherwise.
    modifyLock.unlock();
  }

  // get update lock
  public static void updateLock() throws InterruptedException
  {
    // Same contract as modifyLock, for the lock the update methods and reinitLocalDatabase take
    // themselves. Because it is reentrant, a thread already holding it can still call those
    // methods.
    updateLock.lockInterruptibly();
  }

  // try get update lock
  public static boolean updateTryLock()
  {
    // Lets a caller skip work while an update runs instead of waiting; a true result must be
    // paired with updateUnlock.
    return updateLock.tryLock();
  }

  // release update lock
  public static void updateUnlock()
  {
    // Each successful updateLock or updateTryLock needs exactly one matching call.
    updateLock.unlock();
  }

  /*************************************************************************\

  Description:
    Check if users exist.

  Input:

  Output:

  Return:
    true iff user exists in local database

  \*************************************************************************/

  public static boolean hasUsers() throws BackendException
  {
    // Reports whether any users row exists, across every backend type since no condition is given.
    // The LIMIT 0,1 filter stops the query after one row, and the anonymous handler only flips the
    // flag.
    checkLastUpdate("users");

    // get local user
    final boolean[] result = new boolean[]{false};
    // The result is a one-element array because the anonymous handler can only capture effectively
    // final locals; process(User) writes into it for each row read, here at most one.
    getLocalDatabase(new UserDatabaseHandler()
    {
      @Override
      public void process(User user)
      {
        result[0] = true;
      }
    },
    Condition.NONE,
    filter("LIMIT 0,1"));

    return result[0];
  }

  /**
   * Reads every users row of every backend type with no condition. COLLATE NOCASE binds only to
   * mail, the last ORDER BY term, so lastName and firstName are compared with SQLite's default
   * case-sensitive collation.
   */
  public static UserList getUserList() throws BackendException
  {
    checkLastUpdate("users");

    // get local user list
    final UserList userList = new UserList();
    // process is overridden to collect each row; getLocalDatabase calls it once per row whose
    // handler produced a non-null user.
    getLocalDatabase(new UserDatabaseHandler()
    {
      @Override
      public void process(User user)
      {
        userList.add(user);
      }
    },
    Condition.NONE,
    filter("ORDER BY lastName,firstName,mail COLLATE NOCASE ASC"));

    return userList;
  }

  /*************************************************************************\

  Description:
    Get user

  Input:
    typeSet - backend type set
    userId - user id

  Output:

  Return:
    user or null

  \*************************************************************************/

  public static User getUser(TypeSet typeSet, Id userId) throws BackendException
  {
    // Looks up one user by the backend's user id within the given backend types. With a plain
    // UserDatabaseHandler the returned value is the entity built from the last matching row, or
    // null when nothing matches.
    checkLastUpdate("users");

    // get local user
    return getLocalDatabase(new UserDatabaseHandler(),
                            condition("(backendType IN ("+typeSet.ordinal()+")) AND (backendId=?)",userId.backend),
                            Filter.NONE
                           );
  }

  /**
   * Instance variant that matches the name column instead of the backend id. The users table keeps
   * (backendType,name) unique, so at most one row per backend type can match.
   */
  protected User getUser(TypeSet typeSet, String name) throws BackendException
  {
    checkLastUpdate("users");

    // get local user
    return getLocalDatabase(new UserDatabaseHandler(),
                            condition("(backendType IN ("+typeSet.ordinal()+")) AND (name=?)",name),
                            Filter.NONE
                           );
  }

  /**
   * Searches both backends by name and returns that user's id, or a newly constructed Id when no
   * user matches. A name present in both backends resolves to whichever matching row the query
   * returns last.
   */
  protected Id getUserId(String name) throws BackendException
  {
    // find local user
    User user = getUser(TypeSet.ALL,name);

    return (user != null) ? user.id : new Id();
  }

  /**
   * Like hasUsers but limited to the given backend types; an empty TypeSet yields an empty IN list
   * in the condition.
   */
  public static boolean hasRoles(TypeSet typeSet) throws BackendException
  {
    checkLastUpdate("roles");

    // get local role
    final boolean[] result = new boolean[]{false};
    getLocalDatabase(new RoleDatabaseHandler()
    {
      @Override
      public void process(Role role)
      {
        result[0] = true;
      }
    },
    condition("backendType IN ("+typeSet.ordinal()+")"),
    filter("LIMIT 0,1"));

    return result[0];
  }

  /**
   * Checks both backends.
   */
  public static boolean hasRoles() throws BackendException
  {
    return hasRoles(TypeSet.ALL);
  }

  /**
   * Returns the roles of the chosen backends, sorted case-insensitively by name. The (? OR
   * (projectId=?)) pattern binds a flag first. For an ANY project the flag is 1 and every role of
   * the type set passes. Otherwise it is 0, and only rows with projectId equal to
   * projectId.backend remain, so (0,42) keeps the roles of project 42.
   */
  public static RoleList getRoleList(TypeSet typeSet, Id projectId) throws BackendException
  {
    checkLastUpdate("roles");

    // get local role list
    final RoleList roleList = new RoleList();
    getLocalDatabase(new RoleDatabaseHandler()
    {
      @Override
      public void process(Role role)
      {
        roleList.add(role);
      }
    },
    condition("(backendType IN ("+typeSet.ordinal()+")) AND (? OR (projectId=?))",projectId.isAny() ? 1 : 0,projectId.backend),
    filter("ORDER BY name COLLATE NOCASE ASC")
    );

    return roleList;
  }

  /**
   * All backends and all projects, through a new ANY Id.
   */
  public static RoleList getRoleList() throws BackendException
  {
    return getRoleList(TypeSet.ALL,new Id(Id.ANY));
  }

  /*************************************************************************\

  Description:
    Get role.

  Input:
    typeSet - backend type set
    roleId - role id

  Output:

  Return:
    role or null

  \*************************************************************************/

  public final Role getRole(TypeSet typeSet, Id roleId) throws BackendException
  {
    // Instance method that finds one role by backend id within the type set; null when absent, the
    // last match when several rows share that id.
    checkLastUpdate("roles");

    // get local role
    return getLocalDatabase(new RoleDatabaseHandler(),
                            condition("(backendType IN ("+typeSet.ordinal()+")) AND (backendId=?)",roleId.backend),
                            Filter.NONE
                           );
  }

  /*************************************************************************\

  Description:
    Get role ids by name.

  Input:
    typeSet - backend type set
    projectId - project id or ANY
    names - set with role names

  Output:
    roleIdList - id list with found roles

  Return:

  \*************************************************************************/

  public final static void getRoleIds(final IdList roleIdList, TypeSet typeSet, Id projectId, final Set<String> names) throws BackendException
  {
    // Adds to roleIdList the ids of roles whose name is in names; the name test runs in Java after
    // the query, so every row the condition admits is read. A leading flag of 1 (ANY project)
    // admits rows of every backend type; 0 leaves the type set as the only restriction.
    checkLastUpdate("roles");

    // get local role list
    getLocalDatabase(new RoleDatabaseHandler()
    {
      @Override
      public void process(Role role)
      {
        // Set.contains relies on String.equals, so the name match is case-sensitive even though
        // the query sorts without regard to case.
        if (names.contains(role.name))
        {
          roleIdList.add(role.id);
        }
      }
    },
    condition("? OR (backendType IN ("+typeSet.ordinal()+"))",projectId.isAny() ? 1 : 0),
    filter("ORDER BY name COLLATE NOCASE ASC")
    );
  }

  /*************************************************************************\

  Description:
    Get sorted role name list.

  Input:
    typeSet - backend type set
    projectId - project id or ANY

  Output:

  Return:
    role name list

  \*************************************************************************/

  public static final List<String> getRoleNames(TypeSet typeSet, Id projectId) throws BackendException
  {
    // Collects role names, sorted without regard to case, under the same flag-first condition as
    // getRoleIds. roles is unique only on (backendType,projectId,name), so a name used in several
    // projects appears once per project.
    checkLastUpdate("roles");

    /* get local role list */
    final ArrayList<String> roleNameList = new ArrayList<String>();
    // The handler keeps only each role's name; the rest of the entity is dropped.
    getLocalDatabase(new RoleDatabaseHandler()
    {
      @Override
      public void process(Role role)
      {
        roleNameList.add(role.name);
      }
    },
    condition("? OR (backendType IN ("+typeSet.ordinal()+"))",projectId.isAny() ? 1 : 0),
    filter("ORDER BY name COLLATE NOCASE ASC"));

    return roleNameList;
  }

  /**
   * All backends with an ANY project, so the flag is 1 and every role row is read.
   */
  public static final List<String> getRoleNames() throws BackendException
  {
    return getRoleNames(TypeSet.ALL,new Id(Id.ANY));
  }

  /**
   * Instance helper that turns a role id into its name. A lookup error is printed and defaultName
   * returned, just as when no role matches.
   */
  public final String getRoleName(Types backend, Id roleId, String defaultName)
  {
    String name=defaultName;
    try
    {
      // A fresh one-element TypeSet limits the lookup to the given backend.
      Role role=getRole(new TypeSet(backend),roleId);
      if (role != null) name=role.name;
    }
    catch (BackendException exception)
    {
      Timemine.printInternalError(exception);
    }

    return name;
  }

  /*************************************************************************\

  Description:
    Check if trackers exists.

  Input:
    typeSet - backend type set

  Output:

  Return:

  \*************************************************************************/

  public static boolean hasTrackers(TypeSet typeSet) throws BackendException
  {
    // Existence check for trackers of the given backends, stopping after the first row.
    checkLastUpdate("trackers");

    // get local tracker
    final boolean[] result = new boolean[]{false};
    getLocalDatabase(new TrackerDatabaseHandler()
    {
      @Override
      public void process(Tracker tracker)
      {
        result[0] = true;
      }
    },
    condition("backendType IN ("+typeSet.ordinal()+")"),
    filter("LIMIT 0,1"));

    return result[0];
  }

  /**
   * Checks both backends.
   */
  public static boolean hasTrackers() throws BackendException
  {
    return hasTrackers(TypeSet.ALL);
  }

  /*************************************************************************\

  Description:
    Get tracker list.

  Input:
    typeSet - backend type set
    projectId - project id or ANY

  Output:

  Return:
    tracker list

  \*************************************************************************/

  public static TrackerList getTrackerList(TypeSet typeSet, Id projectId) throws BackendException
  {
    // Trackers of the chosen backends, optionally narrowed to one project by the flag-first
    // pattern. trackers is unique on (backendType,projectId,name), so one name can occur once per
    // project. GROUP BY name collapses those to one row per name, and SQLite fills the remaining
    // columns from one of the grouped rows.
    checkLastUpdate("trackers");

    // get tracker list of local database
    final TrackerList trackerList = new TrackerList();
    getLocalDatabase(new TrackerDatabaseHandler()
    {
      @Override
      public void process(Tracker tracker)
      {
        trackerList.add(tracker);
      }
    },
    condition("(backendType IN ("+typeSet.ordinal()+")) AND (? OR (projectId=?))",projectId.isAny() ? 1 : 0,projectId.backend),
    filter("GROUP BY name ORDER BY name COLLATE NOCASE ASC")
    );

    return trackerList;
  }

  /**
   * Any project, via a new ANY Id whose flag becomes 1.
   */
  public static TrackerList getTrackerList(TypeSet typeSet) throws BackendException
  {
    return getTrackerList(typeSet,new Id(Id.ANY));
  }

  /**
   * Both backends, any project.
   */
  public static TrackerList getTrackerList() throws BackendException
  {
    return getTrackerList(TypeSet.ALL);
  }

  /*************************************************************************\

  Description:
    Get tracker by id.

  Input:
    typeSet - backend type set
    trackerId - tracker id

  Output:

  Return:
    tracker or null

  \*************************************************************************/

  public final static Tracker getTracker(TypeSet typeSet, Id trackerId) throws BackendException
  {
    // One tracker by backend id within the type set, or null.
    checkLastUpdate("trackers");

    // get local tracker
    return getLocalDatabase(new TrackerDatabaseHandler(),
                            condition("(backendType IN ("+typeSet.ordinal()+")) AND (backendId=?)",trackerId.backend),
                            Filter.NONE
                           );
  }

  /*************************************************************************\

  Description:
    Get tracker by name.

  Input:
    typeSet - backend type set
    trackerName - tracker name

  Output:

  Return:
    tracker or null

  \*************************************************************************/

  public final static Tracker getTracker(TypeSet typeSet, String trackerName) throws BackendException
  {
    // Matches on name within the type set. Because names may repeat across projects, several rows
    // can match, and the entity of the last row read is returned.
    checkLastUpdate("trackers");

    // get local tracker
    return getLocalDatabase(new TrackerDatabaseHandler(),
                            condition("(backendType IN ("+typeSet.ordinal()+")) AND (name=?)",trackerName),
                            Filter.NONE
                           );
  }

  /*************************************************************************\

  Description:
    Get tracker id.

  Input:
    trackerName - tracker name

  Output:

  Return:
    tracker id or NONE

  \*************************************************************************/

  public static final Id getTrackerId(String trackerName)
  {
    // Lookup errors are dropped silently here, unlike getTrackerName, which prints them. A missing
    // tracker yields a new Id.
    Tracker tracker = null;

    try
    {
      tracker = getTracker(TypeSet.ALL,trackerName);
    }
    catch (BackendException exception)
    {
      /* ignored*/
    }

    // Returns the found tracker's own id object, or a fresh Id when nothing matched.
    return (tracker != null) ? tracker.id : new Id();
  }

  /*************************************************************************\

  Description:
    Get tracker name.

  Input:
    typeSet - backend type set
    trackerId - tracker Id or NONE
    defaultName - default name

  Output:

  Return:
    tracker name or default name

  \*************************************************************************/

  public static final String getTrackerName(TypeSet typeSet, Id trackerId, String defaultName)
  {
    // Never throws: errors are printed and defaultName is returned, as it is when no tracker has
    // that id.
    String name=defaultName;

    try
    {
      Tracker tracker=Backend.getTracker(typeSet,trackerId);
      if (tracker != null) name=tracker.name;
    }
    catch (BackendException exception)
    {
      Timemine.printInternalError(exception);
    }

    return name;
  }

  /*************************************************************************\

  Description:
    Check if tracker require epic name.

  Input:
    typeSet - backend type set
    trackerId - tracker id

  Output:

  Return:
    true iff tracker require epic name

  \*************************************************************************/

  public static boolean isTrackerRequireEpicName(TypeSet typeSet, Id trackerId)
  {
    // Stays false both when the tracker is missing and when the lookup fails, so callers cannot
    // tell those cases apart.
    boolean requireEpicName = false;

    try
    {
      // The answer comes from the tracker entity, which reads the requireEpicName column written
      // by updateLocalDatabaseTrackers.
      Tracker tracker = getTracker(typeSet,trackerId);
      if (tracker != null) requireEpicName = tracker.isRequireEpicName();
    }
    catch (BackendException exception)
    {
      Timemine.printInternalError(exception);
    }

    return requireEpicName;
  }

  /*************************************************************************\

  Description:
    Get epic name list.

  Input:
    typeSet - backend type set
    trackerId - tracker id or ANY

  Output:

  Return:
    epic name list

  \*************************************************************************/

  public static List<String> getEpicNameList(TypeSet typeSet, Id trackerId) throws BackendException
  {
    // Epic names of the chosen backends, sorted without regard to case. The handler passes plain
    // name strings rather than entities.
    checkLastUpdate("epicNames");

    // get epic name list
    final ArrayList<String> epicNameList = new ArrayList<String>();
    Backend.getLocalDatabase(new EpicNameDatabaseHandler()
    {
      @Override
      public void process(String name)
      {
        epicNameList.add(name);
      }
    },
    condition("backendType IN ("+typeSet.ordinal()+")"),
    filter("ORDER BY name COLLATE NOCASE ASC"));

    return epicNameList;
  }

  /*************************************************************************\

  Description:
    Check if status exists.

  Input:
    typeSet - backend type set

  Output:

  Return:
    true iff status exists

  \*************************************************************************/

  public static boolean hasStatus(TypeSet typeSet) throws BackendException
  {
    // Existence check for statuses of the given backends, stopping after the first row.
    checkLastUpdate("status");

    // get local status
    final boolean[] result = new boolean[]{false};
    getLocalDatabase(new StatusDatabaseHandler()
    {
      @Override
      public void process(Status status)
      {
        result[0] = true;
      }
    },
    condition("backendType IN ("+typeSet.ordinal()+")"),
    filter("LIMIT 0,1"));

    return result[0];
  }

  /**
   * Checks both backends.
   */
  public static boolean hasStatus() throws BackendException
  {
    return hasStatus(TypeSet.ALL);
  }

  /*************************************************************************\

  Description:
    Get sorted status list.

  Input:
    typeSet - backend type set
    projectId - project id or ANY

  Output:

  Return:
    status list

  \*************************************************************************/

  public static StatusList getStatusList(TypeSet typeSet, Id projectId) throws BackendException
  {
    // Statuses of the chosen backends, narrowed by project through the flag-first (? OR
    // (projectId=?)) pattern. An ANY project binds 1 and keeps all rows of the type set.
    checkLastUpdate("status");

    /* get status list */
    final StatusList statusList = new StatusList();
    getLocalDatabase(new StatusDatabaseHandler()
    {
      @Override
      public void process(Status status)
      {
        statusList.add(status);
      }
    },
    condition("(backendType IN ("+typeSet.ordinal()+")) AND (? OR (projectId=?))",projectId.isAny() ? 1 : 0,projectId.backend),
    filter("ORDER BY name COLLATE NOCASE ASC"));

    return statusList;
  }

  /**
   * Any project.
   */
  public static StatusList getStatusList(TypeSet typeSet) throws BackendException
  {
    return getStatusList(typeSet,new Id(Id.ANY));
  }

  /**
   * Both backends, any project; getIssueList calls the one-argument form to build its
   * active-status set.
   */
  public static StatusList getStatusList() throws BackendException
  {
    return getStatusList(TypeSet.ALL);
  }

  /*************************************************************************\

  Description:
    Get status by id.

  Input:
    typeSet - backend type set
    statusId - status id

  Output:

  Return:
    status or null

  \*************************************************************************/

  public final static Status getStatus(TypeSet typeSet, Id statusId) throws BackendException
  {
    // One status by backend id within the type set, or null.
    checkLastUpdate("status");

    // get local status
    return getLocalDatabase(new StatusDatabaseHandler(),
                            condition("(backendType IN ("+typeSet.ordinal()+")) AND (backendId=?)",statusId.backend),
                            Filter.NONE
                           );
  }

  /*************************************************************************\

  Description:
    Get status by name.

  Input:
    typeSet - backend type set
    statusName - status name

  Output:

  Return:
    status or null

  \*************************************************************************/

  public final static Status getStatus(TypeSet typeSet, String statusName) throws BackendException
  {
    // Matches on name; statuses are unique per (backendType,projectId,name), so with several
    // projects the last matching row read wins.
    checkLastUpdate("status");

    // get local status
    return getLocalDatabase(new StatusDatabaseHandler(),
                            condition("(backendType IN ("+typeSet.ordinal()+")) AND (name=?)",statusName),
                            Filter.NONE
                           );
  }

  /*************************************************************************\

  Description:
    Get default status id.

  Input:
    typeSet - backend type set

  Output:

  Return:
    status id or NONE

  \*************************************************************************/

  public final static Id getDefaultStatusId(TypeSet typeSet) throws BackendException
  {
    // Picks the status id for new issues. A configured status name takes priority, and the
    // isDefault flag stored by the status update is used only when no name is configured. Returns
    // a new Id when neither finds a row.
    checkLastUpdate("status");

    /* get default status id from name configuration or by "isDefault" flag */
    String name = "";
    // Redmine is tested first, so for a set holding both backends the Redmine setting decides. A
    // set holding neither leaves name empty, which selects the isDefault branch.
    if      (typeSet.contains(Types.REDMINE))
    {
      name = Settings.Redmine.newIssueStatusName;
    }
    else if (typeSet.contains(Types.JIRA))
    {
      name = Settings.JIRA.newIssueStatusName;
    }
    Status status;
    // With a configured name such as "New" the query matches name='New'; with an empty setting it
    // matches isDefault=1 instead. Either way the type set still restricts the rows.
    if (!name.isEmpty())
    {
      status = getLocalDatabase(new StatusDatabaseHandler(),
                                condition("(backendType IN ("+typeSet.ordinal()+")) AND (name=?)",name),
                                Filter.NONE
                               );
    }
    else
    {
      status = getLocalDatabase(new StatusDatabaseHandler(),
                                condition("(backendType IN ("+typeSet.ordinal()+")) AND (isDefault=1)"),
                                Filter.NONE
                               );
    }

    // A fresh Id stands for no default status found.
    return (status != null) ? status.id : new Id();
  }

  /*************************************************************************\

  Description:
    Get status id of name.

  Input:
    statusName - status name or null

  Output:

  Return:
    status id or NONE

  \*************************************************************************/

  public final static Id getStatusId(String statusName)
  {
    // Searches both backends and drops lookup errors silently, giving a new Id when no status has
    // that name.
    Status status = null;
    try
    {
      status = getStatus(TypeSet.ALL,statusName);
    }
    catch (BackendException exception)
    {
      /* ignored */
    }

    // Returns the found status's id object itself.
    return (status != null) ? status.id : new Id();
  }

  /*************************************************************************\

  Description:
    Get status name.

  Input:
    typeSet - backend type set
    statusId - status id or NONE
    defaultName - default name

  Output:

  Return:
    status name or default name

  \*************************************************************************/

  public final static String getStatusName(TypeSet typeSet, Id statusId, String defaultName)
  {
    // Never throws: errors are printed and defaultName returned, as when the id matches no status.
    String name=defaultName;

    try
    {
      Status status=Backend.getStatus(typeSet,statusId);
      if (status != null) name=status.name;
    }
    catch (BackendException exception)
    {
      Timemine.printInternalError(exception);
    }

    return name;
  }

  /**
   * Uses the empty string as the fallback name.
   */
  public final static String getStatusName(TypeSet typeSet, Id statusId)
  {
    return getStatusName(typeSet,statusId,"");
  }

  /*************************************************************************\

  Description:
    Get sorted status transition list.

  Input:
    typeSet - backend type set
    issueId - issue id

  Output:

  Return:
    status transition list

  \*************************************************************************/

  public static StatusTransitionList getStatusTransitionList(TypeSet typeSet, Id issueId) throws BackendException
  {
    // Transitions stored for one issue, matched on the issueId column against issueId.backend.
    // GROUP BY name keeps one row per transition name, sorted without regard to case.
    checkLastUpdate("statusTransitions");

    // get status transition list
    final StatusTransitionList statusTransitionList = new StatusTransitionList();
    Backend.getLocalDatabase(new StatusTransitionDatabaseHandler()
    {
      @Override
      public void process(StatusTransition statusTransition)
      {
        statusTransitionList.add(statusTransition);
      }
    },
    condition("(backendType IN ("+typeSet.ordinal()+") AND (issueId=?))",issueId.backend),
    filter("GROUP BY name ORDER BY name COLLATE NOCASE ASC")
    );

    return statusTransitionList;
  }

  /**
   * Binds the backend field of a new ANY Id to issueId=?; this query has no flag that widens the
   * match for ANY.
   */
  public static StatusTransitionList getStatusTransitionList() throws BackendException
  {
    return getStatusTransitionList(TypeSet.ALL,new Id(Id.ANY));
  }

  /*************************************************************************\

  Description:
    Check if priorities exists.

  Input:
    typeSet - backend type set

  Output:

  Return:
    true iff priorities exists

  \*************************************************************************/

  public static boolean hasPriorities(TypeSet typeSet) throws BackendException
  {
    // Existence check for priorities of the given backends, stopping after the first row.
    checkLastUpdate("priorities");

    // get local priority
    final boolean[] result = new boolean[]{false};
    getLocalDatabase(new PriorityDatabaseHandler()
    {
      @Override
      public void process(Priority priority)
      {
        result[0] = true;
      }
    },
    condition("backendType IN ("+typeSet.ordinal()+")"),
    filter("LIMIT 0,1"));

    return result[0];
  }

  /**
   * Checks both backends.
   */
  public static boolean hasPriorities() throws BackendException
  {
    return hasPriorities(TypeSet.ALL);
  }

  /*************************************************************************\

  Description:
    Get sorted priority list.

  Input:
    typeSet - backend type set
    projectId - project id or ANY

  Output:

  Return:
    priority list

  \*************************************************************************/

  public static PriorityList getPriorityList(TypeSet typeSet, Id projectId) throws BackendException
  {
    // Priorities sorted without regard to case under a flag-first condition. When projectId is ANY
    // the flag is 1 and rows of every backend type pass; otherwise the type set is the only
    // restriction.
    checkLastUpdate("priorities");

    // get priority list of local database
    final PriorityList priorityList = new PriorityList();
    getLocalDatabase(new PriorityDatabaseHandler()
    {
      @Override
      public void process(Priority priority)
      {
        priorityList.add(priority);
      }
    },
    condition("? OR (backendType IN ("+typeSet.ordinal()+"))",projectId.isAny() ? 1 : 0),
    filter("ORDER BY name COLLATE NOCASE ASC")
    );

    return priorityList;
  }

  /**
   * Any project, so every priority row is read.
   */
  public static PriorityList getPriorityList() throws BackendException
  {
    return getPriorityList(TypeSet.ALL,new Id(Id.ANY));
  }

  /*************************************************************************\

  Description:
    Get priority.

  Input:
    typeSet - backend type set
    priorityId - priority id

  Output:

  Return:
    priority or null

  \*************************************************************************/

  public final static Priority getPriority(TypeSet typeSet, Id priorityId) throws BackendException
  {
    // One priority by backend id within the type set, or null.
    checkLastUpdate("priorities");

    // get local priority
    return getLocalDatabase(new PriorityDatabaseHandler(),
                            condition("(backendType IN ("+typeSet.ordinal()+")) AND (backendId=?)",priorityId.backend),
                            Filter.NONE
                           );
  }

  /*************************************************************************\

  Description:
    Get priority by name.

  Input:
    typeSet - backend type set
    priorityName - priority name

  Output:

  Return:
    priority or null

  \*************************************************************************/

  public final static Priority getPriority(TypeSet typeSet, String priorityName) throws BackendException
  {
    // Matches on name; priorities are unique on (backendType,name), so at most one row per backend
    // matches.
    checkLastUpdate("priorities");

    // get local priority
    return getLocalDatabase(new PriorityDatabaseHandler(),
                            condition("(backendType IN ("+typeSet.ordinal()+")) AND (name=?)",priorityName),
                            Filter.NONE
                           );
  }

  /*************************************************************************\

  Description:
    Get priority id by name.

  Input:
    typeSet - backend type set
    priorityName - priority name

  Output:

  Return:
    priority id or NONE

  \*************************************************************************/

  public final static Id getPriorityId(TypeSet typeSet, String priorityName) throws BackendException
  {
    // Looks the name up across both backends through TypeSet.ALL and returns a fresh Id when
    // nothing matches; lookup errors propagate.
    Priority priority = getPriority(TypeSet.ALL,priorityName);

    return (priority != null) ? priority.id : new Id();
  }

  /*************************************************************************\

  Description:
    Get priority name.

  Input:
    typeSet - backend type set
    priorityId - priority id or ANY/NONE

  Output:

  Return:
    priority name or default name

  \*************************************************************************/

  public final static String getPriorityName(TypeSet typeSet, Id priorityId, String defaultName) throws BackendException
  {
    /* get priority name */
    Priority priority = getPriority(typeSet,priorityId);

    // Errors propagate here, unlike getStatusName; only a missing row yields defaultName.
    return (priority != null) ? priority.name : defaultName;
  }

  /*************************************************************************\

  Description:
    Get default priority id.

  Input:
    typeSet - backend type set

  Output:

  Return:
    default priority id or NONE

  \*************************************************************************/

  public final static Id getDefaultPriorityId(TypeSet typeSet) throws BackendException
  {
    // Reads the isDefault column written by updateLocalDatabasePriorities. When several rows carry
    // isDefault=1, the last one read wins, and none gives a new Id.
    checkLastUpdate("priorities");

    // get default priority
    Priority priority = getLocalDatabase(new PriorityDatabaseHandler(),
                                          condition("(backendType IN ("+typeSet.ordinal()+")) AND (isDefault=1)"),
                                          Filter.NONE
                                         );

    return (priority != null) ? priority.id : new Id();
  }

  /*************************************************************************\

  Description:
    Check if activities exists.

  Input:
    typeSet - backend type set

  Output:

  Return:
    true iff activities exists

  \*************************************************************************/

  public static boolean hasActivities(TypeSet typeSet) throws BackendException
  {
    // Existence check for activities of the given backends, stopping after the first row.
    checkLastUpdate("activities");

    // get local activity
    final boolean[] result = new boolean[]{false};
    getLocalDatabase(new ActivityDatabaseHandler()
    {
      @Override
      public void process(Activity activity)
      {
        result[0] = true;
      }
    },
    condition("backendType IN ("+typeSet.ordinal()+")"),
    filter("LIMIT 0,1"));

    return result[0];
  }

  /**
   * Checks both backends.
   */
  public static boolean hasActivities() throws BackendException
  {
    return hasActivities(TypeSet.ALL);
  }

  /*************************************************************************\

  Description:
    Get sorted activity list.

  Input:
    typeSet - backend type set
    projectId - project id or ANY

  Output:

  Return:
    activity list

  \*************************************************************************/

  public static ActivityList getActivityList(TypeSet typeSet, Id projectId) throws BackendException
  {
    // Activities of the chosen backends, restricted by backend type only and sorted without regard
    // to case.
    checkLastUpdate("activities");

    /* get activity list */
    final ActivityList activityList = new ActivityList();
    getLocalDatabase(new ActivityDatabaseHandler()
    {
      @Override
      public void process(Activity activity)
      {
        activityList.add(activity);
      }
    },
    condition("backendType IN ("+typeSet.ordinal()+")"),
    filter("ORDER BY name COLLATE NOCASE ASC"));

    return activityList;
  }

  /**
   * Both backends.
   */
  public static ActivityList getActivityList() throws BackendException
  {
    return getActivityList(TypeSet.ALL,new Id(Id.ANY));
  }

  /*************************************************************************\

  Description:
    Get default activity id.

  Input:
    typeSet - backend type set

  Output:

  Return:
    default activity id or NONE

  \*************************************************************************/

  public final static Id getDefaultActivityId(TypeSet typeSet) throws BackendException
  {
    // Relies on the isDefault column the activity update stores. The last row with isDefault=1
    // wins, and a fresh Id means none is marked.
    checkLastUpdate("activities");

    /* get default activity */
    Activity activity = getLocalDatabase(new ActivityDatabaseHandler(),
                                          condition("(backendType IN ("+typeSet.ordinal()+")) AND (isDefault=1)"),
                                          Filter.NONE
                                         );

    // Returns the found activity's own id object.
    return (activity != null) ? activity.id : new Id();
  }

  /*************************************************************************\

  Description:
    Get activity by id.

  Input:
    typeSet - backend type set
    activityId - activity id

  Output:

  Return:
    activity or null

  \*************************************************************************/

  public final static Activity getActivity(TypeSet typeSet, Id activityId) throws BackendException
  {
    // One activity by backend id within the type set, or null.
    checkLastUpdate("activities");

    // get local activity
    return getLocalDatabase(new ActivityDatabaseHandler(),
                            condition("(backendType IN ("+typeSet.ordinal()+")) AND (backendId=?)",activityId.backend),
                            Filter.NONE
                           );
  }

  /*************************************************************************\

  Description:
    Get activity by name.

  Input:
    typeSet - backend type set
    activityName - activity name

  Output:

  Return:
    activity or null

  \*************************************************************************/

  public final static Activity getActivity(TypeSet typeSet, String activityName) throws BackendException
  {
    // Matches on name within the type set; the last matching row read wins.
    checkLastUpdate("activities");

    // get local activity
    return getLocalDatabase(new ActivityDatabaseHandler(),
                            condition("(backendType IN ("+typeSet.ordinal()+")) AND (name=?)",activityName),
                            Filter.NONE
                           );
  }

  /*************************************************************************\

  Description:
    Check if active, not deleted projects exists.

  Input:

  Output:

  Return:
    true iff projects exists

  \*************************************************************************/

  public static boolean hasProjects() throws BackendException
  {
    // Counts a project only if its status column equals ProjectStates.ACTIVE's value and no
    // projectsModified row marks it DELETED. The correlated subquery returns NULL when no such row
    // exists, and the DELETED enum is bound as its ordinal 3.
    checkLastUpdate("projects");

    // get local project
    final boolean[] result = new boolean[]{false};
    // Reads the projects view over projectsLocal, with LIMIT 0,1 so one qualifying row is enough.
    getLocalDatabase(new ProjectDatabaseHandler()
    {
      @Override
      public void process(Project project)
      {
        result[0] = true;
      }
    },
    condition("(status=?) AND ((SELECT rowid FROM projectsModified WHERE projectId=projects.id AND modifiedState=?) IS NULL)",ProjectStates.ACTIVE.getValue(),ModifiedStates.DELETED),
    filter("LIMIT 0,1"));

    return result[0];
  }

  /**
   * All active, not-deleted projects of every backend, sorted case-insensitively by name, under
   * the same two tests as hasProjects.
   */
  public static ProjectList getProjectList() throws BackendException
  {
    checkLastUpdate("projects");

    // get project list of local database
    final ProjectList projectList = new ProjectList();
    getLocalDatabase(new ProjectDatabaseHandler()
    {
      @Override
      public void process(Project project)
      {
        projectList.add(project);
      }
    },
    condition("(status=?) AND ((SELECT rowid FROM projectsModified WHERE projectId=projects.id AND modifiedState=?) IS NULL)",ProjectStates.ACTIVE.getValue(),ModifiedStates.DELETED),
    filter("ORDER BY name COLLATE NOCASE ASC")
    );

    return projectList;
  }

  /**
   * Lets the caller supply the handler, for instance one that overrides process or builds another
   * entity type. Projects marked DELETED are excluded exactly as in the other lookups.
   */
  public final static Project getProject(TypeSet typeSet, Id projectId, DataBaseHandler<Project> handler) throws BackendException
  {
    checkLastUpdate("projects");

    // get local project
    return getLocalDatabase(handler,
                            condition("(backendType IN ("+typeSet.ordinal()+")) AND (backendId=?) AND ((SELECT rowid FROM projectsModified WHERE projectId=projects.id AND modifiedState=?) IS NULL)",projectId.backend,ModifiedStates.DELETED),
                            Filter.NONE
                           );
  }

  /**
   * One project by backend id within the type set, hiding projects that a projectsModified row
   * marks DELETED.
   */
  public static Project getProject(TypeSet typeSet, Id projectId) throws BackendException
  {
    checkLastUpdate("projects");

    // get local project
    return getLocalDatabase(new ProjectDatabaseHandler(),
                            condition("(backendType IN ("+typeSet.ordinal()+")) AND (backendId=?) AND ((SELECT rowid FROM projectsModified WHERE projectId=projects.id AND modifiedState=?) IS NULL)",projectId.backend,ModifiedStates.DELETED),
                            Filter.NONE
                           );
  }

  /**
   * Same lookup with the backend id given as a plain int, which binds with setInt.
   */
  public static Project getProject(TypeSet typeSet, int backendId) throws BackendException
  {
    checkLastUpdate("projects");

    // get local project
    return getLocalDatabase(new ProjectDatabaseHandler(),
                            condition("(backendType IN ("+typeSet.ordinal()+")) AND (backendId=?) AND ((SELECT rowid FROM projectsModified WHERE projectId=projects.id AND modifiedState=?) IS NULL)",backendId,ModifiedStates.DELETED),
                            Filter.NONE
                           );
  }

  /**
   * The one name is bound twice, once for each placeholder, so "ABC" finds a project whose short
   * name or full name is ABC. Deleted projects stay hidden.
   */
  public static Project getProject(TypeSet typeSet, String name) throws BackendException
  {
    checkLastUpdate("projects");

    // get project by short name or name
    return getLocalDatabase(new ProjectDatabaseHandler(),
                            condition("(backendType IN ("+typeSet.ordinal()+")) AND ((shortName=?) OR (name=?)) AND ((SELECT rowid FROM projectsModified WHERE projectId=projects.id AND modifiedState=?) IS NULL)",name,name,ModifiedStates.DELETED),
                            Filter.NONE
                           );
  }

  /*************************************************************************\

  Description:
    Get project id by name.

  Input:
    name - project name/short name or null

  Output:

  Return:
    project id or NONE

  \*************************************************************************/

  public final static Id getProjectId(String name) throws BackendException
  {
    // Searches both backends by short name or name; errors propagate and a miss yields a fresh Id.
    Project project = getProject(TypeSet.ALL,name);

    return (project != null) ? project.id : new Id();
  }

  /**
   * Both backends, matching either short name or name.
   */
  public final static Project getProject(String name) throws BackendException
  {
    return getProject(TypeSet.ALL,name);
  }

  /*************************************************************************\

  Description:
    Check if project modifieds exists.

  Input:

  Output:

  Return:
    true iff project modifieds exists

  \*************************************************************************/

  public final static boolean hasProjectModifieds()
  {
    // check if project modifieds exists
    final boolean[] result = new boolean[]{false};
    // True as soon as one row with a non-null modifiedId is read. Errors are printed and reported
    // as false.
    try
    {
      getLocalDatabase(new ProjectModifiedDatabaseHandler()
      {
        public void process(ProjectModified projectModified)
        {
          result[0] = true;
        }
      },
      condition("modifiedId IS NOT NULL"),
      filter("LIMIT 0,1"));
    }
    catch (BackendException exception)
    {
      Timemine.printInternalError(exception);
    }

    return result[0];
  }

  /**
   * Returns the modification row with the smallest modifiedId, or null. static synchronized locks
   * Backend.class, so this never runs at the same time as getIssueModified or
   * getTimeEntryModified.
   */
  synchronized public final static ProjectModified getProjectModified()
  {
    ProjectModified projectModified=null;

    // get project modified
    try
    {
      projectModified=getLocalDatabase(new ProjectModifiedDatabaseHandler(),
                                       Condition.NONE,
                                       filter("ORDER BY modifiedId ASC LIMIT 0,1")
                                      );
    }
    catch (BackendException exception)
    {
      Timemine.printInternalError(exception);
    }

    return projectModified;
  }

  /*************************************************************************\

  Description:
    Get sum of estimated durations of top-level issues in project and all
    sub-projects.

  Input:

  Output:

  Return:
    sum of estimated durations

  \*************************************************************************/

  public static long getEstimatedDurationSum(TypeSet typeSet, Id projectId, Id userId)
  {
    // Sums the estimated durations of top-level issues, those with parentId=0, in a project and
    // all its sub-projects. The sum is restricted to the chosen backends, and errors are printed
    // and leave the result at 0.
    long sum = 0l;

    // checkLastUpdate throws nothing, so it sits outside the try.
    checkLastUpdate("projects");

    // get sum of estimated durations
    try
    {
      // The recursive CTE starts from the bound project and keeps adding projects whose parentId
      // is already collected, skipping projects marked DELETED. UNION drops rows already present,
      // so it stops when no new id appears. Project 5 with children 7 and 9, and 11 under 7,
      // yields {5,7,9,11}. projectId binds VALUES(?) and DELETED binds modifiedState=?, because
      // the condition text has no placeholders of its own.
      sum = getLocalDatabase("issues",
                             "WITH RECURSIVE"
                             +"   subProjects(backendId) AS"
                             +"   ("
                             +"     VALUES(?)"
                             +"     UNION SELECT projects.backendId FROM projects,subProjects WHERE projects.parentId=subProjects.backendId AND ((SELECT rowid FROM projectsModified WHERE projectId=projects.id AND modifiedState=?) IS NULL)"
                             +"  )",
                             "SUM(estimatedDuration)",
                             condition("    (backendType IN ("+typeSet.ordinal()+")) AND (projectId IN subProjects) AND (parentId=0) ",projectId,ModifiedStates.DELETED),
                             Filter.NONE,
                             0l
                            );
    }
    catch (BackendException exception)
    {
      Timemine.printInternalError(exception);
    }

    return sum;
  }

  /*************************************************************************\

  Description:
    Check if members exists.

  Input:
    typeSet - backend type set

  Output:

  Return:
    true iff members exists

  \*************************************************************************/

  public static boolean hasMembers(TypeSet typeSet) throws BackendException
  {
    // Existence check for members of the given backends, stopping after the first row.
    checkLastUpdate("members");

    // get local member
    final boolean[] result = new boolean[]{false};
    getLocalDatabase(new MemberDatabaseHandler()
    {
      @Override
      public void process(Member member)
      {
        result[0] = true;
      }
    },
    condition("backendType IN ("+typeSet.ordinal()+")"),
    filter("LIMIT 0,1"));

    return result[0];
  }

  /**
   * Checks both backends.
   */
  public static boolean hasMembers() throws BackendException
  {
    return hasMembers(TypeSet.ALL);
  }

  /**
   * Members of one project, sorted by last then first name, whose role is 0 or in roleIdList. An
   * ANY project binds the flag 1, which admits every member of every backend and project.
   */
  public static MemberList getMemberList(TypeSet typeSet, Id projectId, List<Id> roleIdList) throws BackendException
  {
    checkLastUpdate("members");

    // get id strings
    StringBuilder roleIdsString = new StringBuilder();
    // Role backend ids are written into the SQL as text, so roles [3,8] become "3,8" inside roleId
    // IN (...). An empty list leaves an empty IN list, while roleId=0 still matches.
    for (Id roleId : roleIdList)
    {
      if (roleIdsString.length() > 0) roleIdsString.append(',');
      roleIdsString.append(roleId.backend);
    }

    // get sorted member list
    final MemberList memberList = new MemberList();
    // Each member row becomes one entry of the returned list.
    getLocalDatabase(new MemberDatabaseHandler()
    {
      @Override
      public void process(Member member)
      {
        memberList.add(member);
      }
    },
    condition("? OR ((backendType IN ("+typeSet.ordinal()+")) AND (projectId=?) AND ((roleId=0) OR (roleId IN ("+roleIdsString+"))))",projectId.isAny() ? 1 : 0,projectId.backend),
    filter("ORDER BY lastName,firstName ASC"));

    return memberList;
  }

  /**
   * ANY gives the shared Member.ANY and NONE gives null, both without a query; any other id is
   * looked up by backend id within the type set. checkLastUpdate runs in all three cases.
   */
  public final static Member getMember(TypeSet typeSet, Id memberId) throws BackendException
  {
    checkLastUpdate("members");
    Member member;

    if      (memberId.isAny())
    {
      member = Member.ANY;
    }
    else if (memberId.isNone())
    {
      member = null;
    }
    else
    {
      member = getLocalDatabase(new MemberDatabaseHandler(),
                                condition("(backendType IN ("+typeSet.ordinal()+")) AND (backendId=?)",memberId.backend),
                                Filter.NONE
                               );
    }

    return member;
  }

  /*************************************************************************\

  Description:
    Check if issue is assigned to current user.

  Input:
    backendType - backend type
    projectId - project id
    memberId - member id

  Output:

  Return:
    true iff user is assigned, false otherwise

  \*************************************************************************/

  public static boolean isAssignedToCurrentUser(Types backendType, Id projectId, Id memberId)
  {
    // Asks the driver of backendType for the current member of the project. Any BackendException
    // or InterruptedException is dropped and counted as not assigned.
    Member member = null;

    try
    {
      // get current member
      member = backendDrivers.get(backendType).getCurrentMember(projectId);
    }
    catch (BackendException|InterruptedException exception)
    {
    }

    // A missing current member gives false; otherwise the answer is whether its id equals
    // memberId.
    return (member != null) && member.id.equals(memberId);
  }

  /*************************************************************************\

  Description:
    Check if versions exists.

  Input:
    typeSet - backend type set

  Output:

  Return:
    true iff versions exists

  \*************************************************************************/

  public static boolean hasVersions(TypeSet typeSet) throws BackendException
  {
    // Existence check for versions of the given backends, stopping after the first row.
    checkLastUpdate("versions");

    // get local version
    final boolean[] result = new boolean[]{false};
    getLocalDatabase(new VersionDatabaseHandler()
    {
      @Override
      public void process(Version version)
      {
        result[0] = true;
      }
    },
    condition("backendType IN ("+typeSet.ordinal()+")"),
    filter("LIMIT 0,1"));

    return result[0];
  }

  /**
   * Checks both backends.
   */
  public static boolean hasVersions() throws BackendException
  {
    return hasVersions(TypeSet.ALL);
  }

  /**
   * Versions of one project, or all rows when the project is ANY through the flag-first pattern.
   * ORDER BY name has no COLLATE, so the sort is case-sensitive.
   */
  public static VersionList getVersionList(TypeSet typeSet, Id projectId) throws BackendException
  {
    checkLastUpdate("versions");

    // get sorted version list
    final VersionList versionList = new VersionList();
    getLocalDatabase(new VersionDatabaseHandler()
    {
      @Override
      public void process(Version version)
      {
        versionList.add(version);
      }
    },
    condition("? OR ((backendType IN ("+typeSet.ordinal()+")) AND (projectId=?))",projectId.isAny() ? 1 : 0,projectId.backend),
    filter("ORDER BY name ASC"));

    return versionList;
  }

  /**
   * ANY gives Version.ANY and NONE gives Version.NONE, both without a query. Unlike getMember, a
   * NONE id never yields null.
   */
  public final static Version getVersion(TypeSet typeSet, Id versionId) throws BackendException
  {
    checkLastUpdate("versions");
    Version version;

    if      (versionId.isAny())
    {
      version = Version.ANY;
    }
    else if (versionId.isNone())
    {
      version = Version.NONE;
    }
    else
    {
      version = getLocalDatabase(new VersionDatabaseHandler(),
                                 condition("(backendType IN ("+typeSet.ordinal()+")) AND (backendId=?)",versionId.backend),
                                 Filter.NONE
                                );
    }

    return version;
  }

  /*************************************************************************\

  Description:
    Check if issues exists.

  Input:
    typeSet - backend type set

  Output:

  Return:
    true iff issues exists

  \*************************************************************************/

  public static boolean hasIssues(TypeSet typeSet) throws BackendException
  {
    // Existence check for issues of the given backends, stopping after the first row.
    checkLastUpdate("issues");

    // The flag lives in a one-element array so the anonymous handler can set it.
    final boolean[] result = new boolean[]{false};
    // The column is written issues.backendType because the handler's SELECT may involve more than
    // one table with such a column.
    getLocalDatabase(new IssueDatabaseHandler()
    {
      @Override
      public void process(Issue issue)
      {
        result[0] = true;
      }
    },
    condition("issues.backendType IN ("+typeSet.ordinal()+")"),
    filter("LIMIT 0,1"));

    return result[0];
  }

  /**
   * Checks both backends.
   */
  public static boolean hasIssues() throws BackendException
  {
    return hasIssues(TypeSet.ALL);
  }

  /*************************************************************************\

  Description:
    Get sorted issue list.

  Input:
    typeSet - backend type set
    projectId - project id or ANY
    activeOnly - true to get issues with active status only

  Output:

  Return:
    issue list

  \*************************************************************************/

  public static IssueList getIssueList(TypeSet typeSet, Id projectId, final boolean activeOnly) throws BackendException
  {
    // Returns issues of the chosen backends, sorted case-insensitively by summary. It can narrow
    // them to one project together with all its sub-projects, and optionally to issues whose
    // status is configured as active.
    checkLastUpdate("issues");

    // get active status set
    final HashSet<Id> activeStatusIds = new HashSet<Id>();
    // Turns the configured active status names into ids. The set is built in every call, but the
    // per-row test only consults it when activeOnly is true.
    for (Status status : Backend.getStatusList(typeSet))
    {
      if (Settings.issueActiveStatusSet.contains(status.name))
      {
        activeStatusIds.add(status.id);
      }
    }

    // get sorted issue list of project and sub-projects
    final IssueList issueList = new IssueList();
    // For a specific project, the recursive P starts at (projectId,0) and follows
    // projects.parentId links downward, so issues of the project and of every sub-project match.
    // For ANY, the leading flag 1 admits issues of every project.
    getLocalDatabase(new IssueDatabaseHandler()
    {
      @Override
      public void process(Issue issue)
      {
        // Status filtering happens in Java after the query, so inactive issues are still read and
        // then skipped.
        if (!activeOnly || activeStatusIds.contains(issue.statusId))
        {
          issueList.add(issue);
        }
      }
    },
    condition("    (issues.backendType IN ("+typeSet.ordinal()+"))"
             +" AND (? OR projectId IN (WITH RECURSIVE P(backendId,parentId) AS (VALUES(?,0) UNION ALL SELECT projects.backendId,projects.parentId FROM projects,P WHERE projects.parentId=P.backendId) SELECT backendId FROM P                       ) "
             +"   )",
             projectId.isAny() ? 1 : 0,
             projectId.backend
           ),
    filter("ORDER BY summary COLLATE NOCASE ASC")
    );

    return issueList;
  }

  /**
   * All issues, active or not.
   */
  public final static IssueList getIssueList(TypeSet typeSet, Id projectId) throws BackendException
  {
    return getIssueList(typeSet,projectId,false);
  }

  /**
   * Both backends, any project, all statuses.
   */
  public final static IssueList getIssueList() throws BackendException
  {
    return getIssueList(TypeSet.ALL,new Id(Id.ANY),false);
  }

  /*************************************************************************\

  Description:
    Get issue by backend id.

  Input:
    typeSet - backend type set
    issueId - issue id

  Output:

  Return:
    issue or null

  \*************************************************************************/

  public static Issue getIssue(TypeSet typeSet, Id issueId) throws BackendException
  {
    // The id must carry a backend part (asserted only with assertions on); the lookup matches
    // backendId and keeps the first row through LIMIT 0,1.
    assert(issueId.hasBackend());
    checkLastUpdate("issues");

    // get local issue
    return getLocalDatabase(new IssueDatabaseHandler(),
                            condition("    (backendType IN ("+typeSet.ordinal()+")) AND (backendId=?) ",issueId.backend),
                            filter("LIMIT 0,1")
                           );
  }

  /*************************************************************************\

  Description:
    Get origin issue by id or backend id.

  Input:
    typeSet - backend type set
    issueId - issue id

  Output:

  Return:
    issue or null

  \*************************************************************************/

  public static Issue getIssueOrigin(TypeSet typeSet, Id issueId) throws BackendException
  {
    // Fetches the issue freshly from its backend. It first finds the local row by local id to
    // learn which backend owns it, then has that backend's driver load issueId. The result is null
    // when issueId has no backend part or no local row matches.
    checkLastUpdate("issues");

    // Without a backend part there is nothing to load remotely, so the method returns null without
    // querying.
    if (issueId.hasBackend())
    {
      // get local issue
      Issue issue = getLocalDatabase(new IssueDatabaseHandler(),
                                     condition("    (backendType IN ("+typeSet.ordinal()+")) AND (id=?)",issueId.local),
                                     filter("LIMIT 0,1")
                                    );

      // get backend issue
      return (issue != null) ? backendDrivers.get(issue.backendType).loadIssue(issueId) : null;
    }

    // Reached only when issueId lacks a backend part.
    return null;
  }

  /*************************************************************************\

  Description:
    Get issue by backend id.

  Input:
    typeSet - backend type set
    backendId - backend id

  Output:

  Return:
    issue or null

  \*************************************************************************/

  public static Issue getIssue(TypeSet typeSet, int backendId) throws BackendException
  {
    // One issue by backend id given as a plain int, within the type set.
    checkLastUpdate("issues");

    // get local issue
    return getLocalDatabase(new IssueDatabaseHandler(),
                            condition("    (backendType IN ("+typeSet.ordinal()+")) AND (backendId=?)",backendId),
                            Filter.NONE
                           );
  }

  /*************************************************************************\

  Description:
    Get issue by summary.

  Input:
    typeSet - backend type set
    name - issue name

  Output:

  Return:
    issue or null

  \*************************************************************************/

  public static Issue getIssue(TypeSet typeSet, String name) throws BackendException
  {
    // Exact match on summary with SQLite's default case-sensitive comparison; if several issues
    // share a summary, the last row read wins.
    checkLastUpdate("issues");

    // get local issue
    return getLocalDatabase(new IssueDatabaseHandler(),
                            condition("    (backendType IN ("+typeSet.ordinal()+")) AND (summary=?)",name),
                            Filter.NONE
                           );
  }

  /**
   * Same summary lookup, returning the id or a fresh Id when no issue has that summary.
   */
  public static Id getIssueId(TypeSet typeSet, String name) throws BackendException
  {
    checkLastUpdate("issues");

    // get local issue
    Issue issue = getLocalDatabase(new IssueDatabaseHandler(),
                                   condition("    (backendType IN ("+typeSet.ordinal()+")) AND (summary=?)",name),
                                   Filter.NONE
                                  );
    // Returns the found issue's own id object.
    return (issue != null) ? issue.id : new Id();
  }

  /*************************************************************************\

  Description:
    Get status transition by id.

  Input:
    typeSet - backend type set
    statusTransitionId - status transition id

  Output:

  Return:
    status transition or null

  \*************************************************************************/

  public final static StatusTransition getStatusTransition(TypeSet typeSet, Id statusTransitionId) throws BackendException
  {
    // One transition by backend id within the type set, or null. Note that it checks the "status"
    // update stamp.
    checkLastUpdate("status");

    // get local status transition
    return getLocalDatabase(new StatusTransitionDatabaseHandler(),
                            condition("(backendType IN ("+typeSet.ordinal()+")) AND (backendId=?)",statusTransitionId.backend),
                            Filter.NONE
                           );
  }

  /*************************************************************************\

  Description:
    Check if issues modifieds exists.

  Input:

  Output:

  Return:
    true iff issue modified exists

  \*************************************************************************/

  public final static boolean hasIssueModifieds()
  {
    // check if issue modifieds exists
    final boolean[] result = new boolean[]{false};
    // True as soon as one row with a non-null modifiedId is read. Errors are printed and reported
    // as false.
    try
    {
      getLocalDatabase(new IssueModifiedDatabaseHandler()
      {
        public void process(IssueModified issueModified)
        {
          result[0] = true;
        }
      },
      condition("modifiedId IS NOT NULL"),
      filter("LIMIT 0,1"));
    }
    catch (BackendException exception)
    {
      Timemine.printInternalError(exception);
    }

    return result[0];
  }

  /**
   * The modification with the smallest modifiedId, or null. It shares the Backend.class monitor
   * with the other two get*Modified methods.
   */
  synchronized public final static IssueModified getIssueModified()
  {
    IssueModified issueModified=null;

    // get issue modified
    try
    {
      issueModified=getLocalDatabase(new IssueModifiedDatabaseHandler(),
                                     Condition.NONE,
                                     filter("ORDER BY modifiedId ASC LIMIT 0,1")
                                    );
    }
    catch (BackendException exception)
    {
      Timemine.printInternalError(exception);
    }

    return issueModified;
  }

  /**
   * Entries of today for both backends and every project, issue and user.
   */
  public static final TimeEntryList getTimeEntryListToday() throws BackendException
  {
    return getTimeEntryList(SpentOn.today());
  }

  /**
   * True as soon as one time-entry modification with a non-null modifiedId is read. Errors print
   * both the internal error and its stack trace and are reported as false.
   */
  public static final boolean hasModifiedTimeEntries()
  {
    // check if time entry modifieds exists
    final boolean[] result = new boolean[]{false};
    try
    {
      getLocalDatabase(new TimeEntryModifiedDatabaseHandler()
      {
        public void process(TimeEntryModified timeEntryModified)
        {
          result[0] = true;
        }
      },
      condition("modifiedId IS NOT NULL"),
      filter("LIMIT 0,1"));
    }
    catch (BackendException exception)
    {
      Timemine.printInternalError(exception);
      Timemine.printStackTrace(exception);
    }

    return result[0];
  }

  /**
   * The time-entry modification with the smallest modifiedId, or null, under the Backend.class
   * monitor.
   */
  synchronized public final static TimeEntryModified getTimeEntryModified()
  {
    TimeEntryModified timeEntryModified=null;

    // get time entry modified
    try
    {
      timeEntryModified=getLocalDatabase(new TimeEntryModifiedDatabaseHandler(),
                                         Condition.NONE,
                                         filter("ORDER BY modifiedId ASC LIMIT 0,1")
                                        );
    }
    catch (BackendException exception)
    {
      Timemine.printInternalError(exception);
    }

    return timeEntryModified;
  }

  /*************************************************************************\

  Description:
    Get start date (first time entry date) from local database.

  Input:

  Output:

  Return:
    start date (first time entry date)

  \*************************************************************************/

  public final static Date getTimeEntryStartDate() throws BackendException
  {
    // Finds the earliest spentOn among all time entries of every backend, through ORDER BY spentOn
    // ASC LIMIT 0,1.
    checkLastUpdate("timeEntries");

    // get local time entry by order by date
    TimeEntry timeEntry = getLocalDatabase(new TimeEntryDatabaseHandler(),
                                           Condition.NONE,
                                           filter("ORDER BY spentOn ASC LIMIT 0,1")
                                          );

    // An empty table yields the current date and time, so callers get now instead of null.
    return (timeEntry != null) ? timeEntry.spentOn.getDate() : new Date();
  }

  /*************************************************************************\

  Description:
    Get duration sum.

  Input:
    typeSet - backend type set
    projectId - project id or ANY
    issueId - issue id or ANY
    userId - user id or ANY
    fromDate - from date or null for any
    toDate - to date or null for any

  Output:

  Return:
    sum of spent duration

  \*************************************************************************/

  public final static long getDurationSum(TypeSet typeSet, Id projectId, Id issueId, Id userId, Date fromDate, Date toDate)
  {
    // Sums the durations of time entries matching backend types, project with sub-projects, issue
    // with sub-issues, user, and an inclusive day range. A null fromDate or toDate leaves that end
    // open, and errors are printed and leave the result at 0.
    long result = 0L;

    // Called outside the try because it throws nothing.
    checkLastUpdate("timeEntries");

    // get sum of spent durations
    try
    {
      // Placeholder order: both VALUES(?) seeds of the prefix come first, then the condition's
      // eight. Each flag of 1 (ANY id or null date) makes its clause true. Dates become epoch
      // seconds and are compared as local calendar days, so a toDate of 1,500,000 ms binds 1500.
      // issue 10 with sub-issue 12 yields subIssues {10,12}, and a NONE project or issue seeds 0.
      result = getLocalDatabase("timeEntries",
                                "WITH RECURSIVE"
                                +"   subProjects(backendId) AS"
                                +"   ("
                                +"     VALUES(?)"
                                +"     UNION SELECT projects.backendId FROM projects,subProjects WHERE (projects.parentId=subProjects.backendId)"
                                +"  ),"
                                +"  subIssues(backendId) AS"
                                +"   ("
                                +"    VALUES(?)"
                                +"     UNION SELECT issues.backendId FROM issues,subIssues WHERE (issues.parentId=subIssues.backendId)"
                                +"  )",
                                "SUM(duration)",
                                condition("    (backendType IN ("+typeSet.ordinal()+")) "
                                          +"AND (? OR (projectId IN subProjects)) "
                                          +"AND (? OR (issueId IN subIssues)) "
                                          +"AND (? OR (userId=?)) "
                                          +"AND (? OR (DATE(spentOn,'unixepoch','localtime') >= DATE(?,'unixepoch','localtime'))) "
                                          +"AND (? OR (DATE(spentOn,'unixepoch','localtime') <= DATE(?,'unixepoch','localtime'))) "
                                          ,
                                          !projectId.isNone() ? projectId.backend : 0,
                                          !issueId.isNone() ? issueId.backend : 0,
                                          projectId.isAny() ? 1 : 0,
                                          issueId.isAny() ? 1 : 0,
                                          userId.isAny() ? 1 : 0,
                                          userId.backend,
                                          (fromDate == null) ? 1 : 0,
                                          (fromDate != null) ? fromDate.getTime()/1000 : 0L,
                                          (toDate == null) ? 1 : 0,
                                          (toDate != null) ? toDate.getTime()/1000 : 0L
                                         ),
                                Filter.NONE,
                                0l
                               );
    }
    catch (BackendException exception)
    {
      Timemine.printInternalError(exception);
    }

    return result;
  }

  /**
   * Converts both days with getDate, so fromDay and toDay must not be null.
   */
  public final static long getDurationSum(TypeSet typeSet, Id projectId, Id issueId, Id userId, SpentOn fromDay, SpentOn toDay)
  {
    return getDurationSum(typeSet,projectId,issueId,userId,fromDay.getDate(),toDay.getDate());
  }

  /**
   * Any user.
   */
  public final static long getDurationSum(TypeSet typeSet, Id projectId, Id issueId, SpentOn fromDay, SpentOn toDay)
  {
    return getDurationSum(typeSet,projectId,issueId,new Id(Id.ANY),fromDay,toDay);
  }

  /**
   * A single day used as both ends of the range.
   */
  public final static long getDurationSum(TypeSet typeSet, Id projectId, Id issueId, Id userId, SpentOn day)
  {
    return getDurationSum(typeSet,projectId,issueId,userId,day,day);
  }

  /**
   * Any user, with Date bounds; null bounds leave the range open.
   */
  public final static long getDurationSum(TypeSet typeSet, Id projectId, Id issueId, Date fromDate, Date toDate)
  {
    return getDurationSum(typeSet,projectId,issueId,new Id(Id.ANY),fromDate,toDate);
  }

  /**
   * Any user, one day.
   */
  public final static long getDurationSum(TypeSet typeSet, Id projectId, Id issueId, SpentOn day)
  {
    return getDurationSum(typeSet,projectId,issueId,new Id(Id.ANY),day);
  }

  /**
   * The (Date) casts pick the Date overload, which a bare null could not choose between Date and
   * SpentOn. Both bounds are open, so every date counts.
   */
  public final static long getDurationSum(TypeSet typeSet, Id projectId, Id issueId, Id userId)
  {
    return getDurationSum(typeSet,projectId,issueId,userId,(Date)null,(Date)null);
  }

  /**
   * Any user, any date.
   */
  public final static long getDurationSum(TypeSet typeSet, Id projectId, Id issueId)
  {
    return getDurationSum(typeSet,projectId,issueId,new Id(Id.ANY));
  }

  /**
   * Any issue, any user, any date.
   */
  public final static long getDurationSum(TypeSet typeSet, Id projectId)
  {
    return getDurationSum(typeSet,projectId,new Id(Id.ANY));
  }

  /**
   * Both backends, any project and issue, between two days.
   */
  public final static long getDurationSum(SpentOn fromDate, SpentOn toDate)
  {
    return getDurationSum(TypeSet.ALL,new Id(Id.ANY),new Id(Id.ANY),fromDate,toDate);
  }

  /**
   * Both backends, all projects, one day.
   */
  public final static long getDurationSum(SpentOn spentOn)
  {
    return getDurationSum(spentOn,spentOn);
  }

  // get duration sum of today
  public final static long getTimeEntryTodayDurationSum()
  {
    // Today's total across both backends, all projects, issues and users.
    return getDurationSum(SpentOn.today());
  }

  /**
   * Time entries sorted by spentOn. Unlike getDurationSum, projectId and issueId are compared
   * directly, without sub-projects or sub-issues. Each flag of 1 (ANY id or null day) disables its
   * clause, and day bounds are compared as local calendar dates from epoch seconds.
   */
  public static TimeEntryList getTimeEntryList(TypeSet typeSet, Id projectId, Id issueId, Id userId, SpentOn fromDate, SpentOn toDate) throws BackendException
  {
    // Marks the timeEntries check interval before reading.
    checkLastUpdate("timeEntries");

    // get sorted time entry list
    final TimeEntryList timeEntryList = new TimeEntryList();
    // Each row becomes one entry of the returned list, in spentOn order.
    getLocalDatabase(new TimeEntryDatabaseHandler()
    {
      @Override
      public void process(TimeEntry timeEntry)
      {
        timeEntryList.add(timeEntry);
      }
    },
    condition("    (backendType IN ("+typeSet.ordinal()+")) "
              +"AND (? OR (projectId=?)) "
              +"AND (? OR (issueId=?)) "
              +"AND (? OR (userId=?)) "
              +"AND (? OR (DATE(spentOn,'unixepoch','localtime') >= DATE(?,'unixepoch','localtime'))) "
              +"AND (? OR (DATE(spentOn,'unixepoch','localtime') <= DATE(?,'unixepoch','localtime'))) "
              ,
              projectId.isAny() ? 1 : 0,
              projectId.backend,
              issueId.isAny() ? 1 : 0,
              issueId.backend,
              userId.isAny() ? 1 : 0,
              userId.backend,
              (fromDate == null) ? 1 : 0,
              (fromDate != null) ? fromDate.getTime()/1000 : 0L,
              (toDate == null) ? 1 : 0,
              (toDate != null) ? toDate.getTime()/1000 : 0L
             ),
    filter("ORDER BY spentOn ASC")
    );

    return timeEntryList;
  }

  /**
   * One day as both bounds; a null spentOn opens both ends.
   */
  public static TimeEntryList getTimeEntryList(TypeSet typeSet, Id projectId, Id issueId, Id userId, SpentOn spentOn) throws BackendException
  {
    return getTimeEntryList(typeSet,projectId,issueId,userId,spentOn,spentOn);
  }

  /**
   * Any user.
   */
  public static TimeEntryList getTimeEntryList(TypeSet typeSet, Id projectId, Id issueId, SpentOn fromDate, SpentOn toDate) throws BackendException
  {
    return getTimeEntryList(typeSet,projectId,issueId,new Id(Id.ANY),fromDate,toDate);
  }

  /**
   * Any user and one day.
   */
  public static TimeEntryList getTimeEntryList(TypeSet typeSet, Id projectId, Id issueId, SpentOn spentOn) throws BackendException
  {
    return getTimeEntryList(typeSet,projectId,issueId,spentOn,spentOn);
  }

  /**
   * Both backends, any project and issue, inclusive day range.
   */
  public final static TimeEntryList getTimeEntryList(SpentOn fromDate, SpentOn toDate) throws BackendException
  {
    return getTimeEntryList(TypeSet.ALL,new Id(Id.ANY),new Id(Id.ANY),fromDate,toDate);
  }

  /**
   * Both backends, all projects and issues, one day.
   */
  public final static TimeEntryList getTimeEntryList(SpentOn day) throws BackendException
  {
    return getTimeEntryList(TypeSet.ALL,new Id(Id.ANY),new Id(Id.ANY),day);
  }

  /**
   * The null SpentOn turns both date flags to 1, so every time entry of both backends is returned,
   * ordered by spentOn.
   */
  public final static TimeEntryList getTimeEntryList() throws BackendException
  {
    return getTimeEntryList(TypeSet.ALL,new Id(Id.ANY),new Id(Id.ANY),null);
  }

  /**
   * Defaults to today.
   */
  public final static TimeEntryList getTimeEntryList(TypeSet typeSet, Id projectId, Id issueId) throws BackendException
  {
    return getTimeEntryList(typeSet,projectId,issueId,SpentOn.today());
  }

  /*************************************************************************\

  Description:
    Get time entry.

  Input:
    typeSet - backend type set
    timeEntryId - time entry id

  Output:

  Return:
    time entry or null

  \*************************************************************************/

  public final static TimeEntry getTimeEntry(TypeSet typeSet, Id timeEntryId) throws BackendException
  {
    // Requires a backend part (asserted) and looks up by backendId, keeping the first row through
    // LIMIT 0,1.
    assert(timeEntryId.hasBackend());
    checkLastUpdate("timeEntries");

    // get local time entry
    return getLocalDatabase(new TimeEntryDatabaseHandler(),
                            condition("    (backendType IN ("+typeSet.ordinal()+")) AND (backendId=?)",timeEntryId.backend),
                            filter("LIMIT 0,1"));
  }

  /**
   * Fetches a time entry freshly from its backend. The local row, found by local id, supplies the
   * owning backend plus the project and issue ids that loadTimeEntry needs. The result is null
   * without a backend part or a local row.
   */
  public static TimeEntry getTimeEntryOrigin(TypeSet typeSet, Id timeEntryId) throws BackendException
  {
Dprintf.dprintf("xxxxxxxxxxxx");
    checkLastUpdate("timeEntries");

    // Without a backend part there is nothing to fetch remotely.
    if (timeEntryId.hasBackend())
    {
      // get local time entry
      TimeEntry timeEntry = getLocalDatabase(new TimeEntryDatabaseHandler(),
                                             condition("    (backendType IN ("+typeSet.ordinal()+")) AND (id=?)",timeEntryId.local),
                                             filter("LIMIT 0,1")
                                            );
Dprintf.dprintf("timeEntry=%s",timeEntry);

      // get backend time entry
      return (timeEntry != null) ? backendDrivers.get(timeEntry.backendType).loadTimeEntry(timeEntry.projectId,timeEntry.issueId,timeEntryId) : null;
    }

    // Reached only when timeEntryId lacks a backend part.
    return null;
  }

  /**
   * Instance method returning the latest entry of the given local calendar day: the day is matched
   * through DATE(...,'localtime') and spentOn DESC LIMIT 0,1 picks the newest. No checkLastUpdate
   * call is made here.
   */
  public final TimeEntry getTimeEntry(TypeSet typeSet, SpentOn spentOn) throws BackendException
  {
    // get latest local time entry of day
    return getLocalDatabase(new TimeEntryDatabaseHandler(),
                            condition("    (backendType IN ("+typeSet.ordinal()+")) "
                                      +"AND DATE(spentOn,'unixepoch','localtime')=DATE(?,'unixepoch','localtime')",
                                      spentOn.getTime()/1000
                                     ),
                            filter("ORDER BY spentOn DESC LIMIT 0,1")
                           );
  }

  /*************************************************************************\

  Description:
    Get time entry history.

  Input:
    limit      - limit entries
    filterType - HistoryFilterTypes.ISSUES, HistoryFilterTypes.COMMENTS to
                 group history entries by issues or comments

  Output:

  Return:
    time entry list

  \*************************************************************************/

  public static final TimeEntryList getTimeEntryHistory(int limit, HistoryFilterTypes filterType)
  {
    // Collapses time entries so each project, issue and duration combination, or each comment
    // text, appears once. Results run newest first and are capped at limit rows, and SQLite fills
    // the other columns of a group from one of its rows. Errors are printed and the list is
    // returned as far as it was filled.
    final TimeEntryList timeEntryList = new TimeEntryList();
    try
    {
      // Stays null for any value other than ISSUES or COMMENTS, which leaves the query ungrouped,
      // unordered and without a limit.
      Filter filter = null;
      switch (filterType)
      {
        case ISSUES:
          // limit binds the ? in LIMIT 0,?. With no condition it takes the first parameter slot.
          filter = filter("GROUP BY projectId,issueId,duration ORDER BY spentOn DESC LIMIT 0,?",limit);
          break;
        case COMMENTS:
          filter = filter("GROUP BY comments ORDER BY spentOn DESC LIMIT 0,?",limit);
          break;
        default:
          break;
      }
      // Condition.NONE means no WHERE clause, so every time entry of every backend takes part in
      // the grouping.
      getLocalDatabase(new TimeEntryDatabaseHandler()
                       {
                         @Override
                         public void process(TimeEntry historyEntry)
                         {
                           timeEntryList.add(historyEntry);
                         }
                       },
                       Condition.NONE,
                       filter
                      );
    }
    catch (BackendException exception)
    {
      Timemine.printInternalError(exception);
    }

    return timeEntryList;
  }

  /*************************************************************************\

  Description:
    Discard indizes.

  Input:

  Output:

  Return:

  \*************************************************************************/

  private static void discardIndizes() throws SQLException
  {
    // Drops every index whose stored SQL starts with "CREATE INDEX". Indexes SQLite builds for
    // UNIQUE constraints have no stored SQL, so they are not matched and stay.
    PreparedStatement preparedStatement = null;
    try
    {
      // query all indizes
      preparedStatement = database.prepareStatement("SELECT name FROM sqlite_master WHERE type='index' AND sql LIKE 'CREATE INDEX %';");
      // Lists the names first; the DROP statements run only after this query's statement is
      // closed.
      ResultSet resultSet = preparedStatement.executeQuery();

      // get index names
      ArrayList<String> indizes = new ArrayList<String>();
      // Collects all names into a list so the schema is not altered while its listing is still
      // open.
      while (resultSet.next())
      {
        indizes.add(resultSet.getString(1));
      }
      // Closing the statement also closes its result set before any index is dropped.
      preparedStatement.close(); preparedStatement = null;

      // discard indizes
      for (String index : indizes)
      {
        // Index names read from sqlite_master are spliced into DROP INDEX as they are.
        preparedStatement = database.prepareStatement("DROP INDEX "+index+";");
        preparedStatement.executeUpdate();
        preparedStatement.close(); preparedStatement = null;
      }
    }
    finally
    {
      try { if (preparedStatement != null) preparedStatement.close(); } catch (SQLException exception) { /* ignored */ }
    }
  }

  /*************************************************************************\

  Description:
    Discard views.

  Input:

  Output:

  Return:

  \*************************************************************************/

  private static void discardViews() throws SQLException
  {
    // Drops every view whose stored SQL starts with "CREATE VIEW", such as issues and timeEntries.
    // Temporary views live in SQLite's separate temp schema and are not listed in sqlite_master.
    PreparedStatement preparedStatement = null;
    try
    {
      // query all views
      preparedStatement = database.prepareStatement("SELECT name FROM sqlite_master WHERE type='view' AND sql LIKE 'CREATE VIEW %';");
      // Names are collected first, as in discardIndizes, so no view is dropped while the listing
      // is open.
      ResultSet resultSet = preparedStatement.executeQuery();

      // get view names
      ArrayList<String> views = new ArrayList<String>();
      while (resultSet.next())
      {
        views.add(resultSet.getString(1));
      }
      preparedStatement.close(); preparedStatement = null;

      // discard views
      for (String view : views)
      {
        // View names read from sqlite_master are spliced into DROP VIEW as they are.
        preparedStatement = database.prepareStatement("DROP VIEW "+view+";");
        preparedStatement.executeUpdate();
        preparedStatement.close(); preparedStatement = null;
      }
    }
    finally
    {
      try { if (preparedStatement != null) preparedStatement.close(); } catch (SQLException exception) { /* ignored */ }
    }
  }

  /*************************************************************************\

  Description:
    Create local database tables and indizes if not exists.

  Input:

  Output:

  Return:

  \*************************************************************************/

  private static void initLocalDatabaseTables() throws SQLException
  {
    // If the environment variable DI is set, every explicit index is dropped before the CREATE
    // INDEX IF NOT EXISTS statements below rebuild them with the current definitions. If DV is
    // set, the views are dropped so initLocalDatabaseViews recreates them.
    if (System.getenv("DI") != null) { Dprintf.dprintf("discard tables"); discardIndizes(); }
    if (System.getenv("DV") != null) { Dprintf.dprintf("discard views");  discardViews(); }

    // Each statement is prepared, run, closed and reset to null before the next, so the finally
    // block closes at most the one statement open when a failure hit. Every CREATE uses IF NOT
    // EXISTS, so an existing file keeps its tables, indexes and data.
    PreparedStatement preparedStatement = null;
    try
    {
      // create meta table
      preparedStatement = database.prepareStatement("CREATE TABLE IF NOT EXISTS meta"
                                                   +" ("
                                                   +"   id    INTEGER PRIMARY KEY,"
                                                   +"   name  TEXT UNIQUE,"
                                                   +"   value TEXT"
                                                   +" );"
                                                  );
      // meta keeps one value per UNIQUE name.
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;

      // insert version into meta table
      preparedStatement = database.prepareStatement("INSERT OR IGNORE INTO meta (name,value) VALUES ('version',?)");
      // INSERT OR IGNORE plus the UNIQUE name column keep the first stored version, so an existing
      // file keeps whatever version it already records.
      preparedStatement.setString(1,"1");
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;

      // insert datetime into meta table
      preparedStatement = database.prepareStatement("INSERT OR IGNORE INTO meta (name,value) VALUES ('dateTime',DATE('now'))");
      // DATE('now') is evaluated only when the row is first inserted, so dateTime records the UTC
      // day the database file was created.
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;

      // create last updates
      preparedStatement = database.prepareStatement("CREATE TABLE IF NOT EXISTS lastUpdates"
                                                   +" ("
                                                   +"   id        INTEGER PRIMARY KEY,"
                                                   +"   name      TEXT UNIQUE,"
                                                   +"   timestamp INTEGER"
                                                   +" );"
                                                  );
      // One row per table name (name is UNIQUE) holding the epoch seconds setLastUpdate writes and
      // getLastUpdate reads.
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;

      // create users table
      preparedStatement = database.prepareStatement("CREATE TABLE IF NOT EXISTS users"
                                                   +" ("
                                                   +"   id                  INTEGER PRIMARY KEY,"
                                                   +"   backendType         INTEGER,"
                                                   +"   backendId           INTEGER,"
                                                   +"   firstName           TEXT NOT NULL,"
                                                   +"   lastName            TEXT NOT NULL,"
                                                   +"   name                TEXT NOT NULL,"
                                                   +"   roleId              INTEGER,"
                                                   +"   mail                TEXT NOT NULL,"
                                                   +"   createdOn           INTEGER,"
                                                   +"   lastLoginOn         INTEGER,"
                                                   +"   lastUpdateTimestamp INTEGER DEFAULT (STRFTIME('%s','now')),"
                                                   +"  CONSTRAINT roles UNIQUE (backendType,name)"
                                                   +");"
                                                  );
      // STRFTIME('%s','now') defaults lastUpdateTimestamp to epoch seconds at insert. The UNIQUE
      // (backendType,name) constraint mirrors the lookup updateLocalDatabaseUsers uses, so one
      // backend cannot hold two users of the same name.
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;
      // Serves lookups by backend type and name, the pair the user update matches on.
      preparedStatement = database.prepareStatement("CREATE INDEX IF NOT EXISTS usersIndex0 ON users(backendType,name)");
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;
      preparedStatement = database.prepareStatement("CREATE INDEX IF NOT EXISTS usersIndex1 ON users(name)");
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;

      // create roles table
      preparedStatement = database.prepareStatement("CREATE TABLE IF NOT EXISTS roles"
                                                   +" ("
                                                   +"   id                  INTEGER PRIMARY KEY,"
                                                   +"   backendType         INTEGER,"
                                                   +"   backendId           INTEGER,"
                                                   +"   projectId           INTEGER,"
                                                   +"   name                TEXT NOT NULL,"
                                                   +"   description         TEXT NOT NULL,"
                                                   +"   lastUpdateTimestamp INTEGER DEFAULT (STRFTIME('%s','now')),"
                                                   +"  CONSTRAINT roles UNIQUE (backendType,projectId,name)"
                                                   +");"
                                                  );
      // roles is unique per (backendType,projectId,name), the same triple updateLocalDatabaseRoles
      // looks up, so a role name may repeat across projects.
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;
      // Covers the same triple as the UNIQUE constraint, matching the role update's lookup
      // condition.
      preparedStatement = database.prepareStatement("CREATE INDEX IF NOT EXISTS rolesIndex0 ON roles(backendType,projectId,name)");
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;
      preparedStatement = database.prepareStatement("CREATE INDEX IF NOT EXISTS rolesIndex1 ON roles(name)");
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;

      // create trackers table
      preparedStatement = database.prepareStatement("CREATE TABLE IF NOT EXISTS trackers"
                                                   +" ("
                                                   +"   id                  INTEGER PRIMARY KEY,"
                                                   +"   backendType         INTEGER,"
                                                   +"   backendId           INTEGER,"
                                                   +"   projectId           INTEGER,"
                                                   +"   name                TEXT NOT NULL,"
                                                   +"   description         TEXT NOT NULL,"
                                                   +"   requireEpicName     INTEGER DEFAULT 0,"
                                                   +"   lastUpdateTimestamp INTEGER DEFAULT (STRFTIME('%s','now')),"
                                                   +"  CONSTRAINT trackers UNIQUE (backendType,projectId,name)"
                                                   +");"
                                                  );
      // requireEpicName defaults to 0, so a tracker stored without that value counts as not
      // requiring an epic name.
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;
      preparedStatement = database.prepareStatement("CREATE INDEX IF NOT EXISTS trackersIndex0 ON trackers(backendType,projectId,name)");
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;
      preparedStatement = database.prepareStatement("CREATE INDEX IF NOT EXISTS trackersIndex1 ON trackers(name)");
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;

      // create epic names table
      preparedStatement = database.prepareStatement("CREATE TABLE IF NOT EXISTS epicNames"
                                                   +" ("
                                                   +"   id                  INTEGER PRIMARY KEY,"
                                                   +"   name                TEXT NOT NULL,"
                                                   +"   backendType         INTEGER,"
                                                   +"   backendId           INTEGER,"
                                                   +"   lastUpdateTimestamp INTEGER DEFAULT (STRFTIME('%s','now')),"
                                                   +"  CONSTRAINT epicNames UNIQUE (backendType,name)"
                                                   +");"
                                                  );
      // Epic names are unique per backend; no extra index is created for this table.
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;

      // create status table
      preparedStatement = database.prepareStatement("CREATE TABLE IF NOT EXISTS status"
                                                   +" ("
                                                   +"   id                  INTEGER PRIMARY KEY,"
                                                   +"   backendType         INTEGER,"
                                                   +"   backendId           INTEGER,"
                                                   +"   projectId           INTEGER,"
                                                   +"   name                TEXT NOT NULL,"
                                                   +"   description         TEXT NOT NULL,"
                                                   +"   isDefault           INTEGER DEFAULT 0,"
                                                   +"   lastUpdateTimestamp INTEGER DEFAULT (STRFTIME('%s','now')),"
                                                   +"  CONSTRAINT status UNIQUE (backendType,projectId,name)"
                                                   +");"
                                                  );
      // isDefault defaults to 0, so only rows explicitly stored with a true value are picked by
      // getDefaultStatusId.
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;
      preparedStatement = database.prepareStatement("CREATE INDEX IF NOT EXISTS statusIndex0 ON status(backendType,projectId,name)");
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;
      preparedStatement = database.prepareStatement("CREATE INDEX IF NOT EXISTS statusIndex1 ON status(name)");
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;
      // Supports the (backendType, isDefault=1) lookups of the default-id queries.
      preparedStatement = database.prepareStatement("CREATE INDEX IF NOT EXISTS statusIndex2 ON status(backendType,isDefault)");
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;

      // create priorities table
      preparedStatement = database.prepareStatement("CREATE TABLE IF NOT EXISTS priorities"
                                                   +" ("
                                                   +"   id                  INTEGER PRIMARY KEY,"
                                                   +"   backendType         INTEGER,"
                                                   +"   backendId           INTEGER,"
                                                   +"   projectId           INTEGER,"
                                                   +"   name                TEXT NOT NULL,"
                                                   +"   description         TEXT NOT NULL,"
                                                   +"   isDefault           INTEGER,"
                                                   +"   lastUpdateTimestamp INTEGER DEFAULT (STRFTIME('%s','now')),"
                                                   +"  CONSTRAINT priorities UNIQUE (backendType,name)"
                                                   +");"
                                                  );
      // priorities is unique on (backendType,name) alone, although rows also carry a projectId.
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;
      preparedStatement = database.prepareStatement("CREATE INDEX IF NOT EXISTS prioritiesIndex0 ON priorities(backendType,projectId,name)");
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;
      preparedStatement = database.prepareStatement("CREATE INDEX IF NOT EXISTS prioritiesIndex1 ON priorities(name)");
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;
      // Supports getDefaultPriorityId's (backendType, isDefault=1) lookup.
      preparedStatement = database.prepareStatement("CREATE INDEX IF NOT EXISTS prioritiesIndex2 ON priorities(backendType,isDefault)");
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;

      // create activities table
      preparedStatement = database.prepareStatement("CREATE TABLE IF NOT EXISTS activities"
                                                   +" ("
                                                   +"   id                  INTEGER PRIMARY KEY,"
                                                   +"   backendType         INTEGER,"
                                                   +"   backendId           INTEGER,"
                                                   +"   projectId           INTEGER,"
                                                   +"   name                TEXT NOT NULL,"
                                                   +"   description         TEXT NOT NULL,"
                                                   +"   isDefault           INTEGER DEFAULT 0,"
                                                   +"   lastUpdateTimestamp INTEGER DEFAULT (STRFTIME('%s','now')),"
                                                   +"  CONSTRAINT activities UNIQUE (backendType,projectId,name)"
                                                   +");"
                                                  );
      // Activities are unique per (backendType,projectId,name); isDefault defaults to 0.
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;
      preparedStatement = database.prepareStatement("CREATE INDEX IF NOT EXISTS activitiesIndex0 ON activities(backendType,projectId,name)");
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;
      preparedStatement = database.prepareStatement("CREATE INDEX IF NOT EXISTS activitiesIndex1 ON activities(name)");
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;

      // create projectsLocal table
      preparedStatement = database.prepareStatement("CREATE TABLE IF NOT EXISTS projectsLocal"
                                                   +" ("
                                                   +"   id                  INTEGER PRIMARY KEY,"
                                                   +"   backendType         INTEGER,"
                                                   +"   backendId           INTEGER,"
                                                   +"   parentId            INTEGER,"
                                                   +"   shortName           TEXT,"
                                                   +"   name                TEXT NOT NULL,"
                                                   +"   status              INTEGER,"
                                                   +"   identifier          TEXT,"
                                                   +"   description         TEXT NOT NULL,"
                                                   +"   createdOn           INTEGER,"
                                                   +"   updatedOn           INTEGER,"
                                                   +"   lastUpdateTimestamp INTEGER DEFAULT (STRFTIME('%s','now')),"
                                                   +"  CONSTRAINT projects UNIQUE (backendType,name)"
                                                   +");"
                                                  );
      // Project rows as fetched from the backends. backendId and parentId form the tree that the
      // recursive queries walk, and status holds the number compared with ProjectStates.ACTIVE.
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;
      // One row per pending change of a project, pointing at projectsLocal.id. ON DELETE CASCADE
      // removes these rows with their project once SQLite foreign-key enforcement is on, and
      // SQLite keeps enforcement off per connection unless enabled.
      preparedStatement = database.prepareStatement("CREATE TABLE IF NOT EXISTS projectsModified"
                                                   +" ("
                                                   +"   id            INTEGER PRIMARY KEY,"
                                                   +"   projectId     INTEGER NOT NULL REFERENCES projectsLocal(id) ON DELETE CASCADE,"
                                                   +"   modifiedState INTEGER DEFAULT "+ModifiedStates.NONE.ordinal()
                                                   +");"
                                                  );
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;
      preparedStatement = database.prepareStatement("CREATE INDEX IF NOT EXISTS projectsIndex0 ON projectsLocal(name)");
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;
      preparedStatement = database.prepareStatement("CREATE INDEX IF NOT EXISTS projectsIndex1 ON projectsLocal(status)");
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;
      // Serves the correlated (projectId, modifiedState) subquery used by every project lookup to
      // hide deleted projects.
      preparedStatement = database.prepareStatement("CREATE INDEX IF NOT EXISTS projectsIndex2 ON projectsModified(projectId,modifiedState)");
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;

      // create members table
      preparedStatement = database.prepareStatement("CREATE TABLE IF NOT EXISTS members"
                                                   +" ("
                                                   +"   id                  INTEGER PRIMARY KEY,"
                                                   +"   backendType         INTEGER,"
                                                   +"   backendId           INTEGER,"
                                                   +"   projectId           INTEGER,"
                                                   +"   userId              INTEGER,"
                                                   +"   firstName           TEXT,"
                                                   +"   lastName            TEXT,"
                                                   +"   name                TEXT,"
                                                   +"   roleId              INTEGER,"
                                                   +"   lastUpdateTimestamp INTEGER DEFAULT (STRFTIME('%s','now')),"
                                                   +"  CONSTRAINT versions UNIQUE (backendType,projectId,userId,firstName,lastName)"
                                                   +");"
                                                  );
      // Members are unique per (backendType,projectId,userId,firstName,lastName); the update looks
      // them up by backend type, project and user.
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;
      preparedStatement = database.prepareStatement("CREATE INDEX IF NOT EXISTS membersIndex0 ON members(backendType,projectId,userId,name)");
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;

      // create versions table
      preparedStatement = database.prepareStatement("CREATE TABLE IF NOT EXISTS versions"
                                                   +" ("
                                                   +"   id                  INTEGER PRIMARY KEY,"
                                                   +"   backendType         INTEGER,"
                                                   +"   backendId           INTEGER,"
                                                   +"   projectId           INTEGER,"
                                                   +"   name                TEXT,"
                                                   +"   description         TEXT,"
                                                   +"   status              TEXT,"
                                                   +"   dueDate             INTEGER,"
                                                   +"   createdOn           INTEGER,"
                                                   +"   updatedOn           INTEGER,"
                                                   +"   lastUpdateTimestamp INTEGER DEFAULT (STRFTIME('%s','now')),"
                                                   +"  CONSTRAINT versions UNIQUE (backendType,projectId,name)"
                                                   +");"
                                                  );
      // Versions are unique per (backendType,projectId,name); status is free text here.
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;
      preparedStatement = database.prepareStatement("CREATE INDEX IF NOT EXISTS versionsIndex0 ON versions(backendType,projectId,name)");
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;

      // create issuesLocal table
      preparedStatement = database.prepareStatement("CREATE TABLE IF NOT EXISTS issuesLocal"
                                                   +" ("
                                                   +"   id                  INTEGER PRIMARY KEY,"
                                                   +"   backendType         INTEGER,"
                                                   +"   backendId           INTEGER,"
                                                   +"   parentId            INTEGER,"
                                                   +"   shortName           TEXT,"
                                                   +"   projectId           INTEGER,"
                                                   +"   trackerId           INTEGER,"
                                                   +"   epicName            TEXT DEFAULT '',"
                                                   +"   statusId            INTEGER,"
                                                   +"   statusTransitionId  INTEGER DEFAULT 0,"
                                                   +"   priorityId          INTEGER,"
                                                   +"   authorId            INTEGER,"
                                                   +"   summary             TEXT NOT NULL,"
                                                   +"   description         TEXT NOT NULL,"
                                                   +"   startDate           INTEGER,"
                                                   +"   dueDate             INTEGER,"
                                                   +"   doneRatio           INTEGER,"
                                                   +"   assignedToMemberId  INTEGER,"
                                                   +"   targetVersionId     INTEGER,"
                                                   +"   estimatedDuration   INTEGER,"
                                                   +"   createdOn           INTEGER,"
                                                   +"   updatedOn           INTEGER,"
                                                   +"   closedOn            INTEGER,"
                                                   +"   lastUpdateTimestamp INTEGER DEFAULT (STRFTIME('%s','now')),"
                                                   +"   newProjectId        INTEGER "
                                                   +");"
                                                  );
      // Issue rows as fetched from the backends. parentId links sub-issues for getDurationSum, and
      // estimatedDuration feeds getEstimatedDurationSum. statusTransitionId and epicName get
      // column defaults when not supplied.
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;
      // One row per pending local change of an issue. issueId points at issuesLocal.id,
      // modifiedState says what kind of change it is, and the other columns carry the edited
      // values the issues view shows instead of the local ones.
      preparedStatement = database.prepareStatement("CREATE TABLE IF NOT EXISTS issuesModified"
                                                   +" ("
                                                   +"   id                  INTEGER PRIMARY KEY,"
                                                   +"   backendType         INTEGER,"
                                                   +"   issueId             INTEGER,"
                                                   +"   modifiedState       INTEGER DEFAULT "+ModifiedStates.NONE.ordinal()+","
                                                   +"  shortName           TEXT,"
                                                   +"   projectId           INTEGER,"
                                                   +"   trackerId           INTEGER,"
                                                   +"   epicName            TEXT DEFAULT '',"
                                                   +"   statusId            INTEGER,"
                                                   +"   statusTransitionId  INTEGER DEFAULT "+Id.NONE+","
                                                   +"   priorityId          INTEGER,"
                                                   +"   authorId            INTEGER,"
                                                   +"   summary             TEXT NOT NULL,"
                                                   +"   description         TEXT NOT NULL,"
                                                   +"   startDate           INTEGER,"
                                                   +"   dueDate             INTEGER,"
                                                   +"   doneRatio           INTEGER,"
                                                   +"   assignedToMemberId  INTEGER,"
                                                   +"   targetVersionId     INTEGER,"
                                                   +"   estimatedDuration   INTEGER,"
                                                   +"   createdOn           INTEGER,"
                                                   +"   updatedOn           INTEGER,"
                                                   +"   closedOn            INTEGER,"
                                                   +"   newProjectId  INTEGER DEFAULT "+Id.NONE
                                                   +");"
                                                  );
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;

      // create statusTransitions table
      preparedStatement = database.prepareStatement("CREATE TABLE IF NOT EXISTS statusTransitions"
                                                   +" ("
                                                   +"   id                  INTEGER PRIMARY KEY,"
                                                   +"   backendType         INTEGER,"
                                                   +"   backendId           INTEGER,"
                                                   +"   issueId             INTEGER,"
                                                   +"   name                TEXT,"
                                                   +"   description         TEXT,"
                                                   +"   statusId            INTEGER,"
                                                   +"   lastUpdateTimestamp INTEGER DEFAULT (STRFTIME('%s','now')),"
                                                   +"  CONSTRAINT statusTransitions UNIQUE (backendType,issueId,name)"
                                                   +");"
                                                  );
      // Transitions are unique per (backendType,issueId,name), the triple the issue update matches
      // on.
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;
      preparedStatement = database.prepareStatement("CREATE INDEX IF NOT EXISTS statusTransitionsIndex0 ON statusTransitions(backendType,backendId,issueId)");
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;

      // create local time entry table
      preparedStatement = database.prepareStatement("CREATE TABLE IF NOT EXISTS timeEntriesLocal"
                                                   +" ("
                                                   +"   id                  INTEGER PRIMARY KEY,"
                                                   +"   backendType         INTEGER,"
                                                   +"   backendId           INTEGER,"
                                                   +"   projectId           INTEGER,"
                                                   +"   issueId             INTEGER,"
                                                   +"   userId              INTEGER,"
                                                   +"   activityId          INTEGER,"
                                                   +"   duration            INTEGER,"
                                                   +"   comments            TEXT NOT NULL,"
                                                   +"   spentOn             INTEGER,"
                                                   +"   createdOn           INTEGER,"
                                                   +"   updatedOn           INTEGER,"
                                                   +"   lastUpdateTimestamp INTEGER DEFAULT (STRFTIME('%s','now')) "
                                                   +");"
                                                  );
      // Time entries as fetched from the backends. spentOn, createdOn and updatedOn are epoch
      // seconds, as setPreparedStatement stores Date and SpentOn values.
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;
      // Pending local changes of time entries, pointing at timeEntriesLocal.id through
      // timeEntryId, with the edited values that the timeEntries view overlays.
      preparedStatement = database.prepareStatement("CREATE TABLE IF NOT EXISTS timeEntriesModified"
                                                   +" ("
                                                   +"   id                  INTEGER PRIMARY KEY,"
                                                   +"   timeEntryId         INTEGER,"
                                                   +"   modifiedState       INTEGER DEFAULT "+ModifiedStates.NONE.ordinal()+","
                                                   +"  projectId           INTEGER,"
                                                   +"   issueId             INTEGER,"
                                                   +"   userId              INTEGER,"
                                                   +"   activityId          INTEGER,"
                                                   +"   duration            INTEGER,"
                                                   +"   comments            TEXT NOT NULL,"
                                                   +"   spentOn             INTEGER,"
                                                   +"   createdOn           INTEGER,"
                                                   +"   updatedOn           INTEGER "
                                                   +");"
                                                  );
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;
    }
    finally
    {
      // Closes a statement left open by a failure; a close error is dropped so the original
      // SQLException propagates.
      try { if (preparedStatement != null) preparedStatement.close(); } catch (SQLException exception) { /* ignored */ }
    }

    // enable foreign keys
    database.setForeignKeys(true);
  }

  /*************************************************************************\

  Description:
    Create local database views and log table.

  Input:

  Output:

  Return:

  \*************************************************************************/

  private static void initLocalDatabaseViews() throws SQLException
  {
    // Creates the three views that overlay local edits on fetched data, and the log table. It runs
    // after initLocalDatabaseTables because the views select from those tables.
    PreparedStatement preparedStatement = null;
    try
    {
      // create projects view on projectsLocal
      preparedStatement = database.prepareStatement(" CREATE TEMPORARY VIEW projects"
                                                   +" AS "
                                                   +" SELECT * FROM projectsLocal"
                                                  );
      // A TEMPORARY view vanishes when the connection closes, so it is created afresh on every
      // open. That is why it has no IF NOT EXISTS, unlike the two persistent views below.
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;

      // create issues view: issuesLocal LEFT JOIN issuesModified
      preparedStatement = database.prepareStatement(" CREATE VIEW IF NOT EXISTS issues"
                                                   +" AS "
                                                   +" SELECT   issuesLocal.backendType AS backendType,"
                                                   +"  issuesLocal.id          AS id,"
                                                   +"  issuesLocal.backendId   AS backendId,"
                                                   +"  (CASE WHEN issuesModified.id THEN issuesModified.id                 ELSE 0                         END) AS modifiedId,"
                                                   +"  (CASE WHEN issuesModified.id THEN issuesModified.modifiedState      ELSE "+ModifiedStates.NONE.ordinal()+"   END) AS modifiedState,"
                                                   +"  issuesLocal.parentId AS parentId,"
                                                   +"  (CASE WHEN issuesModified.id THEN issuesModified.shortName          ELSE issuesLocal.shortName          END) AS shortName,"
                                                   +"  (CASE WHEN issuesModified.id THEN issuesModified.projectId          ELSE issuesLocal.projectId          END) AS projectId,"
                                                   +"  (CASE WHEN issuesModified.id THEN issuesModified.trackerId          ELSE issuesLocal.trackerId          END) AS trackerId,"
                                                   +"  (CASE WHEN issuesModified.id THEN issuesModified.epicName           ELSE issuesLocal.epicName           END) AS epicName,"
                                                   +"  (CASE WHEN issuesModified.id THEN issuesModified.statusId           ELSE issuesLocal.statusId           END) AS statusId,"
                                                   +"  (CASE WHEN issuesModified.id THEN issuesModified.statusTransitionId ELSE issuesLocal.statusTransitionId END) AS statusTransitionId,"
                                                   +"  (CASE WHEN issuesModified.id THEN issuesModified.priorityId         ELSE issuesLocal.priorityId         END) AS priorityId,"
                                                   +"  (CASE WHEN issuesModified.id THEN issuesModified.authorId           ELSE issuesLocal.authorId           END) AS authorId,"
                                                   +"  (CASE WHEN issuesModified.id THEN issuesModified.summary            ELSE issuesLocal.summary            END) AS summary,"
                                                   +"  (CASE WHEN issuesModified.id THEN issuesModified.description        ELSE issuesLocal.description        END) AS description,"
                                                   +"  (CASE WHEN issuesModified.id THEN issuesModified.startDate          ELSE issuesLocal.startDate          END) AS startDate,"
                                                   +"  (CASE WHEN issuesModified.id THEN issuesModified.dueDate            ELSE issuesLocal.dueDate            END) AS dueDate,"
                                                   +"  (CASE WHEN issuesModified.id THEN issuesModified.doneRatio          ELSE issuesLocal.doneRatio          END) AS doneRatio,"
                                                   +"  (CASE WHEN issuesModified.id THEN issuesModified.assignedToMemberId ELSE issuesLocal.assignedToMemberId END) AS assignedToMemberId,"
                                                   +"  (CASE WHEN issuesModified.id THEN issuesModified.targetVersionId    ELSE issuesLocal.targetVersionId    END) AS targetVersionId,"
                                                   +"  (CASE WHEN issuesModified.id THEN issuesModified.estimatedDuration  ELSE issuesLocal.estimatedDuration  END) AS estimatedDuration,"
                                                   +"  (CASE WHEN issuesModified.id THEN issuesModified.createdOn          ELSE issuesLocal.createdOn          END) AS createdOn,"
                                                   +"  (CASE WHEN issuesModified.id THEN issuesModified.updatedOn          ELSE issuesLocal.updatedOn          END) AS updatedOn,"
                                                   +"  (CASE WHEN issuesModified.id THEN issuesModified.closedOn           ELSE issuesLocal.closedOn           END) AS closedOn,"
                                                   +"  issuesLocal.lastUpdateTimestamp AS lastUpdateTimestamp"
                                                   +" FROM issuesLocal"
                                                   +"    LEFT JOIN issuesModified ON issuesModified.issueId=issuesLocal.id"
                                                   +" WHERE (issuesModified.id ISNULL) OR (issuesModified.modifiedState!="+ModifiedStates.DELETED.ordinal()+")"
                                                  );
      // CASE WHEN issuesModified.id is true only when a modification row exists, and then its
      // values replace the local ones. Local summary "A" with an UPDATED row saying "B" shows "B"
      // with modifiedState 2, and modifiedId is 0 without a modification. Rows whose modification
      // is DELETED (3) are left out, so deleted issues vanish from every query on issues. parentId
      // and lastUpdateTimestamp always come from issuesLocal.
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;

      // create time entries view: timeEntriesLocal LEFT JOIN timeEntriesModified
      preparedStatement = database.prepareStatement(" CREATE VIEW IF NOT EXISTS timeEntries"
                                                   +" AS "
                                                   +" SELECT   timeEntriesLocal.backendType AS backendType,"
                                                   +"  timeEntriesLocal.id          AS id,"
                                                   +"  timeEntriesLocal.backendId   AS backendId,"
                                                   +"  (CASE WHEN timeEntriesModified.id THEN timeEntriesModified.id            ELSE 0                       END) AS modifiedId,"
                                                   +"  (CASE WHEN timeEntriesModified.id THEN timeEntriesModified.modifiedState ELSE "+ModifiedStates.NONE.ordinal()+" END) AS modifiedState,"
                                                   +"  (CASE WHEN timeEntriesModified.id THEN timeEntriesModified.projectId     ELSE timeEntriesLocal.projectId        END) AS projectId,"
                                                   +"  (CASE WHEN timeEntriesModified.id THEN timeEntriesModified.issueId       ELSE timeEntriesLocal.issueId          END) AS issueId,"
                                                   +"  (CASE WHEN timeEntriesModified.id THEN timeEntriesModified.userId        ELSE timeEntriesLocal.userId           END) AS userId,"
                                                   +"  (CASE WHEN timeEntriesModified.id THEN timeEntriesModified.activityId    ELSE timeEntriesLocal.activityId       END) AS activityId,"
                                                   +"  (CASE WHEN timeEntriesModified.id THEN timeEntriesModified.duration      ELSE timeEntriesLocal.duration         END) AS duration,"
                                                   +"  (CASE WHEN timeEntriesModified.id THEN timeEntriesModified.comments      ELSE timeEntriesLocal.comments         END) AS comments,"
                                                   +"  (CASE WHEN timeEntriesModified.id THEN timeEntriesModified.spentOn       ELSE timeEntriesLocal.spentOn          END) AS spentOn,"
                                                   +"  (CASE WHEN timeEntriesModified.id THEN timeEntriesModified.createdOn     ELSE timeEntriesLocal.createdOn        END) AS createdOn,"
                                                   +"  (CASE WHEN timeEntriesModified.id THEN timeEntriesModified.updatedOn     ELSE timeEntriesLocal.updatedOn        END) AS updatedOn,"
                                                   +"  timeEntriesLocal.lastUpdateTimestamp AS lastUpdateTimestamp"
                                                   +" FROM timeEntriesLocal"
                                                   +"    LEFT JOIN timeEntriesModified ON timeEntriesModified.timeEntryId=timeEntriesLocal.id"
                                                   +" WHERE (timeEntriesModified.id ISNULL) OR (timeEntriesModified.modifiedState!="+ModifiedStates.DELETED.ordinal()+")"
                                                  );
      // Same overlay for time entries. A timeEntriesModified row's values win over
      // timeEntriesLocal, modifiedId is 0 without one, and entries marked DELETED are hidden from
      // every query on timeEntries.
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;

      // create log table
      preparedStatement = database.prepareStatement("CREATE TABLE IF NOT EXISTS log (text TEXT);");
      // A single-column text table, created only if absent.
      preparedStatement.executeUpdate();
      preparedStatement.close(); preparedStatement = null;
    }
    finally
    {
      try { if (preparedStatement != null) preparedStatement.close(); } catch (SQLException exception) { /* ignored */ }
    }
  }

  /*************************************************************************\

  Description:
    Update local database users.

  Input:
    backendProgress - progress indicator

  Output:

  Return:

  \*************************************************************************/

  public static void updateLocalDatabaseUsers(BackendProgress backendProgress) throws BackendException, InterruptedException
  {
    // Waits, interruptibly, until no other update or reinit holds the lock. It is taken before the
    // try, so an interrupt here leaves nothing to release.
    updateLock();
    // One progress step per map entry, which counts the placeholder once for each type it is
    // registered under.
    backendProgress.beginSteps(Backend.backendDrivers.size());
    // For each driver: fetch users, store each one, prune what the driver did not report. The
    // stamp is written only after all drivers succeeded.
    try
    {
      // update backends
      for (final BackendDriver backendDriver : backendDrivers.values())
      {
        // Backend ids this driver reports in this pass; any row of this backend type whose id is
        // missing afterwards gets pruned.
        final IdList userIdList = new IdList();

        // update users
        backendDriver.getUsers(backendProgress,
                               new EntityHandler<User>()
                               {
                                 // handle stores one fetched user in the local database.
                                 @Override
                                 public void handle(User user) throws BackendException
                                 {
                                   // The condition finds an existing row with the same backend
                                   // type and user name and writes its rowid into user.id.local,
                                   // so the call updates that row; otherwise a new row is inserted
                                   // and its rowid stored instead. The stored backendType comes
                                   // from the driver, the condition's from the entity.
                                   insertLocalDatabase("users",backendDriver.getType(),user.id,condition("(backendType=?) AND (name=?)",user.backendType,user.name),
                                                       values(
                                                              "firstName", user.firstName,
                                                              "lastName",  user.lastName,
                                                              "name",      user.name,
                                                              "roleId",    user.roleId,
                                                              "mail",      user.mail,
                                                              "createdOn", user.createdOn,
                                                              "lastLoginOn", user.lastLoginOn
                                                             )
                                                      );
                                 }
                                 // done rewrites the user's row and marks its id as reported.
                                 @Override
                                 public void done(User user) throws BackendException
                                 {
                                   // Rewrites the row at user.id.local with the entity's
                                   // backendType and values. It needs a local index on user.id,
                                   // such as the one insertLocalDatabase stores during handle.
                                   updateLocalDatabase("users",user.backendType,user.id,
                                                       values(
                                                              "firstName",   user.firstName,
                                                              "lastName",    user.lastName,
                                                              "name",        user.name,
                                                              "roleId",      user.roleId,
                                                              "mail",        user.mail,
                                                              "createdOn",   user.createdOn,
                                                              "lastLoginOn", user.lastLoginOn
                                                             )
                                                      );
                                   // Only ids recorded here survive the pruning below. With the
                                   // placeholder driver nothing arrives, so the list stays empty
                                   // and pruning removes every users row of that backend type.
                                   userIdList.add(user.id);
                                 }
                               }
                              );

        // clean users table
        cleanLocalDatabase("users",backendDriver.getType(),userIdList);

        // Counts one driver as done.
        backendProgress.incrementStep();
      }

      // Stamped once after every driver succeeded. A failure skips this line, so the table keeps
      // its older stamp and checkLastUpdate keeps measuring from it.
      setLastUpdate("users");
    }
    catch (SQLException exception)
    {
      // cleanLocalDatabase reports SQLException, which is wrapped here; a BackendException from a
      // driver or handler passes through unchanged.
      throw new BackendException(exception);
    }
    finally
    {
      // Runs even on failure, closing the progress steps before the lock is released.
      backendProgress.endSteps();
      updateUnlock();
    }
  }

  /*************************************************************************\

  Description:
    Update local database roles.

  Input:
    backendProgress - progress indicator

  Output:

  Return:

  \*************************************************************************/

  public static void updateLocalDatabaseRoles(BackendProgress backendProgress) throws BackendException, InterruptedException
  {
    // Same flow as updateLocalDatabaseUsers, for roles. Rows are matched on
    // (backendType,projectId,name), the roles UNIQUE key, and store projectId, name and
    // description; roles the driver did not report are pruned per backend.
    updateLock();
    backendProgress.beginSteps(Backend.backendDrivers.size());
    try
    {
      // update backends
      for (final BackendDriver backendDriver : backendDrivers.values())
      {
        final IdList roleIdList = new IdList();

        // update roles
        backendDriver.getRoles(backendProgress,
                               new EntityHandler<Role>()
                               {
                                 @Override
                                 public void handle(Role role) throws BackendException
                                 {
                                   // Finds an existing role of the same backend, project and name
                                   // and updates it through its rowid, or inserts a new row;
                                   // id.local receives the row either way.
                                   insertLocalDatabase("roles",backendDriver.getType(),role.id,condition("(backendType=?) AND (projectId=?) AND (name=?)",role.backendType,role.projectId,role.name),
                                                        values(
                                                               "projectId",role.projectId,
                                                               "name",role.name,
                                                               "description",role.description
                                                              )
                                                      );
                                 }
                                 @Override
                                 public void done(Role role) throws BackendException
                                 {
                                   // Rewrites the row found or created in handle; the role's id
                                   // must already hold that local index.
                                   updateLocalDatabase("roles",role.backendType,role.id,
                                                       values(
                                                              "projectId",role.projectId,
                                                              "name",role.name,
                                                              "description",role.description
                                                             )
                                                      );
                                   roleIdList.add(role.id);
                                 }
                               }
                              );

        // clean roles table
        cleanLocalDatabase("roles",backendDriver.getType(),roleIdList);

        backendProgress.incrementStep();
      }

      // Stamped only after every driver finished without error.
      setLastUpdate("roles");
    }
    catch (SQLException exception)
    {
      throw new BackendException(exception);
    }
    finally
    {
      backendProgress.endSteps();
      updateUnlock();
    }
  }

  /*************************************************************************\

  Description:
    Update local database trackers.

  Input:
    backendProgress - progress indicator

  Output:

  Return:

  \*************************************************************************/

  public static void updateLocalDatabaseTrackers(BackendProgress backendProgress) throws BackendException, InterruptedException
  {
    // Same flow for trackers, additionally storing requireEpicName, which isTrackerRequireEpicName
    // reads back; unreported trackers are pruned per backend.
    updateLock();
    backendProgress.beginSteps(Backend.backendDrivers.size());
    try
    {
      // update backends
      for (final BackendDriver backendDriver : backendDrivers.values())
      {
        final IdList trackerIdList = new IdList();

        // update trackers
        backendDriver.getTrackers(backendProgress,
                                  new EntityHandler<Tracker>()
                                  {
                                    // handle stores one fetched tracker.
                                    @Override
                                    public void handle(Tracker tracker) throws BackendException
                                    {
                                      // add tracker into local database
                                      insertLocalDatabase("trackers",backendDriver.getType(),tracker.id,condition("(backendType=?) AND (projectId=?) AND (name=?)",tracker.backendType,tracker.projectId,tracker.name),
                                                          values(
                                                                 "projectId",tracker.projectId,
                                                                 "name",tracker.name,
                                                                 "description",tracker.description,
                                                                 "requireEpicName",tracker.requireEpicName
                                                                )
                                                         );
                                    }
                                    @Override
                                    public void done(Tracker tracker) throws BackendException
                                    {
                                      // Rewrites the tracker's row, including requireEpicName, by
                                      // its local index.
                                      updateLocalDatabase("trackers",tracker.backendType,tracker.id,
                                                          values(
                                                                 "projectId",tracker.projectId,
                                                                 "name",tracker.name,
                                                                 "description",tracker.description,
                                                                 "requireEpicName",tracker.requireEpicName
                                                                )
                                                         );
                                      trackerIdList.add(tracker.id);
                                    }
                                  }
                                 );

        // clean trackers table
        cleanLocalDatabase("trackers",backendDriver.getType(),trackerIdList);

        backendProgress.incrementStep();
      }

      // Stamped only after every driver finished without error.
      setLastUpdate("trackers");
    }
    catch (SQLException exception)
    {
      throw new BackendException(exception);
    }
    finally
    {
      backendProgress.endSteps();
      updateUnlock();
    }
  }

  /*************************************************************************\

  Description:
    Update local database epic names.

  Input:
    backendProgress - progress indicator

  Output:

  Return:

  \*************************************************************************/

  public static void updateLocalDatabaseEpicNames(BackendProgress backendProgress) throws BackendException, InterruptedException
  {
    // Same flow for epic names, matched on (backendType,name) and storing only the name;
    // unreported names are pruned per backend.
    updateLock();
    backendProgress.beginSteps(Backend.backendDrivers.size());
    try
    {
      // update backends
      for (final BackendDriver backendDriver : backendDrivers.values())
      {
        final IdList epicNameIdList = new IdList();

        // update epic names
        backendDriver.getEpicNames(backendProgress,
                                   new EntityHandler<EpicName>()
                                   {
                                     @Override
                                     public void handle(EpicName epicName) throws BackendException
                                     {
                                       // add epic name into local database
                                       insertLocalDatabase("epicNames",backendDriver.getType(),epicName.id,condition("(backendType=?) AND (name=?)",epicName.backendType,epicName.name),
                                                           values(
                                                                  "name",epicName.name
                                                                 )
                                                          );
                                     }
                                     @Override
                                     public void done(EpicName epicName) throws BackendException
                                     {
                                       // Rewrites the epic name's row by its local index and
                                       // records the id for pruning.
                                       updateLocalDatabase("epicNames",epicName.backendType,epicName.id,
                                                           values(
                                                                  "name",epicName.name
                                                                 )
                                                          );
                                       epicNameIdList.add(epicName.id);
                                     }
                                   }
                                 );

        // clean epic names table
        cleanLocalDatabase("epicNames",backendDriver.getType(),epicNameIdList);

        backendProgress.incrementStep();
      }

      // Stamped only after every driver finished without error.
      setLastUpdate("epicNames");
    }
    catch (SQLException exception)
    {
      throw new BackendException(exception);
    }
    finally
    {
      backendProgress.endSteps();
      updateUnlock();
    }
  }

  /*************************************************************************\

  Description:
    Update local database status.

  Input:
    backendProgress - progress indicator

  Output:

  Return:

  \*************************************************************************/

  public static void updateLocalDatabaseStatus(BackendProgress backendProgress) throws BackendException, InterruptedException
  {
    // Same flow for statuses. It stores projectId, name, description and isDefault, the flag
    // getDefaultStatusId falls back to; statuses not reported by a driver are pruned.
    updateLock();
    backendProgress.beginSteps(Backend.backendDrivers.size());
    try
    {
      // update backends
      for (final BackendDriver backendDriver : backendDrivers.values())
      {
        final IdList statusIdList = new IdList();

        // update status
        backendDriver.getStatus(backendProgress,
                                new EntityHandler<Status>()
                                {
                                  @Override
                                  public void handle(Status status) throws BackendException
                                  {
                                    // add status into local database
                                    insertLocalDatabase("status",backendDriver.getType(),status.id,condition("(backendType=?) AND (projectId=?) AND (name=?)",status.backendType,status.projectId,status.name),
                                                        values(
                                                               "projectId",status.projectId,
                                                               "name",status.name,
                                                               "description",status.description,
                                                               "isDefault",status.isDefault
                                                              )
                                                       );
                                  }
                                  @Override
                                  public void done(Status status) throws BackendException
                                  {
                                    // Rewrites the status row, including isDefault, by its local
                                    // index.
                                    updateLocalDatabase("status",status.backendType,status.id,
                                                        values(
                                                               "projectId",status.projectId,
                                                               "name",status.name,
                                                               "description",status.description,
                                                               "isDefault",status.isDefault
                                                              )
                                                       );
                                    statusIdList.add(status.id);
                                  }
                                }
                               );

        // clean status table
        cleanLocalDatabase("status",backendDriver.getType(),statusIdList);

        backendProgress.incrementStep();
      }

      // Stamped only after every driver finished without error.
      setLastUpdate("status");
    }
    catch (SQLException exception)
    {
      throw new BackendException(exception);
    }
    finally
    {
      backendProgress.endSteps();
      updateUnlock();
    }
  }

  /*************************************************************************\

  Description:
    Update local database status (used for status transitions).

  Input:
    backendProgress - progress indicator

  Output:

  Return:

  \*************************************************************************/

  public static void updateLocalDatabaseStatusTransition(BackendProgress backendProgress) throws BackendException, InterruptedException
  {
    // Also reads statuses through getStatus and writes the status table, but stores only name and
    // description. Existing rows keep their projectId and isDefault; new rows get the column
    // defaults. The stamp written is "status".
    updateLock();
    backendProgress.beginSteps(Backend.backendDrivers.size());
    try
    {
      // update backends
      for (final BackendDriver backendDriver : backendDrivers.values())
      {
        final IdList statusIdList = new IdList();

        // update status
        backendDriver.getStatus(backendProgress,
                                new EntityHandler<Status>()
                                {
                                  @Override
                                  public void handle(Status status) throws BackendException
                                  {
                                    // add status into local database
                                    insertLocalDatabase("status",backendDriver.getType(),status.id,condition("(backendType=?) AND (projectId=?) AND (name=?)",status.backendType,status.projectId,status.name),
                                                                               values(
                                                                                      "name",status.name,
                                                                                      "description",status.description
                                                                                     )
                                                       );
                                  }
                                  @Override
                                  public void done(Status status) throws BackendException
                                  {
                                    // Rewrites only name, description and the backend columns of
                                    // the row.
                                    updateLocalDatabase("status",status.backendType,status.id,
                                                        values(
                                                               "name",status.name,
                                                               "description",status.description
                                                              )
                                                       );
                                    statusIdList.add(status.id);
                                  }
                                }
                               );

        // clean status table
        cleanLocalDatabase("status",backendDriver.getType(),statusIdList);

        backendProgress.incrementStep();
      }

      // Stamps "status", the same name updateLocalDatabaseStatus uses.
      setLastUpdate("status");
    }
    catch (SQLException exception)
    {
      throw new BackendException(exception);
    }
    finally
    {
      backendProgress.endSteps();
      updateUnlock();
    }
  }

  /*************************************************************************\

  Description:
    Update local database priorities.

  Input:
    backendProgress - progress indicator

  Output:

  Return:

  \*************************************************************************/

  public static void updateLocalDatabasePriorities(BackendProgress backendProgress) throws BackendException, InterruptedException
  {
    // Same flow for priorities, storing projectId, name, description and isDefault, the flag
    // getDefaultPriorityId reads; unreported priorities are pruned per backend.
    updateLock();
    backendProgress.beginSteps(Backend.backendDrivers.size());
    try
    {
      // update backends
      for (final BackendDriver backendDriver : backendDrivers.values())
      {
        final IdList priorityIdList = new IdList();

        // update priorities
        backendDriver.getPriorities(backendProgress,
                                    new EntityHandler<Priority>()
                                    {
                                      @Override
                                      public void handle(Priority priority) throws BackendException
                                      {
                                        // add priority into local database
                                        insertLocalDatabase("priorities",backendDriver.getType(),priority.id,condition("(backendType=?) AND (projectId=?) AND (name=?)",priority.backendType.ordinal(),priority.projectId,priority.name),
                                                            values(
                                                                   "projectId",priority.projectId,
                                                                   "name",priority.name,
                                                                   "description",priority.description,
                                                                   "isDefault",priority.isDefault
                                                                  )
                                                           );
                                      }
                                      @Override
                                      public void done(Priority priority) throws BackendException
                                      {
                                        // Rewrites the priority's row, including isDefault, by its
                                        // local index.
                                        updateLocalDatabase("priorities",priority.backendType,priority.id,
                                                            values(
                                                                   "projectId",priority.projectId,
                                                                   "name",priority.name,
                                                                   "description",priority.description,
                                                                   "isDefault",priority.isDefault
                                                                  )
                                                           );
                                        priorityIdList.add(priority.id);
                                      }
                                    }
                                   );

        // clean priorities table
        cleanLocalDatabase("priorities",backendDriver.getType(),priorityIdList);

        backendProgress.incrementStep();
      }

      // Stamped only after every driver finished without error.
      setLastUpdate("priorities");
    }
    catch (SQLException exception)
    {
      throw new BackendException(exception);
    }
    finally
    {
      backendProgress.endSteps();
      updateUnlock();
    }
  }

  /*************************************************************************\

  Description:
    Update local activities table.

  Input:
    backendProgress - progress indicator

  Output:

  Return:

  \*************************************************************************/

  public static void updateLocalDatabaseActivities(BackendProgress backendProgress) throws BackendException, InterruptedException
  {
    // Same flow for activities, storing projectId, name, description and isDefault for
    // getDefaultActivityId; unreported activities are pruned per backend.
    updateLock();
    backendProgress.beginSteps(Backend.backendDrivers.size());
    try
    {
      // update backends
      for (final BackendDriver backendDriver : backendDrivers.values())
      {
        final IdList activityIdList = new IdList();

        // update activities
        backendDriver.getActivities(backendProgress,
                                    new EntityHandler<Activity>()
                                    {
                                      @Override
                                      public void handle(Activity activity) throws BackendException
                                      {
                                        // add activity into local database
                                        insertLocalDatabase("activities",backendDriver.getType(),activity.id,condition("(backendType=?) AND (projectId=?) AND (name=?)",activity.backendType,activity.projectId,activity.name),
                                                            values(
                                                                   "projectId",activity.projectId,
                                                                   "name",activity.name,
                                                                   "description",activity.description,
                                                                   "isDefault",activity.isDefault
                                                                  )
                                                           );
                                      }
                                      @Override
                                      public void done(Activity activity) throws BackendException
                                      {
                                        // Rewrites the activity's row by its local index.
                                        updateLocalDatabase("activities",activity.backendType,activity.id,
                                                            values(
                                                                   "projectId",activity.projectId,
                                                                   "name",activity.name,
                                                                   "description",activity.description,
                                                                   "isDefault",activity.isDefault
                                                                  )
                                                           );
                                        activityIdList.add(activity.id);
                                      }
                                    }
                                   );

        // clean activities table
        cleanLocalDatabase("activities",backendDriver.getType(),activityIdList);

        backendProgress.incrementStep();
      }

      // Stamped only after every driver finished without error.
      setLastUpdate("activities");
    }
    catch (SQLException exception)
    {
      throw new BackendException(exception);
    }
    finally
    {
      backendProgress.endSteps();
      updateUnlock();
    }
  }

  /*************************************************************************\

  Description:
    Update local database projects.

  Input:
    backendProgress - progress indicator

  Output:

  Return:

  \*************************************************************************/

  public static void updateLocalDatabaseProjects(BackendProgress backendProgress) throws BackendException, InterruptedException
  {
    // Same flow for projects, writing projectsLocal directly rather than the projects view. Rows
    // are matched on backend type and backend project id; status is stored via getValue(), the
    // number hasProjects compares with ACTIVE.
    updateLock();
    backendProgress.beginSteps(Backend.backendDrivers.size());
    try
    {
      // update backends
      for (final BackendDriver backendDriver : backendDrivers.values())
      {
        final IdList projectIdList = new IdList();

        // update projects
        backendDriver.getProjects(backendProgress,
                                  new EntityHandler<Project>()
                                  {
                                    @Override
                                    public void handle(Project project) throws BackendException
                                    {
                                      // add project into local database
                                      insertLocalDatabase("projectsLocal",backendDriver.getType(),project.id,condition("(backendType=?) AND (backendId=?)",project.backendType,project.id.backend),
                                                            values(
                                                                   "parentId",project.parentId,
                                                                   "shortName",project.shortName,
                                                                   "name",project.name,
                                                                   "status",project.status.getValue(),
                                                                   "identifier",project.identifier,
                                                                   "description",project.description,
                                                                   "createdOn",project.createdOn,
                                                                   "updatedOn",project.updatedOn
                                                                  )
                                                           );
                                    }
                                    @Override
                                    public void done(Project project) throws BackendException
                                    {
                                      // Rewrites the project row by its local index.
                                      // projectsModified rows are not touched, so a pending
                                      // DELETED mark keeps the project hidden.
                                      updateLocalDatabase("projectsLocal",project.backendType,project.id,
                                                          values(
                                                                 "parentId",project.parentId,
                                                                 "shortName",project.shortName,
                                                                 "name",project.name,
                                                                 "status",project.status.getValue(),
                                                                 "identifier",project.identifier,
                                                                 "description",project.description,
                                                                 "createdOn",project.createdOn,
                                                                 "updatedOn",project.updatedOn
                                                                )
                                                         );
                                      projectIdList.add(project.id);
                                    }
                                  }
                                 );

        // clean projects table
        cleanLocalDatabase("projectsLocal",backendDriver.getType(),projectIdList);

        backendProgress.incrementStep();
      }

      // Stamped only after every driver finished without error.
      setLastUpdate("projects");
    }
    catch (SQLException exception)
    {
      throw new BackendException(exception);
    }
    finally
    {
      backendProgress.endSteps();
      updateUnlock();
    }
  }

  /*************************************************************************\

  Description:
    Update local database members.

  Input:
    backendProgress - progress indicator

  Output:

  Return:

  \*************************************************************************/

  public static void updateLocalDatabaseMembers(BackendProgress backendProgress) throws BackendException, InterruptedException
  {
    // Same flow for members, matched on backend type, project and user; members not reported are
    // pruned per backend.
    updateLock();
    backendProgress.beginSteps(Backend.backendDrivers.size());
    try
    {
      // update backends
      for (final BackendDriver backendDriver : backendDrivers.values())
      {
        final IdList memberIdList = new IdList();

        // update members
        backendDriver.getMembers(backendProgress,
                                 new EntityHandler<Member>()
                                 {
                                   @Override
                                   public void handle(Member member) throws BackendException
                                   {
                                     // add member into local database
                                     insertLocalDatabase("members",backendDriver.getType(),member.id,condition("(backendType=?) AND (projectId=?) AND (userId=?)",member.backendType,member.projectId,member.userId),
                                                         values(
                                                                "projectId",member.projectId,
                                                                "userId",member.userId,
                                                                "firstName",member.firstName,
                                                                "lastName",member.lastName,
                                                                "name",member.name,
                                                                "roleId",member.roleId
                                                               )
                                                        );
                                   }
                                   @Override
                                   public void done(Member member) throws BackendException
                                   {
                                     // Rewrites the member's row by its local index; name is
                                     // absent from this value list, so it keeps what handle
                                     // stored.
                                     updateLocalDatabase("members",member.backendType,member.id,
                                                         values(
                                                                "projectId",member.projectId,
                                                                "userId",member.userId,
                                                                "firstName",member.firstName,
                                                                "lastName",member.lastName,
                                                                "roleId",member.roleId
                                                               )
                                                        );
                                     memberIdList.add(member.id);
                                   }
                                 }
                                );

        // clean database
        cleanLocalDatabase("members",backendDriver.getType(),memberIdList);

        backendProgress.incrementStep();
      }

      // Stamped only after every driver finished without error.
      setLastUpdate("members");
    }
    catch (SQLException exception)
    {
      throw new BackendException(exception);
    }
    finally
    {
      backendProgress.endSteps();
      updateUnlock();
    }
  }

  /*************************************************************************\

  Description:
    Update local database versions.

  Input:
    backendProgress - progress indicator

  Output:

  Return:

  \*************************************************************************/

  public static void updateLocalDatabaseVersions(BackendProgress backendProgress) throws BackendException, InterruptedException
  {
    // Same flow for versions, matched on backend type, project and name; dueDate, createdOn and
    // updatedOn are bound by setPreparedStatement's type rules.
    updateLock();
    backendProgress.beginSteps(Backend.backendDrivers.size());
    try
    {
      // update backends
      for (final BackendDriver backendDriver : backendDrivers.values())
      {
        final IdList versionIdList = new IdList();

        // update versions
        backendDriver.getVersions(backendProgress,
                                  new EntityHandler<Version>()
                                  {
                                    @Override
                                    public void handle(Version version) throws BackendException
                                    {
                                      // add version into local database
                                      insertLocalDatabase("versions",backendDriver.getType(),version.id,condition("(backendType=?) AND (projectId=?) AND (name=?)",version.backendType,version.projectId,version.name),
                                                          values(
                                                                 "projectId",version.projectId,
                                                                 "name",version.name,
                                                                 "description",version.description,
                                                                 "status",version.status,
                                                                 "dueDate",version.dueDate,
                                                                 "createdOn",version.createdOn,
                                                                 "updatedOn",version.updatedOn
                                                                )
                                                         );
                                    }
                                    @Override
                                    public void done(Version version) throws BackendException
                                    {
                                      // Rewrites the version's row by its local index.
                                      updateLocalDatabase("versions",version.backendType,version.id,
                                                          values(
                                                                 "projectId",version.projectId,
                                                                 "name",version.name,
                                                                 "description",version.description,
                                                                 "status",version.status,
                                                                 "dueDate",version.dueDate,
                                                                 "createdOn",version.createdOn,
                                                                 "updatedOn",version.updatedOn
                                                                )
                                                         );
                                      versionIdList.add(version.id);
                                    }
                                  }
                                 );

        // clean database
        cleanLocalDatabase("versions",backendDriver.getType(),versionIdList);

        backendProgress.incrementStep();
      }

      // Stamped only after every driver finished without error.
      setLastUpdate("versions");
    }
    catch (SQLException exception)
    {
      throw new BackendException(exception);
    }
    finally
    {
      backendProgress.endSteps();
      updateUnlock();
    }
  }

  /*************************************************************************\

  Description:
    Update local database issues and their status transitions.

  Input:
    changedOnly     - true to get issues updated since last update only
                      (at least of the last 3 days)
    days            - number of days to check or 0 for all
    backendProgress - progress indicator

  Output:

  Return:

  \*************************************************************************/

  public static void updateLocalDatabaseIssues(boolean changedOnly, final int days, BackendProgress backendProgress) throws BackendException, InterruptedException
  {
    // Fetches issues, then the status transitions of every issue fetched. changedOnly fetches from
    // the newest local updatedOn but at least the last three days; days>0 fetches that many days
    // back; otherwise everything is fetched and unreported issues and transitions are pruned.
    updateLock();
    backendProgress.beginSteps(Backend.backendDrivers.size());
    try
    {
      // update backends
      for (final BackendDriver backendDriver : backendDrivers.values())
      {
        // Ids of issues reported in this pass, used both to fetch transitions and for pruning.
        final IdList issueIdList = new IdList();
        // Ids of transitions reported in this pass, used for pruning on a full fetch.
        final IdList statusTransitionIdList = new IdList();

        // get issue id list
        backendProgress.beginSteps(3);
        // Three nested progress steps per driver: working out since, fetching issues, fetching
        // transitions.
        try
        {
          // Epoch seconds; 0 means fetch everything.
          long since = 0;
          // Seconds in one day, 86400.
          long clipSince = 24*60*60;

          backendProgress.setStep(0);
          // Exactly one of three modes: changedOnly, a positive day count, or a full fetch with
          // since left at 0.
          if      (changedOnly)
          {
            // get max. updateOn timestamp
            try
            {
              // Reads MAX(updatedOn) over the issues view, which includes local edits. An empty
              // table yields SQL NULL, read as 0, and an error leaves since at 0.
              since = Backend.getLocalDatabase("issues","MAX(updatedOn)",Condition.NONE,Filter.NONE,0l);
            }
            catch (BackendException exception)
            {
              Timemine.printInternalError(exception);
            }
            // Current time in epoch seconds, the unit of since.
            long now = System.currentTimeMillis()/1000;
            // Moves since back so that at least the last three days are always fetched. With
            // now=1,000,000 the threshold is 740,800: a newest update of 900,000 is moved back to
            // 740,800, while 500,000 stays.
            if (since > now-3*clipSince) since=now-3*clipSince;
          }
          else if (days > 0)
          {
            // Days back from now: days=7 gives now minus 604,800 seconds.
            since = System.currentTimeMillis()/1000-days*24*60*60;
          }
          backendProgress.setStep(1);

          // The driver gets since in epoch seconds and calls handle and done for each issue.
          backendDriver.getIssues(backendProgress,
                                  since,
                                  new EntityHandler<Issue>()
                                  {
                                    // handle stores an issue only when no local modification is
                                    // pending for it.
                                    @Override
                                    public void handle(Issue issue) throws BackendException
                                    {
                                      // check if locally modified
                                      ModifiedStates modifiedState = getLocalDatabase(new DataBaseHandler<ModifiedStates>()
                                                                                      {
                                                                                        @Override
                                                                                        public String selectStatement(String sqlQuery)
                                                                                        {
                                                                                          return " SELECT * FROM issuesModified"+((sqlQuery != null) ? " WHERE "+sqlQuery : "");
                                                                                        }
                                                                                        @Override
                                                                                        public ModifiedStates get(DataBaseHandler.ValueSet valueSet) throws SQLException
                                                                                        {
                                                                                          return valueSet.getEnum("modifiedState",ModifiedStates.class);
                                                                                        }
                                                                                      },
                                                                                      condition("issueId=(SELECT id FROM issuesLocal WHERE (backendType=?) AND (backendId=?))",issue.backendType,issue.id.backend),
                                                                                      filter("ORDER BY id DESC LIMIT 0,1")
                                                                                     );
                                      // A null state means no modification row exists. With any
                                      // pending edit the fetched copy is not written, so local
                                      // edits are kept until they are sent.
                                      if (modifiedState == null)
                                      {
                                        // add issue into local database
                                        insertLocalDatabase("issuesLocal",backendDriver.getType(),issue.id,condition("(backendType=?) AND (backendId=?)",issue.backendType,issue.id.backend),
                                                            values(
                                                                   "parentId",             issue.parentId,
                                                                   "shortName",            issue.shortName,
                                                                   "projectId",            issue.projectId,
                                                                   "trackerId",            issue.trackerId,
                                                                   "epicName",             issue.epicName,
                                                                   "statusId",             issue.statusId,
                                                                   "priorityId",           issue.priorityId,
                                                                   "authorId",             issue.authorId,
                                                                   "summary",              issue.summary,
                                                                   "description",          issue.description,
                                                                   "startDate",            issue.startDate,
                                                                   "dueDate",              issue.dueDate,
                                                                   "doneRatio",            issue.doneRatio,
                                                                   "assignedToMemberId",   issue.assignedToMemberId,
                                                                   "targetVersionId",      issue.targetVersionId,
                                                                   "estimatedDuration",    issue.estimatedDuration,
                                                                   "createdOn",            issue.createdOn,
                                                                   "updatedOn",            issue.updatedOn,
                                                                   "closedOn",             issue.closedOn
                                                                  )
                                                           );

                                      }
                                    }
                                    @Override
                                    public void done(Issue issue) throws BackendException
                                    {
                                      // update issue
                                      updateLocalDatabase("issuesLocal",issue.backendType,issue.id,
                                                          values(
                                                                 "parentId",issue.parentId,
                                                                 "shortName",issue.shortName,
                                                                 "projectId",issue.projectId,
                                                                 "trackerId",issue.trackerId,
                                                                 "epicName",issue.epicName,
                                                                 "statusId",issue.statusId,
                                                                 "priorityId",issue.priorityId,
                                                                 "authorId",issue.authorId,
                                                                 "summary",issue.summary,
                                                                 "description",issue.description,
                                                                 "startDate",issue.startDate,
                                                                 "dueDate",issue.dueDate,
                                                                 "doneRatio",issue.doneRatio,
                                                                 "assignedToMemberId",issue.assignedToMemberId,
                                                                 "targetVersionId",issue.targetVersionId,
                                                                 "estimatedDuration",issue.estimatedDuration,
                                                                 "createdOn",issue.createdOn,
                                                                 "updatedOn",issue.updatedOn,
                                                                 "closedOn",issue.closedOn
                                                                )
                                                         );
                                      // Collected ids drive both the transition fetch below and
                                      // the final pruning.
                                      issueIdList.add(issue.id);
                                    }
                                  }
                                 );

          // get status transitions for issues
          backendProgress.setStep(2);
          {
            // n counts processed issues for the progress display.
            int n=0;
Dprintf.dprintf("issueIdList=%d\n",issueIdList.size());
            // One driver request per collected issue, each followed by a sleep of
            // Settings.throttleTime milliseconds, so this phase takes at least the issue count
            // times that delay.
            for (Id issueId : issueIdList)
            {
              backendDriver.getStatusTransitions(backendProgress,
                                                 issueId,
                                                 new EntityHandler<StatusTransition>()
                                                 {
                                                   @Override
                                                   public void handle(StatusTransition statusTransition) throws BackendException
                                                   {
                                                     // add status transition into local database
                                                      insertLocalDatabase("statusTransitions",backendDriver.getType(),statusTransition.id,condition("(backendType=?) AND (issueId=?) AND (name=?)",statusTransition.backendType,statusTransition.issueId.backend,statusTransition.name),
                                                                          values(
                                                                                 "issueId",statusTransition.issueId,
                                                                                 "name",statusTransition.name,
                                                                                 "description",statusTransition.description,
                                                                                 "statusId",statusTransition.statusId
                                                                                )
                                                                         );
                                                   }
                                                   @Override
                                                    public void done(StatusTransition statusTransition) throws BackendException
                                                    {
                                                      // update status transition
                                                      updateLocalDatabase("statusTransitions",statusTransition.backendType,statusTransition.id,
                                                                          values(
                                                                                 "issueId",statusTransition.issueId,
                                                                                 "name",statusTransition.name,
                                                                                 "description",statusTransition.description,
                                                                                 "statusId",statusTransition.statusId
                                                                                )
                                                                         );
                                                      statusTransitionIdList.add(statusTransition.id);
                                                   }
                                                 }
                                                );

              // throttle
              Thread.sleep(Settings.throttleTime);

              // Reports progress as n out of the number of issues.
              backendProgress.setSelection(n,issueIdList.size());
              n++;
            }
Dprintf.dprintf("--------------------\n");
          }
        }
        finally
        {
          // Closes the three sub-steps even when fetching fails.
          backendProgress.endSteps();
        }

        // Pruning runs only on a full fetch. A partial fetch reports only recent issues, and
        // pruning against that list would delete every older row.
        if (!changedOnly && (days <= 0))
        {
          // clean issue- and status transitions tables
          cleanLocalDatabase("issuesLocal",backendDriver.getType(),issueIdList);
          cleanLocalDatabase("statusTransitions",backendDriver.getType(),statusTransitionIdList);
        }

        // One driver finished.
        backendProgress.incrementStep();
      }

      // Both stamps are written only after every driver succeeded.
      setLastUpdate("issues");
      setLastUpdate("statusTransitions");
    }
    catch (SQLException exception)
    {
      throw new BackendException(exception);
    }
    finally
    {
      backendProgress.endSteps();
      updateUnlock();
    }
  }

  /*************************************************************************\

  Description:
    Update local database time entries.

  Input:
    changedOnly     - true to get time entries created since last issue
                      creation only (at least of the last 3 days)
    days            - number of days to check or 0 for all
    backendProgress - progress indicator

  Output:

  Return:

  \*************************************************************************/

  public static void updateLocalDatabaseTimeEntries(boolean changedOnly, final int days, BackendProgress backendProgress) throws BackendException, InterruptedException
  {
    // Refreshes time entries. It first deletes the local entries of this backend created since a
    // computed point, then refetches from that point. On a full fetch it also prunes entries the
    // backend no longer reports.
    updateLock();
    backendProgress.beginSteps(Backend.backendDrivers.size());
    try
    {
      // update backends
      for (final BackendDriver backendDriver : backendDrivers.values())
      {
        // Ids reported in this pass, used only for the full-fetch pruning.
        final IdList timeEntryIdList = new IdList();

        // get time entries for past days
        backendProgress.beginSteps(3);
        try
        {
          // Epoch seconds; 0 on a full fetch.
          long since = 0;
          // Seconds in one day, 86400.
          long clipSince = 24*60*60;

          backendProgress.setStep(0);
          // Same three modes as in the issue update.
          if      (changedOnly)
          {
            // get max. createdOn timestamp of issues and clip to at most 3 days ago
            try
            {
              // Uses the newest createdOn of the issues view, not of time entries. An empty table
              // reads as 0, and an error leaves since at 0.
              since = Backend.getLocalDatabase("issues","MAX(createdOn)",0l);
            }
            catch (BackendException exception)
            {
              Timemine.printInternalError(exception);
            }
            // Current time in epoch seconds.
            long now = System.currentTimeMillis()/1000;
            // Keeps at least the last three days in the refetch window: with now=1,000,000,
            // anything newer than 740,800 is moved back to it.
            if (since > now-3*clipSince) since=now-3*clipSince;
          }
          else if (days > 0)
          {
            // days=2 gives now minus 172,800 seconds.
            since = System.currentTimeMillis()/1000-days*24*60*60;
          }

          // remove local time entries
          backendProgress.setStep(1);
          // Deletes this backend's rows created at or after since, so the refetch below fully
          // replaces that window. With since=0 it deletes every row of the backend whose createdOn
          // is non-negative; a NULL createdOn fails the comparison and survives.
          Backend.removeLocalDatabase("timeEntriesLocal",condition("(backendType=?) AND (createdOn>=?)",backendDriver.getType(),since));

          // get time entries from backend
          backendProgress.setStep(2);
          // The driver gets since in epoch seconds and calls handle and done for each entry it
          // returns.
          backendDriver.getTimeEntries(backendProgress,
                                       since,
                                       new EntityHandler<TimeEntry>()
                                       {
                                         // handle stores one fetched time entry.
                                         @Override
                                         public void handle(TimeEntry timeEntry) throws BackendException
                                         {
                                           // Matched on backend type and backend id; rows deleted
                                           // above no longer match, so entries of the window are
                                           // inserted anew.
                                           insertLocalDatabase("timeEntriesLocal",backendDriver.getType(),timeEntry.id,condition("(backendType=?) AND (backendId=?)",timeEntry.backendType,timeEntry.id.backend),
                                                               values(
                                                                      "projectId",timeEntry.projectId,
                                                                      "issueId",timeEntry.issueId,
                                                                      "userId",timeEntry.userId,
                                                                      "activityId",timeEntry.activityId,
                                                                      "duration",timeEntry.duration,
                                                                      "comments",timeEntry.comments,
                                                                      "spentOn",timeEntry.spentOn,
                                                                      "createdOn",timeEntry.createdOn,
                                                                      "updatedOn",timeEntry.updatedOn
                                                                     )
                                                              );
                                         }
                                         // done rewrites the entry by its local index and marks it
                                         // as reported.
                                         @Override
                                         public void done(TimeEntry timeEntry) throws BackendException
                                         {
                                           // update time entry
                                           updateLocalDatabase("timeEntriesLocal",timeEntry.backendType,timeEntry.id,
                                                               values(
                                                                      "projectId",timeEntry.projectId,
                                                                      "issueId",timeEntry.issueId,
                                                                      "userId",timeEntry.userId,
                                                                      "activityId",timeEntry.activityId,
                                                                      "duration",timeEntry.duration,
                                                                      "comments",timeEntry.comments,
                                                                      "spentOn",timeEntry.spentOn,
                                                                      "createdOn",timeEntry.createdOn,
                                                                      "updatedOn",timeEntry.updatedOn
                                                                     )
                                                              );
                                           timeEntryIdList.add(timeEntry.id);
                                         }
                                       }
                                      );
        }
        finally
        {
          backendProgress.endSteps();
        }

        // Pruning only on a full fetch, for the same reason as in the issue update.
        if (!changedOnly && (days <= 0))
        {
          // clean time entries table
          Backend.cleanLocalDatabase("timeEntriesLocal",backendDriver.getType(),timeEntryIdList);
        }

        backendProgress.incrementStep();
      }

      // Stamped only after every driver succeeded.
      setLastUpdate("timeEntries");
    }
    catch (SQLException exception)
    {
      throw new BackendException(exception);
    }
    finally
    {
      backendProgress.endSteps();
      updateUnlock();
    }
  }

  /*************************************************************************\

  Description:
    Convert to duration.

  Input:
    hours   - number of hours [h]
    minutes - number of minutes [min]

  Output:

  Return:
    duration [min]

  \*************************************************************************/

  protected static long toDuration(int hours, int minutes)
  {
    // 60L makes the multiplication long, so large hour counts do not wrap at int range:
    // toDuration(2,30) gives 150 minutes.
    return hours*60L + minutes;
  }

  /*************************************************************************\

  Description:
    Set prepared statement parameter.

  Input:
    preparedStatement - prepared statement
    index             - index [0..n-1]
    data              - value

  Output:

  Return:

  \*************************************************************************/

  private static void setPreparedStatement(PreparedStatement preparedStatement, int index, Object data) throws SQLException
  {
    // index is 0-based and shifted by one to JDBC's 1-based parameter numbers.
    assert(index >= 0);

    // A null value of any type is bound as SQL NULL in the else branch.
    if (data != null)
    {
      // The binding is chosen by exact class, so the order of these tests only matters for the
      // isArray and isEnum fallbacks.
      if      (data.getClass() == Integer.class)
      {
        preparedStatement.setInt(1+index,(Integer)data);
      }
      else if (data.getClass() == Long.class)
      {
        preparedStatement.setLong(1+index,(Long)data);
      }
      else if (data.getClass() == Double.class)
      {
        preparedStatement.setDouble(1+index,(Double)data);
      }
      else if (data.getClass() == Boolean.class)
      {
        preparedStatement.setBoolean(1+index,(Boolean)data);
      }
      else if (data.getClass() == String.class)
      {
        preparedStatement.setString(1+index,(String)data);
      }
      else if (data.getClass() == Date.class)
      {
        // Date becomes epoch seconds: 1,500,000 ms binds 1500. That is the unit of every timestamp
        // column and of SQLite's 'unixepoch' modifier.
        preparedStatement.setLong(1+index,((Date)data).getTime()/1000);
      }
      else if (data.getClass() == Array.class)
      {
        preparedStatement.setArray(1+index,(Array)data);
      }
      else if (data.getClass().isArray())
      {
        throw new InternalError("still not implemented");
      }
      else if (data.getClass().isEnum())
      {
        // Enums bind their ordinal, so ModifiedStates.DELETED binds 3 and Types.JIRA binds 2.
        preparedStatement.setInt(1+index,((Enum)data).ordinal());
      }
      else if (data.getClass() == Id.class)
      {
        Id id = (Id)data;
        // Id binds the Id.ANY constant when isAny() holds, otherwise its backend field; the local
        // field is never bound here.
        preparedStatement.setInt(1+index,id.isAny() ? Id.ANY : id.backend);
      }
      else if (data.getClass() == SpentOn.class)
      {
        // SpentOn becomes epoch seconds like Date.
        preparedStatement.setLong(1+index,((SpentOn)data).getTime()/1000);
      }
      else
      {
        // Any other class is rejected with the value, its class and the slot in the message.
        throw new IllegalArgumentException("unsupported data type '"+data.getClass()+"' for "+data+" at "+index);
      }
    }
    else
    {
      // setString with null binds SQL NULL regardless of the column type.
      preparedStatement.setString(1+index,null);
    }
  }

  /*************************************************************************\

  Description:
    Get last time a table is updated.

  Input:
    name - name

  Output:

  Return:
    timestamp

  \*************************************************************************/

  private static long getLastUpdate(String name) throws BackendException
  {
    // Returns the stored epoch seconds for name, or 0 when no row exists yet. That 0 makes
    // getLastUpdateDelta return the full current epoch time.
    long timestamp = 0;
    // Locks the shared database object, like every other statement in this file.
    synchronized(database)
    {
      // check if entry exists
      PreparedStatement preparedStatement=null;
      ResultSet         resultSet        =null;
      try
      {
        preparedStatement = database.prepareStatement("SELECT timestamp FROM lastUpdates WHERE name=?");
        preparedStatement.setString(1,name);
        resultSet = preparedStatement.executeQuery();
        // At most one row exists because lastUpdates.name is UNIQUE.
        if (resultSet.next())
        {
          timestamp = resultSet.getLong("timestamp");
        }
        resultSet.close(); resultSet=null;
        preparedStatement.close(); preparedStatement=null;
      }
      catch (SQLException exception)
      {
        throw new BackendException(exception);
      }
      finally
      {
        try { if (resultSet        != null) resultSet.close();        } catch (SQLException exception) { /* ignored */ }
        try { if (preparedStatement != null) preparedStatement.close(); } catch (SQLException exception) { /* ignored */ }
      }
    }

    return timestamp;
  }

  /*************************************************************************\

  Description:
    Set last update time of a table.

  Input:
    name - name of table

  Output:

  Return:

  \*************************************************************************/

  private static void setLastUpdate(String name)
  {
    // Writes the current epoch seconds for name: it checks for an existing row first, then runs
    // UPDATE or INSERT. Every SQLException is dropped, so a failed stamp leaves the old value
    // without notice to the caller.
    synchronized(database)
    {
      PreparedStatement preparedStatement;

      // Decides between UPDATE and INSERT. It stays false when the check query fails, which then
      // leads to an INSERT attempt.
      boolean update = false;

      // check if entry exists
      preparedStatement=null;
      ResultSet resultSet=null;
      try
      {
        preparedStatement = database.prepareStatement("SELECT id FROM lastUpdates WHERE name=?");
        preparedStatement.setString(1,name);
        resultSet = preparedStatement.executeQuery();
        // An existing row switches the write to UPDATE; without one a new row is inserted.
        if (resultSet.next())
        {
          update = true;
        }
        resultSet.close(); resultSet=null;
        preparedStatement.close(); preparedStatement=null;
      }
      catch (SQLException exception)
      {
        // ignored
      }
      finally
      {
        try { if (resultSet        != null) resultSet.close();        } catch (SQLException exception) { /* ignored */ }
        try { if (preparedStatement != null) preparedStatement.close(); } catch (SQLException exception) { /* ignored */ }
      }

      // insert or update time stamp
      preparedStatement=null;
      try
      {
        // Both branches bind the same System.currentTimeMillis()/1000 value form.
        if (update)
        {
          // already exists -> update
          preparedStatement = database.prepareStatement("UPDATE lastUpdates SET timestamp=? WHERE name=?;");
          preparedStatement.setLong(1,System.currentTimeMillis()/1000);
          preparedStatement.setString(2,name);
        }
        else
        {
          // not yet exists -> insert
          preparedStatement = database.prepareStatement("INSERT INTO lastUpdates (name,timestamp) VALUES (?,?);");
          preparedStatement.setString(1,name);
          preparedStatement.setLong(2,System.currentTimeMillis()/1000);
        }
        preparedStatement.executeUpdate();
        preparedStatement.close(); preparedStatement=null;
      }
      catch (SQLException exception)
      {
        // ignored
      }
      finally
      {
        try { if (preparedStatement != null) preparedStatement.close(); } catch (SQLException exception) { /* ignored */ }
      }
    }
  }

  /*************************************************************************\

  Description:
    Get delta time of last update.

  Input:
    name - name of table
    set  - set time to now

  Output:

  Return:
    delta time [s]

  \*************************************************************************/

  private static long getLastUpdateDelta(String name, boolean set) throws BackendException
  {
    // Returns seconds since the stored stamp. With a stored 1000 and now at 1600 the result is
    // 600, and with set the stored value becomes 1600 afterwards.
    long delta;

    // get last update
    long lastTimestamp;
    // Read before the optional set, so the delta is measured from the previous stamp.
    lastTimestamp = getLastUpdate(name);

    // With set, the stamp moves to now even though no fetch took place.
    if (set)
    {
      // update
      setLastUpdate(name);
    }

    // get time delta since last update
    delta = System.currentTimeMillis()/1000-lastTimestamp;

    return delta;
  }

  /*************************************************************************\

  Description:
    Check if update interval of a local database table has expired, set
    update timestamp and print a warning if expired.

  Input:
    name - name of database table to check

  Output:

  Return:

  \*************************************************************************/

  private static void checkLastUpdate(String name)
  {
    // Runs before every cached read. If no other thread holds the update lock, it reads the time
    // since the table's previous stamp and resets the stamp to now. A warning follows when that
    // gap reaches maxUpdateTime*60 seconds. While an update runs on another thread, tryLock fails
    // and the whole check is skipped.
    long delta;

    // try get update lock
    if (updateLock.tryLock())
    {
      // 0 keeps the warning quiet when reading the stamp fails.
      delta = 0;
      try
      {
        // get time since last update, set update timestamp
        delta = getLastUpdateDelta(name,true);
      }
      catch (BackendException exception)
      {
        Timemine.printInternalError(exception);
      }
      finally
      {
        // Released right after the stamp, before the warning is printed.
        updateLock.unlock();
      }

      // check if max. update time expired
      if ((maxUpdateTime > 0) && delta >= maxUpdateTime*60)
      {
        // With maxUpdateTime 30 the warning appears once the gap is 1800 seconds or more. A table
        // never stamped gives a gap equal to the current epoch time, so its first check always
        // warns.
        Timemine.printWarning("Local '%s' database update expired (%ds)!",name,delta);
      }
    }
  }

  /*************************************************************************\

  Description:
    Dump SQL command, arguments and query plan.

  Input:
    sqlCommand - SQL command
    condition  - condition
    filter     - filter

  Output:

  Return:

  \*************************************************************************/

  private static void dumpSQLCommand(String sqlCommand, Condition condition, Filter filter)
  {
    // Debug output enabled by the SQL debug type: prints the call stack, the statement and its
    // condition arguments. It then runs EXPLAIN QUERY PLAN with the same bindings and prints each
    // plan row.
    Dprintf.printStackTrace();
    Dprintf.dprintf("SQL command: %s",sqlCommand);
    // Condition.NONE is null, so this skips argument printing exactly when no condition exists.
    if (condition != Condition.NONE)
    {
      for (int z=0; z<condition.arguments.length; z++)
      {
        Dprintf.dprintf("             %d: %s",z,condition.arguments[z]);
      }
    }

    Dprintf.dprintf("SQL query plan: %s",sqlCommand);
    synchronized(database)
    {
      PreparedStatement preparedStatement=null;
      ResultSet         resultSet        =null;
      try
      {
        // Prefixing EXPLAIN QUERY PLAN makes SQLite describe the plan instead of running the
        // statement.
        preparedStatement = database.prepareStatement("EXPLAIN QUERY PLAN "+sqlCommand);
        int z = 0;

        // Binds condition then filter arguments, the same order the real query uses, so the plan
        // reflects the actual values.
        if (condition != null)
        {
          for (int i=0; i<condition.arguments.length; i++)
          {
            setPreparedStatement(preparedStatement,z,condition.arguments[i]);
            z++;
          }
        }
        if (filter != null)
        {
          for (int i=0; i<filter.arguments.length; i++)
          {
            setPreparedStatement(preparedStatement,z,filter.arguments[i]);
            z++;
          }
        }

        resultSet        = preparedStatement.executeQuery();
        while (resultSet.next())
        {
          // Each plan row is printed as its first four columns.
          Dprintf.dprintf("  %s %s %s %s",resultSet.getString(1),resultSet.getString(2),resultSet.getString(3),resultSet.getString(4));
        }
        resultSet.close();
        resultSet=null;
        preparedStatement.close();
        preparedStatement=null;
      }
      catch (SQLException exception)
      {
        // A failure is only printed; it never reaches the caller, so debug output cannot break a
        // query.
        Timemine.printError("SQL command: %s",sqlCommand);
      }
      finally
      {
        try { if (resultSet      != null) resultSet.close();      } catch (SQLException exception) { /* ignored */ }
        try { if (preparedStatement!= null) preparedStatement.close();} catch (SQLException exception) { /* ignored */ }
      }
    }
  }

  /**
   * Variant without a filter.
   */
  private static void dumpSQLCommand(String sqlCommand, Condition condition)
  {
    dumpSQLCommand(sqlCommand,condition,null);
  }

  /*************************************************************************\

  Description:
    Dump SQL command, arguments and query plan.

  Input:
    sqlCommand - SQL command
    values     - SQL command arguments or null

  Output:

  Return:

  \*************************************************************************/

  private static void dumpSQLCommand(String sqlCommand, Values values)
  {
    // Debug variant for statements built from Values: prints the stack, the statement and each
    // value, then the query plan.
    Dprintf.printStackTrace();
    Dprintf.dprintf("SQL command: %s",sqlCommand);
    if (values != null)
    {
      // Labels start at 2, the slot of the first value in the statements that put backendType and
      // backendId first.
      for (int i=0; i<values.data.length/2; i++)
      {
        Dprintf.dprintf("             %d: %s",2+i,values.data[2*i+1]);
      }
    }

    Dprintf.dprintf("SQL query plan: %s",sqlCommand);
    synchronized(database)
    {
      PreparedStatement preparedStatement=null;
      ResultSet         resultSet        =null;
      try
      {
        preparedStatement = database.prepareStatement("EXPLAIN QUERY PLAN "+sqlCommand);
        int z = 0;

        if (values != null)
        {
          // Binds only the value entries (odd slots of data), starting at slot 0.
          for (int i=0; i<values.data.length/2; i++)
          {
            setPreparedStatement(preparedStatement,z,values.data[2*i+1]);
            z++;
          }
        }

        resultSet        = preparedStatement.executeQuery();
        while (resultSet.next())
        {
          Dprintf.dprintf("  %s %s %s %s",resultSet.getString(1),resultSet.getString(2),resultSet.getString(3),resultSet.getString(4));
        }
        resultSet.close();
        resultSet=null;
        preparedStatement.close();
        preparedStatement=null;
      }
      catch (SQLException exception)
      {
        Timemine.printError("SQL command: %s",sqlCommand);
      }
      finally
      {
        try { if (resultSet        != null) resultSet.close();        } catch (SQLException exception) { /* ignored */ }
        try { if (preparedStatement != null) preparedStatement.close(); } catch (SQLException exception) { /* ignored */ }
      }
    }
  }

  /*************************************************************************\

  Description:
    Insert/update an entry in a local database.

  Input:
    table     - table name
    type      - backend type
    id        - id; local index is queried by condition, a new entry is
                inserted when local index is zero
    condition - formatted query condition or null to skip query
    values    - formatted values (pairs name,value)

  Output:

  Return:
    database index

  Notes:
    backendType and backendId are set internally and must not be part of
    values.

  \*************************************************************************/

  protected static int insertLocalDatabase(String table, Types type, Id id, Condition condition, Values values) throws BackendException
  {
    // Inserts or updates one row and returns its local index, storing that index in id.local too.
    // When a condition is given, a matching row's rowid is looked up first. Any local index, found
    // or passed in, means UPDATE of that row; otherwise INSERT. backendType and backendId come
    // from type and id.backend, so values must not name them.
    PreparedStatement preparedStatement;

    // values must be present; its names become the column list.
    assert(values != null);

    // Condition.NONE is null, so passing it skips the lookup entirely, and the check inside is
    // then always true.
    if (condition != null)
    {
      // get database index
      StringBuilder sqlQuery=new StringBuilder();
      sqlQuery.append("SELECT rowid AS rowid FROM "+table);
      // The condition text follows WHERE unchanged; its placeholders get condition.arguments in
      // order.
      if (condition != Condition.NONE)
      {
        sqlQuery.append(" WHERE ");
        sqlQuery.append(condition.format);
      }
      if (Settings.debugTypes.contains(Settings.DebugTypes.SQL))
      {
        dumpSQLCommand(sqlQuery.toString(),condition);
      }
      synchronized(database)
      {
        preparedStatement=null;
        ResultSet resultSet=null;
        try
        {
          // The lookup runs under the database lock; the write below builds a separate statement.
          preparedStatement = database.prepareStatement(sqlQuery.toString());
          int z=0;
          if (condition != Condition.NONE)
          {
            for (int i=0; i<condition.arguments.length; i++)
            {
              setPreparedStatement(preparedStatement,z,condition.arguments[i]);
              z++;
            }
          }

          resultSet = preparedStatement.executeQuery();
          // Only the first matching row is used. Its rowid overwrites the caller's id.local, which
          // is how the update handlers' done methods know which row to rewrite.
          if (resultSet.next())
          {
            id.local=resultSet.getInt("rowid");
Dprintf.dprintf("id.local=%d",id.local);
          }
          resultSet.close();
          resultSet=null;
          preparedStatement.close();
          preparedStatement=null;
        }
        catch (SQLException exception)
        {
          throw new BackendException(exception);
        }
        finally
        {
          try { if (resultSet      != null) resultSet.close();      } catch (SQLException exception) { /* ignored */ }
          try { if (preparedStatement!= null) preparedStatement.close();} catch (SQLException exception) { /* ignored */ }
        }
      }
    }
Dprintf.dprintf("id=%s",id);

    // A local index, whether passed in or found by the lookup, turns the write into an UPDATE of
    // that row.
    if      (id.local != Id.NONE)
    {
      // update an existing entry in local database
      StringBuilder sqlQuery=new StringBuilder();
      // With values ("name","x","mail","y") the text is UPDATE t SET
      // backendType=?,backendId=?,name=?,mail=? WHERE rowid=?. The bindings are slot 0 type, 1
      // id.backend, 2 "x", 3 "y" and 4 the rowid.
      sqlQuery.append("UPDATE "+table+" SET ");
      sqlQuery.append("backendType=?,backendId=?");
      for (int i=0; i<values.data.length/2; i++)
      {
        assert(values.data[i*2+0] instanceof String);
        sqlQuery.append(",");
        sqlQuery.append((String)values.data[i*2+0]);
        sqlQuery.append("=?");
      }
      // Targets exactly the row whose index is in id.local.
      sqlQuery.append(" WHERE rowid=?");
      if (Settings.debugTypes.contains(Settings.DebugTypes.SQL))
      {
        dumpSQLCommand(sqlQuery.toString(),values);
      }
      preparedStatement = null;
      try
      {
        preparedStatement = database.prepareStatement(sqlQuery.toString());
        // The type ordinal fills slot 0 and id.backend slot 1; values start at slot 2.
        setPreparedStatement(preparedStatement,0,type.ordinal());
        setPreparedStatement(preparedStatement,1,id.backend);
        for (int i=0; i<values.data.length/2; i++)
        {
          setPreparedStatement(preparedStatement,2+i,values.data[i*2+1]);
        }
        // rowid takes the slot after the last value, 2+2=4 in the two-column example.
        setPreparedStatement(preparedStatement,2+values.data.length/2+0,id.local);
        preparedStatement.executeUpdate();
        preparedStatement.close();
        preparedStatement=null;
        Timemine.printDebug(Settings.DebugTypes.LOCAL,"Updated entry #%d in local database '%s'",id.local,table);
      }
      catch (SQLException exception)
      {
        throw new BackendException(exception);
      }
      finally
      {
        try { if (preparedStatement != null) preparedStatement.close(); } catch (SQLException exception) { /* ignored */ }
      }
    }
    else
    {
      // insert entry into local database
      StringBuilder sqlQuery=new StringBuilder();
      // INSERT INTO t (backendType,backendId,name,mail) VALUES (?,?,?,?) for the same two-column
      // example, bound in that order.
      sqlQuery.append("INSERT INTO "+table+" (");
      sqlQuery.append("backendType,backendId");
      for (int i=0; i<values.data.length/2; i++)
      {
        assert(values.data[i*2+0] instanceof String);
        sqlQuery.append(",");
        sqlQuery.append((String)values.data[i*2+0]);
      }
      sqlQuery.append(") VALUES (");
      // Two placeholders for the backend columns, then one per value.
      sqlQuery.append("?,?");
      for (int i=0; i<values.data.length/2; i++)
      {
        assert(values.data[i*2+0] instanceof String);
        sqlQuery.append(",?");
      }
      sqlQuery.append(");");
      if (Settings.debugTypes.contains(Settings.DebugTypes.SQL))
      {
        dumpSQLCommand(sqlQuery.toString(),values);
      }
      preparedStatement = null;
      try
      {
        preparedStatement = database.prepareStatement(sqlQuery.toString());
        setPreparedStatement(preparedStatement,0,type.ordinal());
        setPreparedStatement(preparedStatement,1,id.backend);
        for (int i=0; i<values.data.length/2; i++)
        {
          setPreparedStatement(preparedStatement,2+i,values.data[i*2+1]);
        }
        // After the insert, the new row's index is read back into id.local.
        preparedStatement.executeUpdate();
        preparedStatement.close();
        preparedStatement = null;

        // get new database index
        id.local = database.getLastInsertId();
Dprintf.dprintf("id.local=%d",id.local);
      }
      catch (SQLException exception)
      {
        throw new BackendException(exception);
      }
      finally
      {
        try { if (preparedStatement != null) preparedStatement.close(); } catch (SQLException exception) { /* ignored */ }
      }

      Timemine.printDebug(Settings.DebugTypes.LOCAL,"Inserted entry #%d into local database '%s'",id.local,table);
    }

    // The index written or found, also left in id.local for the caller.
    return id.local;
  }

  /**
   * No lookup: it updates when id.local is already set and inserts otherwise.
   */
  protected static int insertLocalDatabase(String table, Types type, Id id, Values values) throws BackendException
  {
    return insertLocalDatabase(table,type,id,Condition.NONE,values);
  }

  /**
   * A new Id is used, so only a row found by the condition can turn the write into an update.
   */
  protected static int insertLocalDatabase(String table, Types type, Condition condition, Values values) throws BackendException
  {
    return insertLocalDatabase(table,type,new Id(),condition,values);
  }

  /**
   * Shorthand with neither a lookup condition nor a caller-supplied Id.
   */
  protected static int insertLocalDatabase(String table, Types type, Values values) throws BackendException
  {
    return insertLocalDatabase(table,type,Condition.NONE,values);
  }

  /*************************************************************************\

  Description:
    Update entries in a local database.

  Input:
    table     - table name
    condition - query condition
    values    - values to update

  Output:

  Return:
    number of modified entries

  \*************************************************************************/

  protected static int updateLocalDatabase(String table, Condition condition, Values values) throws BackendException
  {
    // Sets the given columns on every row matching condition and returns the number of rows
    // changed. Unlike the id-based overload it adds no backendType or backendId columns, and
    // Condition.NONE updates every row of the table.
    int n=0;

    PreparedStatement preparedStatement;

    assert(values != null);

    // update entries in local database
    StringBuilder sqlQuery=new StringBuilder();
    // With values ("status",2) and condition("projectId=?",7) this builds UPDATE t SET status=?
    // WHERE projectId=?;, binding 2 then 7.
    sqlQuery.append("UPDATE "+table+" SET ");
    for (int i=0; i<values.data.length/2; i++)
    {
      assert(values.data[i*2+0] instanceof String);
      if (i>0) sqlQuery.append(",");
      sqlQuery.append((String)values.data[i*2+0]);
      sqlQuery.append("=?");
    }
    // Condition.NONE is null, so no WHERE clause is appended and every row changes.
    if (condition != Condition.NONE)
    {
      sqlQuery.append(" WHERE ");
      sqlQuery.append(condition.format);
    }
    sqlQuery.append(";");
    if (Settings.debugTypes.contains(Settings.DebugTypes.SQL))
    {
      Timemine.printDebug(Settings.DebugTypes.SQL,"SQL command: %s",sqlQuery.toString());
      for (int z=0; z<values.data.length/2; z++)
      {
        Timemine.printDebug(Settings.DebugTypes.SQL,"             %d: %s",2+z,values.data[2*z+1]);
      }
    }
    if (Settings.debugTypes.contains(Settings.DebugTypes.SQL)) dumpSQLCommand(sqlQuery.toString(),values);
    synchronized(database)
    {
      preparedStatement = null;
      try
      {
        preparedStatement = database.prepareStatement(sqlQuery.toString());
        int z=0;
        // Value slots come first because SET precedes WHERE in the statement text.
        for (int i=0; i<values.data.length/2; i++)
        {
          setPreparedStatement(preparedStatement,z,values.data[i*2+1]);
          z++;
        }
        // Condition arguments follow the values, in the slots after the last SET placeholder.
        if (condition != null)
        {
          for (int i=0; i<condition.arguments.length; i++)
          {
            setPreparedStatement(preparedStatement,z,condition.arguments[i]);
            z++;
          }
        }
        // executeUpdate's count of changed rows is returned to the caller.
        n=preparedStatement.executeUpdate();
        preparedStatement.close();
        preparedStatement=null;
        Timemine.printDebug(Settings.DebugTypes.LOCAL,"Updated %d entries in local database '%s'",n,table);
      }
      catch (SQLException exception)
      {
        throw new BackendException(exception);
      }
      finally
      {
        try { if (preparedStatement != null) preparedStatement.close(); } catch (SQLException exception) { /* ignored */ }
      }
    }

    // 0 when no row matched the condition.
    return n;
  }

  /*************************************************************************\

  Description:
    Update an entry in a local database.

  Input:
    table  - table name
    type   - backend type
    id     - id with database index and backend index
    values - values

  Output:

  Return:
    number of modified entries

  \*************************************************************************/

  protected static int updateLocalDatabase(String table, Types type, Id id, Values values) throws BackendException
  {
    // Updates the one row whose rowid is id.local, rewriting backendType and backendId from type
    // and id.backend along with the given columns. It returns 0 when no row has that rowid.
    int n=0;

    PreparedStatement preparedStatement;

    // These asserts run only with assertions enabled; the id must be neither NONE nor ANY.
    assert(!id.isNone());
    assert(!id.isAny());
    assert(values != null);

    // update entry in local database
    StringBuilder sqlQuery=new StringBuilder();
    // Same statement shape as the update branch of insertLocalDatabase, but ending in a semicolon.
    sqlQuery.append("UPDATE "+table+" SET ");
    sqlQuery.append("backendType=?,backendId=?");
    for (int i=0; i<values.data.length/2; i++)
    {
      assert(values.data[i*2+0] instanceof String);
      sqlQuery.append(",");
      sqlQuery.append((String)values.data[i*2+0]);
      sqlQuery.append("=?");
    }
    // rowid takes the slot after the last value.
    sqlQuery.append(" WHERE rowid=?;");
    if (Settings.debugTypes.contains(Settings.DebugTypes.SQL))
    {
      Timemine.printDebug(Settings.DebugTypes.SQL,"SQL command: %s",sqlQuery.toString());
      for (int z=0; z<values.data.length/2; z++)
      {
        Timemine.printDebug(Settings.DebugTypes.SQL,"             %d: %d",0,type.ordinal());
        Timemine.printDebug(Settings.DebugTypes.SQL,"             %d: %d",1,id.backend);
        Timemine.printDebug(Settings.DebugTypes.SQL,"             %d: %s",2+z,values.data[2*z+1]);
      }
      Timemine.printDebug(Settings.DebugTypes.SQL,"             %d: %d",2+(values.data.length/2)+0,id.local);
    }
    if (Settings.debugTypes.contains(Settings.DebugTypes.SQL)) dumpSQLCommand(sqlQuery.toString(),values);
    synchronized(database)
    {
      preparedStatement = null;
      try
      {
        preparedStatement = database.prepareStatement(sqlQuery.toString());
        // Slot 0 holds the type ordinal and slot 1 id.backend, followed by the values.
        setPreparedStatement(preparedStatement,0,type.ordinal());
        setPreparedStatement(preparedStatement,1,id.backend);
        for (int i=0; i<values.data.length/2; i++)
        {
          setPreparedStatement(preparedStatement,2+i,values.data[i*2+1]);
        }
        // With two values the rowid lands in slot 4.
        setPreparedStatement(preparedStatement,2+values.data.length/2+0,id.local);
        // executeUpdate's count is returned, so a missing row shows up as 0.
        n=preparedStatement.executeUpdate();
        preparedStatement.close();
        preparedStatement=null;
        Timemine.printDebug(Settings.DebugTypes.LOCAL,"Updated entry #%d in local database '%s'",id.local,table);
      }
      catch (SQLException exception)
      {
        throw new BackendException(exception);
      }
      finally
      {
        try { if (preparedStatement != null) preparedStatement.close(); } catch (SQLException exception) { /* ignored */ }
      }
    }

    return n;
  }

  /*************************************************************************\

  Description:
    Insert an entry in a local database.

  Input:
    table  - table name
    values - values

  Output:

  Return:
    database index

  \*************************************************************************/

  protected static int insertLocalDatabase(String table, Values values) throws BackendException
  {
    // Inserts one row with exactly the named columns and no backend columns, returning the new
    // row's index from the database.
    int id=0;

    assert(values != null);

    // insert entries into local database
    StringBuilder sqlQuery=new StringBuilder();
    // With values ("text","a") this builds INSERT INTO t (text) VALUES (?);.
    sqlQuery.append("INSERT INTO "+table+" (");
    for (int i=0; i<values.data.length/2; i++)
    {
      assert(values.data[i*2+0] instanceof String);
      if (i>0) sqlQuery.append(",");
      sqlQuery.append((String)values.data[i*2+0]);
    }
    sqlQuery.append(") VALUES (");
    for (int i=0; i<values.data.length/2; i++)
    {
      assert(values.data[i*2+0] instanceof String);
      if (i>0) sqlQuery.append(",");
      sqlQuery.append("?");
    }
    sqlQuery.append(");");
    if (Settings.debugTypes.contains(Settings.DebugTypes.SQL))
    {
      Timemine.printDebug(Settings.DebugTypes.SQL,"SQL command: %s,",sqlQuery.toString());
      for (int z=0; z<values.data.length/2; z++)
      {
        Timemine.printDebug(Settings.DebugTypes.SQL,"             %d: %s",z,values.data[2*z+1]);
      }
    }
    if (Settings.debugTypes.contains(Settings.DebugTypes.SQL)) dumpSQLCommand(sqlQuery.toString(),values);
    PreparedStatement preparedStatement = null;
    synchronized(database)
    {
      try
      {
        preparedStatement = database.prepareStatement(sqlQuery.toString());
        // Values bind from slot 0 because no backend columns precede them here.
        for (int i=0; i<values.data.length/2; i++)
        {
          setPreparedStatement(preparedStatement,i,values.data[i*2+1]);
        }
        preparedStatement.executeUpdate();
        preparedStatement.close();
        preparedStatement=null;

        // get new database index
        id=database.getLastInsertId();
      }
      catch (SQLException exception)
      {
        throw new BackendException(exception);
      }
      finally
      {
        try { if (preparedStatement != null) preparedStatement.close(); } catch (SQLException exception) { /* ignored */ }
      }
    }

    // 0 when nothing was inserted, the initial value of id.
    return id;
  }

  /*************************************************************************\

  Description:
    Insert multiple entries in a local database from another table.

  Input:
    targetTable   - target table name
    targetColumns - target column names
    sourceTable   - source table name
    sourceColumns - source column names

  Output:

  Return:

  \*************************************************************************/

  protected static void insertLocalDatabase(String     targetTable,
                                            String[]   targetColumns,
                                            String     sourceTable,
                                            String[]   sourceColumns
                                 )
                                 throws BackendException
  {
    // Copies every row of sourceTable into targetTable column by column. Targets {"a","b"} with
    // sources {"x","y"} give INSERT INTO t (a,b) SELECT x,y FROM s. There is no WHERE clause and
    // nothing to bind; the two arrays must have equal length.
    assert(targetTable   != null);
    assert(targetColumns != null);
    assert(sourceTable   != null);
    assert(sourceColumns != null);
    assert(targetColumns.length == sourceColumns.length);

    // insert entries into local database
    StringBuilder sqlQuery=new StringBuilder();
    // Target column names are joined by commas in the given order.
    sqlQuery.append("INSERT INTO "+targetTable+" (");
    for (int i=0; i<targetColumns.length; i++)
    {
      if (i>0) sqlQuery.append(",");
      sqlQuery.append(targetColumns[i]);
    }
    // Source columns must list the same count in the matching order.
    sqlQuery.append(") SELECT ");
    for (int i=0; i<sourceColumns.length; i++)
    {
      if (i>0) sqlQuery.append(",");
      sqlQuery.append(sourceColumns[i]);
    }
    // The whole source table is read.
    sqlQuery.append(" FROM "+sourceTable+" ");
    sqlQuery.append(";");
    if (Settings.debugTypes.contains(Settings.DebugTypes.SQL))
    {
      Timemine.printDebug(Settings.DebugTypes.SQL,"SQL command: %s,",sqlQuery.toString());
    }
    if (Settings.debugTypes.contains(Settings.DebugTypes.SQL)) dumpSQLCommand(sqlQuery.toString(),(Values)null);
    PreparedStatement preparedStatement = null;
    synchronized(database)
    {
      try
      {
        preparedStatement = database.prepareStatement(sqlQuery.toString());
        // Runs under the database lock like every other statement.
        preparedStatement.executeUpdate();
        preparedStatement.close();
        preparedStatement=null;
      }
      catch (SQLException exception)
      {
        throw new BackendException(exception);
      }
      finally
      {
        try { if (preparedStatement != null) preparedStatement.close(); } catch (SQLException exception) { /* ignored */ }
      }
    }
  }

  /*************************************************************************\

  Description:
    Remove entries from a local database.

  Input:
    table     - table name
    condition - SQL condition or null

  Output:

  Return:
    number of deleted entries

  \*************************************************************************/

  protected static int removeLocalDatabase(String table, Condition condition) throws BackendException
  {
    // Deletes rows matching condition, or every row when condition is Condition.NONE, and returns
    // how many were removed.
    int n=0;

    PreparedStatement preparedStatement;

    StringBuilder sqlQuery=new StringBuilder();
    // Builds DELETE FROM t, plus WHERE and the condition text when given.
    sqlQuery.append("DELETE FROM "+table);
    // Condition.NONE is null, so this appends WHERE only when a condition exists.
    if (condition != Condition.NONE)
    {
      sqlQuery.append(" WHERE ");
      sqlQuery.append(condition.format);
    }
    if (Settings.debugTypes.contains(Settings.DebugTypes.SQL))
    {
      dumpSQLCommand(sqlQuery.toString(),condition);
    }
    synchronized(database)
    {
      preparedStatement = null;
      try
      {
        preparedStatement = database.prepareStatement(sqlQuery.toString());
        int z=0;
        // Condition arguments fill the slots from 0.
        if (condition != null)
        {
          for (int i=0; i<condition.arguments.length; i++)
          {
            setPreparedStatement(preparedStatement,z,condition.arguments[i]);
            z++;
          }
        }
        // Count of deleted rows, logged only when positive.
        n=preparedStatement.executeUpdate();
        preparedStatement.close();
        preparedStatement=null;
        if (n>0) Timemine.printDebug(Settings.DebugTypes.LOCAL,"Deleted %d entries from local database '%s'",n,table);
      }
      catch (SQLException exception)
      {
        throw new BackendException(exception);
      }
      finally
      {
        try { if (preparedStatement!= null) preparedStatement.close();} catch (SQLException exception) { /* ignored */ }
      }
    }

    return n;
  }

  /*************************************************************************\

  Description:
    Remove an entry from a local database.

  Input:
    table - table name
    id    - entry index

  Output:

  Return:

  \*************************************************************************/

  protected static void removeLocalDatabase(String table, int id) throws BackendException
  {
    // Removes the single row with that rowid.
    removeLocalDatabase(table,condition("rowid=?",id));
  }

  /*************************************************************************\

  Description:
    Delete local database data.

  Input:
    table     - table name
    condition - SQL condition or null
    arguments - SQL command parameters

  Output:

  Return:

  \*************************************************************************/

  protected static void removeAllLocalDatabase(String table, Condition condition, Object... arguments) throws BackendException
  {
    // Deletes rows matching the condition, binding the condition's own arguments and then the
    // extra arguments. condition("a=? AND b=?",1) with arguments (2) binds 1 to slot 0 and 2 to
    // slot 1.
    PreparedStatement preparedStatement;

    StringBuilder sqlQuery=new StringBuilder();
    sqlQuery.append("DELETE FROM "+table);
    // Condition.NONE is null, so no WHERE is appended.
    if (condition != Condition.NONE) sqlQuery.append(" WHERE "+condition.format);
    if (Settings.debugTypes.contains(Settings.DebugTypes.SQL))
    {
      dumpSQLCommand(sqlQuery.toString(),condition);
    }
    synchronized(database)
    {
      preparedStatement = null;
      try
      {
        preparedStatement = database.prepareStatement(sqlQuery.toString());
        // n0 is the number of condition arguments; the extra arguments start right after them.
        int n0 = (condition != null) ? condition.arguments.length : 0;
        for (int z=0; z<n0; z++)
        {
          setPreparedStatement(preparedStatement,z,condition.arguments[z]);
        }
        // Extra arguments fill the slots following the condition's.
        for (int z=0; z<arguments.length; z++)
        {
          setPreparedStatement(preparedStatement,n0+z,arguments[z]);
        }
        int n = preparedStatement.executeUpdate();
        preparedStatement.close();
        preparedStatement=null;
        if (n>0) Timemine.printDebug(Settings.DebugTypes.LOCAL,"Deleted %d entries from local database '%s'",n,table);
      }
      catch (SQLException exception)
      {
        throw new BackendException(exception);
      }
      finally
      {
        try { if (preparedStatement!=null) preparedStatement.close();} catch (SQLException exception) { /* ignored */ }
      }
    }
  }

  /**
   * No condition and no arguments: every row of the table is deleted.
   */
  protected static void removeAllLocalDatabase(String table) throws BackendException
  {
    removeAllLocalDatabase(table,Condition.NONE);
  }

  /*************************************************************************\

  Description:
    Get data from local database.

  Input:
    prefix    - SQL prefix (e. g. WITH clause) or null
    handler   - callback handler for database result
    condition - SQL query condition
    filter    - SQL query filter

  Output:

  Return:
    last handler collected data or null iff not found

  \*************************************************************************/

  protected static <T> T getLocalDatabase(String prefix, DataBaseHandler<T> handler, Condition condition, Filter filter) throws BackendException
  {
    // Runs one SELECT and hands every row to handler, returning the entity built from the last row
    // read, or null when no row came back. The handler decides what is selected and collects
    // results through process.
    PreparedStatement preparedStatement;

    // Wall-clock start, compared after the query to report statements slower than 500 ms.
    long t0=System.currentTimeMillis();
    StringBuilder sqlQuery=new StringBuilder();
    // An optional leading clause such as a WITH ... CTE goes before the handler's SELECT.
    if (prefix != null)
    {
      sqlQuery.append(prefix);
      sqlQuery.append(" ");
    }
    // The handler builds the SELECT and decides where the condition text goes, receiving null when
    // there is no condition. The condition's placeholders thus precede the filter's and are bound
    // first.
    sqlQuery.append(handler.selectStatement((condition != null) ? condition.format : null));
    // Filter text such as ORDER BY or LIMIT is appended after the handler's SELECT.
    if (filter != null)
    {
      sqlQuery.append(" ");
      sqlQuery.append(filter.format);
    }
    sqlQuery.append(";");
    if (Settings.debugTypes.contains(Settings.DebugTypes.SQL)) dumpSQLCommand(sqlQuery.toString(),condition,filter);

    T result=null;
    // The whole prepare, bind and read sequence holds the database lock, so statements from
    // different threads do not interleave on it.
    synchronized(database)
    {
      ResultSet         resultSet=null;
      preparedStatement=null;
      try
      {
        preparedStatement = database.prepareStatement(sqlQuery.toString());
        // z is the running 0-based parameter slot across condition and filter arguments.
        int z=0;

        if (condition != null)
        {
          for (int i=0; i<condition.arguments.length; i++)
          {
            setPreparedStatement(preparedStatement,z,condition.arguments[i]);
            z++;
          }
        }
        if (filter != null)
        {
          for (int i=0; i<filter.arguments.length; i++)
          {
            setPreparedStatement(preparedStatement,z,filter.arguments[i]);
            z++;
          }
        }

        resultSet = preparedStatement.executeQuery();
        DataBaseHandler.ValueSet valueSet = new DataBaseHandler.ValueSet(resultSet);
        // For each row, process(valueSet) sees the raw row first. get then builds the entity, and
        // process(entity) sees it only when it is not null.
        while (resultSet.next())
        {
          handler.process(valueSet);
          // result is overwritten on every row, so the final value is the last row's entity, or
          // null if that row's handler returned null.
          result = handler.get(valueSet);
          // Anonymous handlers that collect lists or set flags do so in this process call.
          if (result != null)
          {
            handler.process(result);
          }
        }
        resultSet.close();
        resultSet=null;
        preparedStatement.close();
        preparedStatement=null;
      }
      catch (SQLException exception)
      {
        // The failing SQL and the exception are printed before being rethrown as BackendException.
        Timemine.printError("SQL command: %s",sqlQuery.toString());
        Timemine.printInternalError(exception);
        throw new BackendException(exception);
      }
      finally
      {
        try { if (resultSet      != null) resultSet.close();      } catch (SQLException exception) { /* ignored */ }
        try { if (preparedStatement!= null) preparedStatement.close();} catch (SQLException exception) { /* ignored */ }
      }
    }
    long t1=System.currentTimeMillis();
// Statements taking longer than 500 ms are reported as slow.
if (t1-t0>500) Dprintf.dprintf("Warning: slow SQL command '%s': %dms",sqlQuery.toString(),t1-t0);

    return result;
  }

  /**
   * No SQL prefix.
   */
  protected static <T> T getLocalDatabase(DataBaseHandler<T> handler, Condition condition, Filter filter) throws BackendException
  {
    return getLocalDatabase(null,handler,condition,filter);
  }

  /**
   * No filter.
   */
  protected static <T> T getLocalDatabase(DataBaseHandler<T> handler, Condition condition) throws BackendException
  {
    return getLocalDatabase(handler,condition,Filter.NONE);
  }

  /**
   * No condition and no filter: every row the handler's SELECT returns.
   */
  protected static <T> T getLocalDatabase(DataBaseHandler<T> handler) throws BackendException
  {
    return getLocalDatabase(handler,Condition.NONE);
  }

  /*************************************************************************\

  Description:
    Get single value from local database.

  Input:
    table        - table name
    prefix       - SQL prefix (e. g. WITH clause) or null
    columns      - columns/expression to select
    condition    - SQL query condition
    filter       - SQL query filter
    defaultValue - default value

  Output:

  Return:
    value or default value

  \*************************************************************************/

  protected static <T> T getLocalDatabase(String table, String prefix, String columns, Condition condition, Filter filter, T defaultValue) throws BackendException
  {
    // Reads one value, the first column of the first row, of SELECT columns FROM table, with an
    // optional prefix and condition. It returns defaultValue when no row comes back, and SQL
    // errors become BackendException.
    PreparedStatement preparedStatement;

    long t0=System.currentTimeMillis();
    StringBuilder sqlQuery=new StringBuilder();
    if (prefix != null)
    {
      sqlQuery.append(prefix);
      sqlQuery.append(" ");
    }
    // columns may be an expression such as SUM(duration) or MAX(updatedOn).
    sqlQuery.append("SELECT "+columns+" FROM "+table);
    // A null condition means no WHERE clause.
    if (condition != null)
    {
      sqlQuery.append(" WHERE ");
      sqlQuery.append(condition.format);
    }
    if (filter != null)
    {
      sqlQuery.append(" ");
      sqlQuery.append(filter);
    }
    sqlQuery.append(";");
    if (Settings.debugTypes.contains(Settings.DebugTypes.SQL)) dumpSQLCommand(sqlQuery.toString(),condition,filter);

    // Starts at the default, which also selects the getter below.
    T result=defaultValue;
    synchronized(database)
    {
      ResultSet resultSet = null;
      preparedStatement = null;
      try
      {
        preparedStatement = database.prepareStatement(sqlQuery.toString());
        int z=0;

        if (condition != null)
        {
          for (int i=0; i<condition.arguments.length; i++)
          {
            setPreparedStatement(preparedStatement,z,condition.arguments[i]);
            z++;
          }
        }

        resultSet = preparedStatement.executeQuery();
        // An aggregate over no rows still yields one row holding NULL. getLong and getInt turn
        // that NULL into 0, so a default of 0l comes back as 0 either way.
        if (resultSet.next())
        {
          // defaultValue's runtime class picks the getter, so callers pass 0l to get a long sum. A
          // null default falls through to getObject.
          if      (result instanceof Integer)
          {
            result = (T)(Integer)resultSet.getInt(1);
          }
          else if (result instanceof Long)
          {
            result = (T)(Long)resultSet.getLong(1);
          }
          else if (result instanceof Double)
          {
            result = (T)(Double)resultSet.getDouble(1);
          }
          else
          {
            // Other default types take whatever object the driver returns, cast unchecked to T.
            result = (T)resultSet.getObject(1);
          }
        }
        resultSet.close();
        resultSet=null;
        preparedStatement.close();
        preparedStatement=null;
      }
      catch (SQLException exception)
      {
        throw new BackendException(exception);
      }
      finally
      {
        try { if (resultSet        != null) resultSet.close();        } catch (SQLException exception) { /* ignored */ }
        try { if (preparedStatement != null) preparedStatement.close(); } catch (SQLException exception) { /* ignored */ }
      }
    }
    long t1=System.currentTimeMillis();
    if (t1-t0>500) Dprintf.dprintf("Warning: slow SQL command '%s': %dms",sqlQuery.toString(),t1-t0);

    // Either the first column of the first row or the unchanged default.
    return result;
  }

  /**
   * No prefix.
   */
  protected static <T> T getLocalDatabase(String table, String columns, Condition condition, Filter filter, T defaultValue) throws BackendException
  {
    return getLocalDatabase(table,null,columns,condition,filter,defaultValue);
  }

  /**
   * No prefix, condition or filter: the expression over the whole table.
   */
  protected static <T> T getLocalDatabase(String table, String columns, T defaultValue) throws BackendException
  {
    return getLocalDatabase(table,columns,Condition.NONE,Filter.NONE,defaultValue);
  }


  /*************************************************************************\

  Description:
    Check if result set value at index is equal to value.

  Input:
    resultSet - result set
    index     - index [0..n-1]
    data      - value

  Output:

  Return:
    true iff equal

  \*************************************************************************/

  private static boolean equalsResultSet(ResultSet resultSet, int index, Object data) throws SQLException
  {
    // Compares column 1+index of the result set's current row with data, using the same type rules
    // as setPreparedStatement. An Id is compared by its backend field, Date and SpentOn in epoch
    // seconds, and enums by ordinal.
    boolean result=false;

    assert(index >= 0);

    // Null data leaves the result false without reading the column.
    if (data != null)
    {
      if      (data.getClass() == Integer.class)
      {
        int value = (Integer)data;
        result = resultSet.getInt(1+index) == value;
      }
      else if (data.getClass() == Long.class)
      {
        long value = (Long)data;
        result = resultSet.getLong(1+index) == value;
      }
      else if (data.getClass() == Double.class)
      {
        double value = (Double)data;
        result = resultSet.getDouble(1+index) == value;
      }
      else if (data.getClass() == Boolean.class)
      {
        boolean value = (Boolean)data;
        result = resultSet.getBoolean(1+index) == value;
      }
      else if (data.getClass() == String.class)
      {
        String value = (String)data;
        result = resultSet.getString(1+index).equals(value);
      }
      else if (data.getClass() == Date.class)
      {
        Date value = (Date)data;
        result = resultSet.getLong(1+index) == value.getTime()/1000;
      }
      else if (data.getClass().isEnum())
      {
        int value = ((Enum)data).ordinal();
        result = resultSet.getInt(1+index) == value;
      }
      else if (data.getClass() == Id.class)
      {
        Id id = (Id)data;
        // Only the backend part of an Id is compared; the local index plays no part.
        result = resultSet.getInt(1+index) == id.backend;
      }
      else if (data.getClass() == SpentOn.class)
      {
        SpentOn value = (SpentOn)data;
        result = resultSet.getLong(1+index) == value.getTime()/1000;
      }
      else
      {
        throw new IllegalArgumentException("unsupported data type '"+data.getClass()+"' for "+data+" at "+index);
      }
    }

    return result;
  }

  /*************************************************************************\

  Description:
    Delete entries of a backend type which are not in backend id list from
    local database.

  Input:
    table           - table name
    backendType     - backend type
    idList          - backend id list
    whereExpression - additional SQL condition or null
    whereArguments  - SQL condition arguments

  Output:

  Return:

  \*************************************************************************/

  private static void cleanLocalDatabase(String table, Types backendType, IdList idList, String whereExpression, Object... whereArguments) throws SQLException
  {
    // Deletes rows of one backend type whose backendId is not in idList. If the table holds JIRA
    // rows with backend ids {4,5,9} and idList has {4,9}, only the row with 5 is removed, and rows
    // of other backend types are left alone. Failures are printed and rethrown as SQLException.
    synchronized(database)
    {
      PreparedStatement preparedStatement      =null;
      PreparedStatement listPreparedStatement=null;
      ResultSet         resultSet             =null;
      try
      {
        // prepare query
        StringBuilder deleteQuery=new StringBuilder("DELETE FROM "+table+" WHERE rowid=?");
        // An extra WHERE text, when given, is ANDed onto the per-row delete.
        if (whereExpression != null) { deleteQuery.append(" AND "); deleteQuery.append(whereExpression); }
        preparedStatement = database.prepareStatement(deleteQuery.toString());

        // query rowid and backend ids
        listPreparedStatement = database.prepareStatement("SELECT rowid,backendType,backendId FROM "+table);
        // Reads rowid, backendType and backendId of every row in the table, all backend types, and
        // makes the keep-or-delete decision in Java.
        resultSet = listPreparedStatement.executeQuery();

        while (resultSet.next())
        {
          int   rowId          = resultSet.getInt(1);
          // Unknown stored numbers map to NONE through toEnum, so such rows are only considered
          // when backendType is NONE.
          Types backendRowType = Types.toEnum(resultSet.getInt(2));
          int   backendRowId   = resultSet.getInt(3);

          // Rows of other backend types are never deleted by this pass.
          if (backendType == backendRowType)
          {
            // find backend index in id list
            boolean found = false;
            // Linear search per row, so the cost grows with rows times reported ids. Only the
            // backend part of each id is compared.
            for (Id id : idList)
            {
              if (id.backend == backendRowId)
              {
                found = true;
                break;
              }
            }
            // An empty idList finds nothing, so every row of this backend type is queued for
            // deletion.
            if (!found)
            {
              // backend index not found in id list -> remove
              setPreparedStatement(preparedStatement,0,rowId);
              // Deletes are queued as a batch and run after the listing is closed, so no row is
              // removed while the query over the same table is still being read.
              preparedStatement.addBatch();
            }
          }
        }
        resultSet.close();
        resultSet=null;
        listPreparedStatement.close();
        listPreparedStatement=null;

        // n is the number of queued deletes, one per unmatched row, logged when positive.
        int n = preparedStatement.executeBatch().length;
        preparedStatement.close();
        preparedStatement=null;
        if (n>0) Timemine.printDebug(Settings.DebugTypes.LOCAL,"Deleted %d '%s' entries from local database",n,table);
      }
      catch (SQLException exception)
      {
        // Printed and rethrown unchanged; the update methods wrap it in BackendException.
        Timemine.printInternalError(exception);
        throw exception;
      }
      finally
      {
        try { if (resultSet        != null) resultSet.close();        } catch (SQLException exception) { /* ignored */ }
        try { if (listPreparedStatement != null) listPreparedStatement.close(); } catch (SQLException exception) { /* ignored */ }
        try { if (preparedStatement!= null) preparedStatement.close();} catch (SQLException exception) { /* ignored */ }
      }
    }
  }

  /**
   * No extra condition.
   */
  private static void cleanLocalDatabase(String table, Types backendType, IdList idList) throws SQLException
  {
    cleanLocalDatabase(table,backendType,idList,null);
  }
}
