package unnamed;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Time line widget
 */
public class Timeline extends Canvas
{
  /**
   * States for the top bar: idle or active between actions.
   */
  private enum States
  {
    IDLE,
    ACTIVE
  };

  /**
   * At zoom 1, WIDTH pixels span one whole day, so 1024 px cover 86400 s, about 84 s per pixel.
   */
  private final int WIDTH            = 1024;
  private final int HEIGHT           = 90;
  private final int MARGIN           = 1;
  private final int BAR_HEIGHT       = 25;
  private final int BAR_PADDING      = 5;
  private final long SECONDS_PER_DAY = 24*60*60;

  private final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  private final Display display;
  private final Shell   shell;

  private Color COLOR_BACKGROUND;
  private Color COLOR_INFO_BACKGROUND;
  private Color COLOR_ACTIVE;
  private Color COLOR_IDLE;
  private Color[] COLOR_ACTIONS;
  private Color COLOR_RED;
  private Color COLOR_YELLOW;
  private Color COLOR_GREEN;
  private Color COLOR_BLUE;

  /**
   * Unix seconds of local midnight of the day shown. All x coordinates are measured from here.
   */
  private long midnightDateTime = -1;
  private int  textHeight;
  /**
   * -1 means no start marker. drawStartTimeMarker() only draws when this is >= 0.
   */
  private long startDateTime    = -1;
  /**
   * Guards actionList between refresh() and the paint and hover handlers.
   */
  private Object lock = new Object();
  private ActionList actionList = null;
  private double zoomFactor     = 1.0;
  /**
   * A tagStartTime of 0 means no tag. drawCurrentTag() only draws when it is > 0.
   */
  private long tagStartTime     = 0;
  private long tagEndTime       = 0;
  private Shell widgetToolTip = null;
  private Text widgetToolTipText;

