/*
 * Writes a timemine.cfg into a temporary directory, loads it, and checks that global keys and keys
 * under [redmine] and [jira] land in the static Settings fields. It then captures standard error
 * to show that debug output depends on Settings.debugTypes, and finally that an unknown key inside
 * a section makes Settings.load throw IOException. Settings and Backend are static, so the test
 * changes global state for the whole JVM.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** settings file and debug output
 */
class SettingsTest
{
  @TempDir
  Path directory;

  @Test
  void settingsFileIsReadAndDebugOutputFollowsIt() throws Exception
  {
    Settings.TIMEMINE_DIRECTORY = directory.toString();
    Files.writeString(directory.resolve("timemine.cfg"),
                      "# comment\n"
                     +"debugTypes = SQL, local\n"
                     +"synchronizeInterval = 60\n"
                     +"online = no\n"
                     +"issueActiveStatusSet = New,Doing\n"
                     +"[redmine]\n"
                     +"serverURL = http://127.0.0.1:3300\n"
                     +"certificateType = self_signed\n"
                     +"[jira]\n"
                     +"loginName = admin\n"
                    );
    Settings.load();
    // The list value "SQL, local" is read with a space after the comma and lower-case text, yet
    // both debug types must be present.
    assertTrue(Settings.debugTypes.contains(Settings.DebugTypes.SQL) && Settings.debugTypes.contains(Settings.DebugTypes.LOCAL));
    assertEquals(60,Settings.synchronizeInterval);
    assertFalse(Settings.online);
    assertEquals(2,Settings.issueActiveStatusSet.size());
    assertTrue(Settings.issueActiveStatusSet.contains("Doing"));
    assertEquals("http://127.0.0.1:3300",Settings.Redmine.serverURL);
    assertEquals(Settings.CertificateTypes.SELF_SIGNED,Settings.Redmine.certificateType);
    assertEquals("admin",Settings.JIRA.loginName);
    // serverURL is not given under [jira], so it keeps the empty default.
    assertEquals("",Settings.JIRA.serverURL);

    // debug output: SQL query plans and local changes only when asked for
    PrintStream stderr = System.err;
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // Autoflush is on, so every print reaches the buffer before it is inspected.
    System.setErr(new PrintStream(output,true));
    try
    {
      Backend.init(Backend.ConnectionStates.OFFLINE,0);
      // With SQL among the debug types, this local query must print a query plan.
      Backend.getProjectList();
      Timemine.printDebug(Settings.DebugTypes.LOCAL,"local change");
      // Once LOCAL is removed, printDebug of that type must write nothing.
      Settings.debugTypes.remove(Settings.DebugTypes.LOCAL);
      Timemine.printDebug(Settings.DebugTypes.LOCAL,"hidden change");
    }
    finally
    {
      // Restored in finally so a failure above does not leave standard error redirected for later
      // tests.
      System.setErr(stderr);
    }
    assertTrue(output.toString().contains("SQL query plan"));
    assertTrue(output.toString().contains("local change"));
    assertFalse(output.toString().contains("hidden change"));

    Files.writeString(directory.resolve("timemine.cfg"),"[redmine]\nnoSuchKey = 1\n");
    assertThrows(IOException.class,Settings::load);
  }
}
