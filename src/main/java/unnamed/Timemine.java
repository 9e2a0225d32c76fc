package unnamed;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/** time tracker main: settings, local database, sign-in, main window and synchronization
 */
public class Timemine
{
  // number of synchronization steps: push and the pulls of synchronize()
  private static final int SYNCHRONIZE_STEP_COUNT = 13;

  private static Display      display;
  private static Shell        shell;
  private static Timeline     timeline;
  private static ActionList   actionList    = new ActionList();
  private static long         lastInputTime = System.currentTimeMillis()/1000;
  private static boolean      idle          = false;
  private static volatile int synchronizeCount = 0;

  /** main
   * @param args arguments (not used)
   */
  public static void main(String[] args)
  {
    try
    {
      Settings.load();
    }
    catch (java.io.IOException exception)
    {
      printError("cannot read settings: %s",exception.getMessage());
      System.exit(1);
    }

    display = new Display();

    // main window: synchronize button and timeline of today; built before the local database is
    // opened, so that the button shows the connection state it starts in
    shell = new Shell(display);
    shell.setText("Timemine");
    shell.setLayout(new TableLayout(new double[]{0.0,1.0},1.0,4));
    final SynchronizeAnimation synchronizeAnimation = new SynchronizeAnimation(display);
    Button button = synchronizeAnimation.newButton(shell);
    button.setToolTipText("Synchronize now");
    button.setLayoutData(new TableLayoutData(0,0,TableLayoutData.W));
    ScrolledComposite scrolledComposite = new ScrolledComposite(shell,SWT.H_SCROLL);
    scrolledComposite.setLayoutData(new TableLayoutData(1,0,TableLayoutData.N|TableLayoutData.S|TableLayoutData.W|TableLayoutData.E));
    timeline = new Timeline(scrolledComposite,SWT.NONE);
    timeline.setStartTime(lastInputTime);
    addAction(ActionTypes.ACTIVE,"start");
    watchActivity();
    shell.setSize(640,200);
    shell.open();
    try
    {
      Backend.init(Settings.online ? Backend.ConnectionStates.ONLINE : Backend.ConnectionStates.OFFLINE,Settings.maxUpdateTime);
    }
    catch (BackendException exception)
    {
      printError("cannot open local database in '%s': %s",Settings.TIMEMINE_DIRECTORY,exception.getMessage());
      System.exit(1);
    }

    // sign in
    if (Backend.isOnline())
    {
      boolean ok = true;
      if (!Settings.Redmine.serverURL.isEmpty())
      {
        ok &= signIn(Backend.Types.REDMINE,Settings.Redmine.serverURL,Settings.Redmine.timeout,Settings.Redmine.checkCertificate,Settings.Redmine.loginName,Settings.Redmine.password,Settings.Redmine.certificateType,Settings.Redmine.apiKey,Settings.Redmine.proxyURL,Settings.Redmine.proxyLoginName,Settings.Redmine.proxyPassword);
      }
      if (!Settings.JIRA.serverURL.isEmpty())
      {
        ok &= signIn(Backend.Types.JIRA,Settings.JIRA.serverURL,Settings.JIRA.timeout,Settings.JIRA.checkCertificate,Settings.JIRA.loginName,Settings.JIRA.password,Settings.JIRA.certificateType,"",Settings.JIRA.proxyURL,Settings.JIRA.proxyLoginName,Settings.JIRA.proxyPassword);
      }
      if (ok) Backend.online(); else Backend.offline();
    }

    // periodic synchronization
    final PeriodicTask synchronizeTask = new PeriodicTask("synchronize",Settings.synchronizeInterval,SYNCHRONIZE_STEP_COUNT)
    {
      @Override
      public boolean isRunnable()
      {
        return Backend.isOnline();
      }
      @Override
      public void begin()
      {
        synchronizeAnimation.start();
      }
      @Override
      public void end()
      {
        synchronizeAnimation.stop();
        synchronizeCount++;
        if (!display.isDisposed()) display.wake();
      }
      @Override
      public void run() throws InterruptedException
      {
        try
        {
          synchronize(synchronizeCount > 0,backendProgress);
        }
        catch (BackendException exception)
        {
          printError("synchronization failed: %s",exception.getMessage());
        }
      }
    };
    button.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent selectionEvent)
      {
        synchronizeTask.trigger();
      }
    });
    synchronizeTask.start();

    // first synchronization; show progress when it fills an empty local database
    if (Backend.isOnline())
    {
      SimpleProgressDialog progressDialog = null;
      try
      {
        if (!Backend.hasUsers() && !Backend.hasProjects()) progressDialog = new SimpleProgressDialog(shell,"Synchronize","Fill local database...");
      }
      catch (BackendException exception)
      {
        printInternalError(exception);
      }
      synchronizeTask.trigger();
      while ((synchronizeCount == 0) && !shell.isDisposed())
      {
        if (!display.readAndDispatch()) display.sleep();
      }
      if (progressDialog != null) progressDialog.close();
    }

    // run until the main window is closed
    while (!shell.isDisposed())
    {
      if (!display.readAndDispatch()) display.sleep();
    }
    synchronizeTask.quit();
    display.dispose();
    System.exit(0);
  }

  /** synchronize: push local changes to the servers, then pull the servers' data into the local
   *  database (the pull of time entries removes the local rows it fetches again)
   * @param changedOnly true to pull changed issues and time entries only
   * @param backendProgress progress
   */
  static void synchronize(boolean changedOnly, BackendProgress backendProgress) throws BackendException, InterruptedException
  {
    backendProgress.setStep(0);
    IssueModified issueModified;
    while ((issueModified = Backend.getIssueModified()) != null)
    {
      switch (issueModified.modifiedState)
      {
        case ADDED:   issueModified.store(); break;
        case UPDATED: issueModified.update(Backend.getIssueOrigin(new Backend.TypeSet(issueModified.backendType),issueModified.id)); break;
        case DELETED: issueModified.delete(); break;
        default:      break;
      }
      issueModified.doneModified();
    }
    TimeEntryModified timeEntryModified;
    while ((timeEntryModified = Backend.getTimeEntryModified()) != null)
    {
      switch (timeEntryModified.modifiedState)
      {
        case ADDED:   timeEntryModified.store(); break;
        case UPDATED: timeEntryModified.update(Backend.getTimeEntryOrigin(new Backend.TypeSet(timeEntryModified.backendType),timeEntryModified.id)); break;
        case DELETED: timeEntryModified.delete(); break;
        default:      break;
      }
      timeEntryModified.doneModified();
    }

    backendProgress.setStep(1);  Backend.updateLocalDatabaseUsers(backendProgress);
    backendProgress.setStep(2);  Backend.updateLocalDatabaseRoles(backendProgress);
    backendProgress.setStep(3);  Backend.updateLocalDatabaseTrackers(backendProgress);
    backendProgress.setStep(4);  Backend.updateLocalDatabaseEpicNames(backendProgress);
    backendProgress.setStep(5);  Backend.updateLocalDatabaseStatus(backendProgress);
    backendProgress.setStep(6);  Backend.updateLocalDatabasePriorities(backendProgress);
    backendProgress.setStep(7);  Backend.updateLocalDatabaseActivities(backendProgress);
    backendProgress.setStep(8);  Backend.updateLocalDatabaseProjects(backendProgress);
    backendProgress.setStep(9);  Backend.updateLocalDatabaseMembers(backendProgress);
    backendProgress.setStep(10); Backend.updateLocalDatabaseVersions(backendProgress);
    backendProgress.setStep(11); Backend.updateLocalDatabaseIssues(changedOnly,0,backendProgress);
    backendProgress.setStep(12); Backend.updateLocalDatabaseTimeEntries(changedOnly,0,backendProgress);
  }

  /** sign in to a server off the UI thread while a busy dialog shows; a failure is shown
   * @return true iff signed in
   */
  private static boolean signIn(final Backend.Types type, final String url, final int timeout, final boolean checkCertificate, final String loginName, final String password, final Settings.CertificateTypes certificateType, final String apiKey, final String proxyURL, final String proxyLoginName, final String proxyPassword)
  {
    final SimpleBusyDialog busyDialog = new SimpleBusyDialog(shell,"Sign in","Sign in to "+type+" at "+url+"...");
    busyDialog.autoAnimate();
    final BackendException[] error = new BackendException[]{null};
    Thread thread = new Thread()
    {
      public void run()
      {
        try
        {
          Backend.initDriver(display,type,url,timeout,checkCertificate,loginName,password,certificateType,apiKey,proxyURL,proxyLoginName,proxyPassword);
        }
        catch (BackendException exception)
        {
          error[0] = exception;
        }
        display.wake();
      }
    };
    thread.start();
    while (thread.isAlive())
    {
      if (!display.readAndDispatch()) display.sleep();
    }
    busyDialog.close();

    if (error[0] != null)
    {
      printError("sign in to %s at %s failed: %s",type,url,error[0].getMessage());
      MessageBox messageBox = new MessageBox(shell,SWT.ICON_ERROR|SWT.OK);
      messageBox.setText("Sign in");
      messageBox.setMessage("Sign in to "+type+" at "+url+" failed: "+error[0].getMessage()+"\nThe program stays offline.");
      messageBox.open();
    }

    return error[0] == null;
  }

  /** feed the timeline with the activity of the program: input after idling, idle time, window
   *  activation
   */
  private static void watchActivity()
  {
    Listener inputListener = new Listener()
    {
      public void handleEvent(Event event)
      {
        lastInputTime = System.currentTimeMillis()/1000;
        if (idle)
        {
          idle = false;
          addAction(ActionTypes.ACTIVE,"input");
        }
      }
    };
    display.addFilter(SWT.KeyDown,inputListener);
    display.addFilter(SWT.MouseDown,inputListener);
    display.addFilter(SWT.MouseMove,inputListener);
    display.addFilter(SWT.Activate,new Listener()
    {
      public void handleEvent(Event event)
      {
        if (event.widget instanceof Shell) addAction(ActionTypes.WINDOW,((Shell)event.widget).getText());
      }
    });
    display.timerExec(1000,new Runnable()
    {
      public void run()
      {
        if (!idle && (System.currentTimeMillis()/1000-lastInputTime >= Settings.idleTime))
        {
          idle = true;
          addAction(ActionTypes.IDLE,"idle");
        }
        if (!display.isDisposed()) display.timerExec(1000,this);
      }
    });
  }

  /** add action of now to the timeline
   * @param type action type
   * @param text text
   */
  private static void addAction(ActionTypes type, String text)
  {
    actionList.add(new Action(System.currentTimeMillis()/1000,type,text));
    if (!timeline.isDisposed()) timeline.refresh(actionList);
  }

  /** print internal error
   * @param throwable cause
   */
  static void printInternalError(Throwable throwable)
  {
    System.err.println("INTERNAL ERROR: "+throwable);
    printStackTrace(throwable);
  }

  /** print internal error
   * @param throwable cause
   * @param format format string
   * @param args arguments
   */
  static void printInternalError(Throwable throwable, String format, Object... args)
  {
    System.err.println("INTERNAL ERROR: "+String.format(format,args));
    printStackTrace(throwable);
  }

  /** print error
   * @param format format string
   * @param args arguments
   */
  static void printError(String format, Object... args)
  {
    System.err.println("ERROR: "+String.format(format,args));
  }

  /** print warning
   * @param format format string
   * @param args arguments
   */
  static void printWarning(String format, Object... args)
  {
    System.err.println("Warning: "+String.format(format,args));
  }

  /** print debug text if debug type is enabled in the settings
   * @param debugType debug type
   * @param format format string
   * @param args arguments
   */
  static void printDebug(Settings.DebugTypes debugType, String format, Object... args)
  {
    if (Settings.debugTypes.contains(debugType))
    {
      System.err.println("DEBUG "+debugType+": "+String.format(format,args));
    }
  }

  /** print stack trace
   * @param throwable throwable
   */
  static void printStackTrace(Throwable throwable)
  {
    throwable.printStackTrace();
  }
}

/* end of file */