  /** Create time line widget
   * @param parent parent widget
   * @param style style bits (not used)
   */
  public Timeline(Composite parent, int style)
  {
    // The style argument is ignored; the canvas is always created with SWT.BORDER.
    super(parent,SWT.BORDER);

    setLayout(new TableLayout(0.0,0.0,0));
    // The canvas grows with the zoom factor so a ScrolledComposite parent can scroll across the
    // day.
    setSize((int)(WIDTH*zoomFactor),HEIGHT);
    if (parent instanceof ScrolledComposite)
    {
      ((ScrolledComposite)parent).setContent(this);
    }

    display  = parent.getDisplay();
    shell    = parent.getShell();
    COLOR_BACKGROUND      = parent.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
    COLOR_INFO_BACKGROUND = new Color(parent.getDisplay(),224,255,255);
    COLOR_ACTIVE          = new Color(display,150,255,132);
    COLOR_IDLE            = new Color(display,255,148,148);

    // 48 colors for the action bar. drawActions() wraps the index with a modulo, so the 49th
    // segment reuses color 0.
    COLOR_ACTIONS = new Color[48];
    COLOR_ACTIONS[ 0] = new Color(display,  0,  0,255);
    COLOR_ACTIONS[ 1] = new Color(display,  0,255,  0);
    COLOR_ACTIONS[ 2] = new Color(display,  0,255,255);
    COLOR_ACTIONS[ 3] = new Color(display,127,127,127);
    COLOR_ACTIONS[ 4] = new Color(display,127,255,  0);
    COLOR_ACTIONS[ 5] = new Color(display,255,  0,  0);
    COLOR_ACTIONS[ 6] = new Color(display,255,  0,127);
    COLOR_ACTIONS[ 7] = new Color(display,255,  0,255);
    COLOR_ACTIONS[ 8] = new Color(display,255,255,  0);
    COLOR_ACTIONS[ 9] = new Color(display,255,255,255);
    COLOR_ACTIONS[10] = new Color(display,  0,  0,204);
    COLOR_ACTIONS[11] = new Color(display,  0,102, 51);
    COLOR_ACTIONS[12] = new Color(display,  0,153, 51);
    COLOR_ACTIONS[13] = new Color(display,  0,204,204);
    COLOR_ACTIONS[14] = new Color(display,  0,204,255);
    COLOR_ACTIONS[15] = new Color(display,  0,255, 51);
    COLOR_ACTIONS[16] = new Color(display, 51,  0,255);
    COLOR_ACTIONS[17] = new Color(display, 51,102,102);
    COLOR_ACTIONS[18] = new Color(display, 51,153,102);
    COLOR_ACTIONS[19] = new Color(display, 51,153,255);
    COLOR_ACTIONS[20] = new Color(display, 51,204,102);
    COLOR_ACTIONS[21] = new Color(display, 51,255,102);
    COLOR_ACTIONS[22] = new Color(display,102,  0,204);
    COLOR_ACTIONS[23] = new Color(display,102, 51,255);
    COLOR_ACTIONS[24] = new Color(display,102,153,255);
    COLOR_ACTIONS[25] = new Color(display,102,255,204);
    COLOR_ACTIONS[26] = new Color(display,153,  0,  0);
    COLOR_ACTIONS[27] = new Color(display,153, 51,102);
    COLOR_ACTIONS[28] = new Color(display,153,102, 51);
    COLOR_ACTIONS[29] = new Color(display,153,153,102);
    COLOR_ACTIONS[30] = new Color(display,153,153,255);
    COLOR_ACTIONS[31] = new Color(display,153,255,  0);
    COLOR_ACTIONS[32] = new Color(display,204, 51,  0);
    COLOR_ACTIONS[33] = new Color(display,204,153, 51);
    COLOR_ACTIONS[34] = new Color(display,204,153,255);
    COLOR_ACTIONS[35] = new Color(display,204,255,102);
    COLOR_ACTIONS[36] = new Color(display,255,  0,102);
    COLOR_ACTIONS[37] = new Color(display,255,153, 51);
    COLOR_ACTIONS[38] = new Color(display,255,153,102);
    COLOR_ACTIONS[39] = new Color(display,255,153,153);
    COLOR_ACTIONS[40] = new Color(display,255,153,204);
    COLOR_ACTIONS[41] = new Color(display,255,153,255);
    COLOR_ACTIONS[42] = new Color(display,255,204,  0);
    COLOR_ACTIONS[43] = new Color(display,255,204,153);
    COLOR_ACTIONS[44] = new Color(display,255,204,204);
    COLOR_ACTIONS[45] = new Color(display,255,204,255);
    COLOR_ACTIONS[46] = new Color(display,255,255,153);
    COLOR_ACTIONS[47] = new Color(display,255,255,204);

    COLOR_RED    = display.getSystemColor(SWT.COLOR_RED);
    COLOR_YELLOW = display.getSystemColor(SWT.COLOR_YELLOW);
    COLOR_GREEN  = display.getSystemColor(SWT.COLOR_GREEN);
    COLOR_BLUE   = display.getSystemColor(SWT.COLOR_BLUE);

    // Shows today until setDate() is called.
    midnightDateTime  = getMidnight();

    // mouse movement/tool tip
    addMouseTrackListener(new MouseTrackListener()
    {
      public void mouseEnter(MouseEvent mouseEvent)
      {
      }

      public void mouseExit(MouseEvent mouseEvent)
      {
        // Note: a Canvas is bordered, so a move from the container to a the widget inside
        // will also reqister an exit of the container. Thus test remaining inside the container.
        Rectangle r = getBounds();
        if ((widgetToolTip != null) && !r.contains(mouseEvent.x,mouseEvent.y))
        {
          widgetToolTip.dispose();
          widgetToolTip = null;
        }
      }

      public void mouseHover(MouseEvent mouseEvent)
      {
        // close a possible existing tool tip
        if (widgetToolTip != null)
        {
          widgetToolTip.dispose();
          widgetToolTip = null;
        }

        synchronized(lock)
        {
          if      ((mouseEvent.stateMask & SWT.BUTTON_MASK) != 0)
          {
            // no tool tip if button pressed
          }
          else if (actionList != null)
          {
            // Same y ranges as isAtBar0() and isAtBar1(). Outside both bars no tool tip is shown.
            if ((1 <= mouseEvent.y) && (mouseEvent.y <= 26) ||
                (32 <= mouseEvent.y) && (mouseEvent.y <= 57)
               )
            {
              // find window/application/file action at mouse position
              Action action = null;

              // Finds the first window, application or file action at or before the mouse time
              // whose next action of any type is not earlier than the mouse time. This only picks
              // the enclosing interval when the list is in ascending timestamp order.
              long toTimestamp = toTimestamp(mouseEvent.x);
              for (int i = 0; i < actionList.size(); i++)
              {
                Action thisAction = actionList.get(i);

                if (   ((thisAction.type == ActionTypes.WINDOW) || (thisAction.type == ActionTypes.APPLICATION) || (thisAction.type == ActionTypes.FILE))
                    && (toTimestamp >= thisAction.timestamp)
                    && ((i+1 >= actionList.size()) || (toTimestamp <= actionList.get(i+1).timestamp))
                   )
                {
                  action = thisAction;
                  break;
                }
              }
              if (action != null)
              {
                // create shell
                widgetToolTip = new Shell(shell,SWT.NO_FOCUS|SWT.ON_TOP|SWT.TOOL);
                widgetToolTip.setBackground(COLOR_INFO_BACKGROUND);
                widgetToolTip.setLayout(new TableLayout(1.0,new double[]{0.0,1.0},2));
                Widgets.layout(widgetToolTip,0,0,15);

                // create info label
                Label widgetInfoText = Widgets.newLabel(widgetToolTip,String.format("%s: %s\n%s",TIME_FORMAT.format(new Date(action.timestamp*1000)),action.type.toString(),action.getText()));
                widgetInfoText.setBackground(COLOR_INFO_BACKGROUND);
                Widgets.layout(widgetInfoText,0,0,4);
                widgetInfoText.addMouseTrackListener(new MouseTrackListener()
                {
                  public void mouseEnter(MouseEvent mouseEvent)
                  {
                  }

                  // Leaving the label closes the tool tip.
                  public void mouseExit(MouseEvent mouseEvent)
                  {
                    if (widgetToolTip != null)
                    {
                      widgetToolTip.dispose();
                      widgetToolTip = null;
                    }
                  }

                  public void mouseHover(MouseEvent mouseEvent)
                  {
                  }
                });

                // show tool tip shell
                final Point point = display.getCursorLocation();
                final Point size  = widgetToolTip.computeSize(SWT.DEFAULT,SWT.DEFAULT);
                widgetToolTip.setBounds(point.x,point.y,size.x,size.y);
                widgetToolTip.setVisible(true);
              }
            }
          }
          else
          {
            // no tool tip
          }
        }
      }
    });
    addMouseMoveListener(new MouseMoveListener()
    {
      public void mouseMove(MouseEvent mouseEvent)
      {
        // Note: a Canvas is bordered, so a move from the container to a the widget inside
        // will also reqister an exit of the container. Thus test remaining inside the container.
        Rectangle r = getBounds();
        if ((widgetToolTip != null) && !r.contains(mouseEvent.x,mouseEvent.y))
        {
  Dprintf.dprintf("");
          widgetToolTip.dispose();
          widgetToolTip = null;
        }
      }
    });

    // paint time line
    addPaintListener(new PaintListener()
    {
      public void paintControl(PaintEvent paintEvent)
      {
        GC gc = paintEvent.gc;

        final Rectangle rectangle = getClientArea();

        // The background is cleared first. Later steps paint over earlier ones, so markers and the
        // tag lie on top of the bars.
        gc.setBackground(COLOR_BACKGROUND);
        gc.fillRectangle(0,0,rectangle.width,rectangle.height);

        drawTimeAxis(gc,rectangle);
        drawActions(gc,rectangle);
        drawTags(gc,rectangle);
        drawStartTimeMarker(gc,rectangle);
        drawCurrentTimeMarker(gc,rectangle);
        drawCurrentTag(gc,rectangle);
      }
    });

    // free the allocated colors
    addDisposeListener(new DisposeListener()
    {
      public void widgetDisposed(DisposeEvent disposeEvent)
      {
        COLOR_INFO_BACKGROUND.dispose();
        COLOR_ACTIVE.dispose();
        COLOR_IDLE.dispose();
        for (Color color : COLOR_ACTIONS) color.dispose();
      }
    });
  }

