/*
 * Drives three SWT components under one shared Display and Shell opened before all tests. pump
 * runs the event loop for a fixed time, so that timers and asynchronous updates take effect, and
 * find locates a control inside a dialog to act on it. The tests check that the busy dialog
 * animates and closes with no leftover thread, that the sync button reflects the offline state and
 * changes frames while running, and that the timeline maps times to pixels, draws its bars and
 * shows and hides a tool tip. Backend's online state is static and is reset by the test that
 * changes it.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** dialogs, sync button and time line under a (virtual) display
 */
class WidgetsTest
{
  private static Display display;
  private static Shell   shell;

  @BeforeAll
  static void open()
  {
    display = new Display();
    shell   = new Shell(display);
    shell.setSize(600,400);
    shell.open();
  }

  @AfterAll
  static void dispose()
  {
    display.dispose();
  }

  /** dispatch events for ms milliseconds */
  private static void pump(long ms)
  {
    for (long end = System.currentTimeMillis()+ms; System.currentTimeMillis() < end; )
    {
      // When no event is pending it sleeps 5 ms instead of spinning; an interrupt just ends that
      // sleep early.
      if (!display.readAndDispatch()) try { Thread.sleep(5); } catch (InterruptedException exception) { }
    }
  }

  /** first control of a class in a tree of controls, or null */
  private static <T> T find(Control control, Class<T> type)
  {
    // Depth-first and pre-order: the control itself is checked before its children, and the first
    // match in child order wins.
    if (type.isInstance(control)) return type.cast(control);
    if (control instanceof Composite)
    {
      for (Control child : ((Composite)control).getChildren())
      {
        T found = find(child,type);
        if (found != null) return found;
      }
    }
    return null;
  }

  @Test
  void busyDialogAnimatesAndAborts()
  {
    SimpleBusyDialog busyDialog = new SimpleBusyDialog(shell,"Busy","Working...",true);
    busyDialog.autoAnimate(10);
    pump(200);
    assertFalse(busyDialog.isClosed());
    // The dialog is the shell's only child shell, so index 0 below refers to it.
    assertEquals(1,shell.getShells().length);

    // Simulates a click on the first button found in the dialog, which must close it.
    find(shell.getShells()[0],Button.class).notifyListeners(SWT.Selection,new Event());
    pump(50);
    assertTrue(busyDialog.isClosed());
    assertEquals(0,shell.getShells().length);

    // closed by the window manager: the animation thread ends as well
    busyDialog = new SimpleBusyDialog(shell,"Busy","Working...",true);
    busyDialog.autoAnimate(10);
    pump(100);
    shell.getShells()[0].close();
    pump(100);
    assertTrue(busyDialog.isClosed());
    // No live thread may be of a class nested in SimpleBusyDialog once the dialog has been closed
    // by other means.
    assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getName().startsWith(SimpleBusyDialog.class.getName()+"$")));
  }

  @Test
  void syncButtonShowsOfflineAndAnimatesOnline()
  {
    SynchronizeAnimation animation = new SynchronizeAnimation(display);
    Button button = animation.newButton(shell);
    Image offline = button.getImage();
    Backend.offline();
    assertTrue(Backend.isOffline());
    // Going offline keeps the button's first image and turns the background to the system gray.
    assertSame(offline,button.getImage());
    assertEquals(display.getSystemColor(SWT.COLOR_GRAY),button.getBackground());

    Backend.online();
    animation.start();
    Set<Image> images = new HashSet<>();
    // Samples the image every ~10 ms for 100 rounds; at least 3 distinct frames, none of them the
    // offline image, shows the animation is running.
    for (int i = 0; i < 100; i++)
    {
      pump(10);
      images.add(button.getImage());
    }
    animation.stop();
    assertTrue(images.size() >= 3,"images seen: "+images.size());
    assertFalse(images.contains(offline));

    // offline while animating, then stopped: no more frames
    animation.start();
    pump(100);
    Backend.offline();
    animation.stop();
    // Waits for pending frames to settle, then the image must stay identical over 60 further
    // samples.
    pump(300);
    Image last = button.getImage();
    for (int i = 0; i < 60; i++)
    {
      pump(10);
      assertSame(last,button.getImage());
    }
    // Backend's state is static, so it is put back online for the tests that follow.
    Backend.online();
    button.dispose();
  }

  @Test
  void timelineConvertsAndDrawsActions()
  {
    Timeline timeline = new Timeline(shell,SWT.NONE);
    long now = System.currentTimeMillis()/1000;
    timeline.setDate(now);
    timeline.setZoomFactor(2.0);
    // Pixel 0 maps to the start of the set day; at zoom 2.0, pixel 512 is 6 hours later, and the
    // mapping holds in both directions.
    long midnight = timeline.toTimestamp(0);
    assertEquals(midnight+6*3600,timeline.toTimestamp(512));
    assertEquals(512,timeline.toX(midnight+6*3600));

    ActionList actions = new ActionList();
    actions.add(new Action(midnight+1*3600,ActionTypes.ACTIVE,""));
    actions.add(new Action(midnight+2*3600,ActionTypes.WINDOW,"editor"));
    actions.add(new Action(midnight+5*3600,ActionTypes.IDLE,""));
    timeline.refresh(actions);

    Image image = new Image(display,timeline.getSize().x,timeline.getSize().y);
    GC gc = new GC(image);
    timeline.print(gc);
    gc.dispose();
    ImageData data = image.getImageData();
    // y0 lies in the top bar, and x0 is 03:00, between the ACTIVE action at 01:00 and the IDLE one
    // at 05:00.
    int y0 = 10, x0 = timeline.toX(midnight+3*3600);
    // top bar active (150,255,132) from 01:00 to 05:00, lower bar colored from 00:00 to 02:00
    assertEquals(new RGB(150,255,132),data.palette.getRGB(data.getPixel(x0,y0)));
    assertEquals(new RGB(0,0,255),data.palette.getRGB(data.getPixel(timeline.toX(midnight+3600),y0+30)));
    image.dispose();

    // tool tip of the window action, closed when the pointer leaves the timeline
    Event event = new Event();
    event.x = x0;
    event.y = y0;
    // Hovering over the bar opens a tool-tip shell; a MouseExit at a point outside the timeline
    // must close it again.
    timeline.notifyListeners(SWT.MouseHover,event);
    assertEquals(1,shell.getShells().length);
    event.x = event.y = -10;
    timeline.notifyListeners(SWT.MouseExit,event);
    assertEquals(0,shell.getShells().length);
    timeline.dispose();
  }
}
