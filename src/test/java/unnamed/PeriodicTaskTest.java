/*
 * Checks PeriodicTask's trigger and forceRun timing with sleeps, ListDirectory's shortcut list,
 * and SpentOn day arithmetic; the three tests share no state.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** periodic task and the helpers: directory shortcuts, dates
 */
class PeriodicTaskTest
{
  @Test
  void runsOnTriggerAndForceRunWaitsForTheRun() throws Exception
  {
    final AtomicInteger runs = new AtomicInteger();
    PeriodicTask task = new PeriodicTask("test",0)
    {
      public void run() throws InterruptedException
      {
        Thread.sleep(200);
        runs.incrementAndGet();
      }
    };
    task.start();
    // 300 ms without trigger must pass with no run.
    Thread.sleep(300);
    assertEquals(0,runs.get(),"no run without trigger");

    task.trigger();
    // 700 ms leave room for the one 200 ms run the trigger starts.
    Thread.sleep(700);
    assertEquals(1,runs.get(),"one run per trigger");

    // No sleep follows, so the count is 2 only if forceRun waits until the run ends.
    task.forceRun();
    assertEquals(2,runs.get(),"forceRun returns after the run");
    task.quit();
  }

  @Test
  void directoryShortcutsAreSortedUniqueAndKeepTheRoot()
  {
    ListDirectory<File> listDirectory = new ListDirectory<File>()
    {
      public File newFileInstance(String pathName) { return new File(pathName); }
      public boolean open(File directory) { return false; }
      public void close() { }
      public File getNext() { return null; }
    };
    listDirectory.addShortcut("/tmp/b");
    listDirectory.addShortcut(new File("/tmp/a"));
    listDirectory.addShortcut("/tmp/a");
    // Removing the root has no effect: it stays first in the list.
    listDirectory.removeShortcut(new File("/"));

    List<File> shortcuts = new ArrayList<File>(List.of(new File("/old")));
    // getShortcuts replaces the list's contents, so /old is gone and the duplicate /tmp/a appears
    // once, in sorted order.
    listDirectory.getShortcuts(shortcuts);
    assertEquals(List.of(new File("/"),new File("/tmp/a"),new File("/tmp/b")),shortcuts);

    listDirectory.removeShortcut(new File("/tmp/a"));
    listDirectory.getShortcuts(shortcuts);
    assertEquals(List.of(new File("/"),new File("/tmp/b")),shortcuts);
  }

  @Test
  void spentOnComparesDaysAndMovesOverMonths()
  {
    // Months count from 0, so month 0 day 31 plus one day prints as the first of month 2, the same
    // day as SpentOn(2026,1,1).
    SpentOn day = new SpentOn(2026,0,31);
    SpentOn next = day.clone();
    next.addDays(1);
    assertEquals("2026-02-01",next.toString());
    assertTrue(day.isBefore(next) && next.isAfter(day) && !day.isBefore(day));
    assertTrue(new SpentOn(next.getDate()).equals(next));
    assertTrue(Set.of(next).contains(new SpentOn(2026,1,1)));
    // The time of getDate must be a whole number of minutes.
    assertEquals(0,next.getDate().getTime()%(60*1000),"getDate is at midnight");
    // The argument is a day offset from today: 0 is today, -1 yesterday.
    assertTrue(new SpentOn(0).isToday() && !new SpentOn(-1).isToday());
  }
}