  /** Set day of action time line widget
   * @param dateTime day date time [s]
   */
  public void setDate(long dateTime)
  {
    midnightDateTime = getMidnight(dateTime);

    // A start marker that lies before the newly shown day is dropped.
    if (startDateTime < midnightDateTime)
    {
      startDateTime = -1;
    }

    // SWT throws on redraw() of a disposed widget, so the call is guarded.
    if (!isDisposed()) redraw();
  }

  /** Set start time of action time line widget
   * @param dateTime day date time [s]
   */
  public void setStartTime(long dateTime)
  {
    startDateTime = dateTime;

    if (!isDisposed()) redraw();
  }

  /** Refresh time line widget
   * @param actions action list
   */
  public void refresh(ActionList actions)
  {
    synchronized(lock)
    {
      // Stores a clone rather than the caller's list. It is swapped under the lock, so paint and
      // hover see either the old or the new list.
      actionList = (ActionList)actions.clone();

      if (!isDisposed()) redraw();
    }
  }

  /** Get tag start time
   * @return start time
   */
  public long getTagStartTime()
  {
    return tagStartTime;
  }

  /** Set tag start time
   * @param tagStartTime start time
   */
  public void setTagStartTime(long tagStartTime)
  {
    this.tagStartTime = tagStartTime;
    // The end is reset to the start, so the new tag is zero wide until setTagEndTime() is called.
    this.tagEndTime   = tagStartTime;

    redraw();
  }

  /** Get tag end time
   * @return end time
   */
  public long getTagEndTime()
  {
    return tagEndTime;
  }

  /** Set tag end time
   * @param tagEndTime end time
   */
  public void setTagEndTime(long tagEndTime)
  {
    this.tagEndTime = tagEndTime;

    redraw();
  }

  /** Clear tag
   */
  public void clearTag()
  {
    tagStartTime = 0;
    tagEndTime   = 0;

    redraw();
  }

  /** Get zoom factor
   * @return zoom factor
   */
  public double getZoomFactor()
  {
    return zoomFactor;
  }

  /** Set zoom factor
   * @param zoomFactor zoom factor
   */
  public void setZoomFactor(double zoomFactor)
  {
    this.zoomFactor = zoomFactor;

    this.setSize((int)(WIDTH*zoomFactor),HEIGHT);
  }

  /** Increment zoom factor by step and limit it to 1..max. zoom factor
   * @param step zoom step
   * @param maxZoomFactor max. zoom factor
   */
  public void incrementZoomFactor(double step, double maxZoomFactor)
  {
    zoomFactor += step;
    // Clamped to 1..maxZoomFactor, with the lower bound checked first. E.g. 1.0 with step -0.5
    // stays 1.0.
    if      (zoomFactor < 1.0          ) zoomFactor = 1;
    else if (zoomFactor > maxZoomFactor) zoomFactor = maxZoomFactor;

    setSize((int)(WIDTH*zoomFactor),HEIGHT);
  }

  /** Convert pixel x to timestamp
   * @param x x pixel value
   * @return timetamp [s]
   */
  public long toTimestamp(int x)
  {
    // Pixel to seconds past midnight, truncated. E.g. x=512 at zoom 1 gives 512*86400/1024 =
    // 43200, which is noon; at zoom 2 it gives 21600, which is 06:00.
    long offset = (long)(x*(double)SECONDS_PER_DAY/(WIDTH*zoomFactor));

    return midnightDateTime+offset;
  }

  /** Convert timestamp to x pixel value
   * @param timestamp timetamp [s]
   * @return x pixel coordinate
   */
  public int toX(long timestamp)
  {
    // Inverse of toTimestamp(), truncated toward zero. E.g. midnight+3600 at zoom 1 gives
    // 3600*1024/86400 = 42.67, so x=42. Times before midnight give negative x.
    return (int)((timestamp-midnightDateTime)*WIDTH*zoomFactor/SECONDS_PER_DAY);
  }

  /** Get date at start of day
   * @param dateTime timestamp
   * @return timestamp of midnight
   */
  private long getMidnight(long dateTime)
  {
    // Uses the default time zone. The milliseconds are 0 after dateTime*1000, so they need no
    // reset.
    Calendar startDate = Calendar.getInstance();
    startDate.setTimeInMillis(dateTime*1000);
    startDate.set(Calendar.HOUR_OF_DAY, 0);
    startDate.set(Calendar.MINUTE,      0);
    startDate.set(Calendar.SECOND,      0);

    return startDate.getTimeInMillis()/1000;
  }

  /** Get date at start of today
   * @return timestamp of midnight
   */
  private long getMidnight()
  {
    // MILLISECOND is not reset, but the integer division by 1000 drops it.
    Calendar startDate = Calendar.getInstance();
    startDate.set(Calendar.HOUR_OF_DAY, 0);
    startDate.set(Calendar.MINUTE,      0);
    startDate.set(Calendar.SECOND,      0);

    return startDate.getTimeInMillis()/1000;
  }

  /** Check if at top bar0
   * @param x,y position
   * @return true iff at top bar0
   */
  private boolean isAtBar0(int x,int y)
  {
    return (1 <= y) && (y <= 26);
  }

  /** Check if mouse/given position at lower bar1
   * @param x,y position
   * @return true iff at lower bar1
   */
  private boolean isAtBar1(int x,int y)
  {
    return (32 <= y) && (y <= 57);
  }

  /** Draw time axis
   * @param gc graphics context
   * @param rectangle clipping rectangle
   */
  private void drawTimeAxis(GC gc, Rectangle rectangle)
  {
    // One tick and label per hour, 00:00 to 23:00, each label centered on its tick. textHeight
    // keeps the last label height.
    for (int i = 0; i < 24; i++)
    {
      int    x = toX(midnightDateTime+i*60*60);
      String s = String.format("%02d:00",i);
      Point  size = gc.textExtent(s);

      gc.setBackground(COLOR_BACKGROUND);
      // The label sits 2 px above the bottom edge, and its tick reaches 8 px above the label.
      gc.drawText(s,x-size.x/2,rectangle.height-size.y-2);
      gc.drawLine(x,rectangle.height-size.y-2-8,x,rectangle.height-size.y-2);

      textHeight = size.y;
    }
  }

  /** Draw actions
   * @param gc graphics context
   * @param rectangle clipping rectangle
   */
  private void drawActions(GC gc, Rectangle rectangle)
  {
    // draw actions
    long   stateStartDateTime = midnightDateTime;
    long   barStartDateTime   = midnightDateTime;
    States state              = States.IDLE;
    synchronized(lock)
    {
      if (actionList != null)
      {
        int colorIndex = 0;
        for (Action action : actionList)
        {
          // draw state
          int x = toX(action.timestamp);
          if (action.timestamp >= stateStartDateTime)
          {
            int l = toX(stateStartDateTime);

            gc.setBackground(state == States.ACTIVE ? COLOR_ACTIVE : COLOR_IDLE);
            // Row 0 starts at y=MARGIN=1 and is BAR_HEIGHT-2 = 23 px high.
            gc.fillRectangle(l,MARGIN+0*(BAR_HEIGHT+BAR_PADDING),x-l,BAR_HEIGHT-2);

            stateStartDateTime = action.timestamp;
          }

          // draw bar
          if (action.timestamp >= barStartDateTime)
          {
            int l = toX(barStartDateTime);

            switch (action.type)
            {
              case IDLE:
                state = States.IDLE;
                break;
              case ACTIVE:
                state = States.ACTIVE;
                break;
              case WINDOW:
              case APPLICATION:
              case FILE:
                state = States.ACTIVE;

                // The segment gets the color for the count of window, application and file actions
                // already seen, wrapped to the 48 entries.
                gc.setBackground(COLOR_ACTIONS[colorIndex%COLOR_ACTIONS.length]);
                // Row 1 starts at y = 1 + 30 = 31.
                gc.fillRectangle(l,MARGIN+1*(BAR_HEIGHT+BAR_PADDING),x-l,BAR_HEIGHT-2);
                barStartDateTime = action.timestamp;
                colorIndex++;
                break;
            }
          }
        }
      }
    }
  }

  /** Draw tag
   * @param gc graphics context
   * @param rectangle clipping rectangle
   */
  private void drawTags(GC gc, Rectangle rectangle)
  {
  }

  /** Draw marker
   * @param gc graphics context
   * @param rectangle clipping rectangle
   */
  private void drawStartTimeMarker(GC gc, Rectangle rectangle)
  {
    // draw time start marker
    if (startDateTime >= 0)
    {
      int x = toX(startDateTime);
      // The start marker spans the full height.
      gc.drawLine(x,0,x,rectangle.height);
    }
  }

  /** Draw current time marker
   * @param gc graphics context
   * @param rectangle clipping rectangle
   */
  private void drawCurrentTimeMarker(GC gc, Rectangle rectangle)
  {
    // draw current time marker
    int    currentX        = toX(System.currentTimeMillis()/1000);
    // When the shown day is not today, this line falls outside the visible day.
    gc.drawLine(currentX,0,currentX,rectangle.height);
  }

  /** Draw current tag
   * @param gc graphics context
   * @param rectangle clipping rectangle
   */
  private void drawCurrentTag(GC gc, Rectangle rectangle)
  {
    // draw current tag range
    if (tagStartTime > 0)
    {
      long startTagTime;
      long endTagTime;
      // The end may have been set before the start, so the pair is ordered before drawing.
      if (tagStartTime < tagEndTime)
      {
        startTagTime = tagStartTime;
        endTagTime   = tagEndTime;
      }
      else
      {
        startTagTime = tagEndTime;
        endTagTime   = tagStartTime;
      }
      int startTagX = toX(startTagTime);
      int endTagX   = toX(endTagTime);

      // The brackets span both bars, 2*25+5 = 55 px, with 3 px horizontal ticks at their ends.
      int h = 2*BAR_HEIGHT+BAR_PADDING;
      int w = 3;
      gc.drawLine(startTagX,0,startTagX+w,0);
      gc.drawLine(startTagX,0,startTagX,0+h);
      gc.drawLine(startTagX,0+h,startTagX+w,0+h);

      gc.drawLine(endTagX-w,0,endTagX     ,0);
      gc.drawLine(endTagX  ,0,endTagX     ,0+h);
      gc.drawLine(endTagX-w,0+h,endTagX   ,0+h);
    }
  }
}

/* end of file */
