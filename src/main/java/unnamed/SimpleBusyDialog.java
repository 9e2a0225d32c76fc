/*
 * Shows a modal busy dialog with one animated frame from an image sheet, a wrapped text label and,
 * if asked, an Abort button. All constructors chain to the six-argument one, which builds the
 * widgets, shows the dialog and draws the first frame. animate() draws one frame on the UI thread
 * through Display.syncExec and advances the shared frame index. autoAnimate() calls animate() from
 * a background thread until close() sets the quit flag or the dialog is disposed.
 */
package unnamed;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

class SimpleBusyDialog {
  
  /**
   * Animation state read and written by the caller, the timer thread and the UI thread.
   */
  class Data {
    int animationIndex = 0;
    boolean animationQuit = false; 
  }

  private final Data  data;
  private final Shell dialog;
  private final Image image;
  private final Point imageSize;
  private final Display  display;
  private final Canvas canvasImage;
  
  SimpleBusyDialog( Shell parent,
                    String title,
                    Image image,
                    Point imageSize,
                    String text,
                    boolean abort
                  )
  {
    this.data      = new Data();
    this.image     = image;
    this.imageSize = imageSize;

    this.display = parent.getDisplay();

    this.dialog = Dialogs.openModal(parent,title,250,70);
    // Row 0 holds the content composite and row 1 the optional button composite, which is created
    // only when abort is true.
    this.dialog.setLayout(new TableLayout(new double[]{1.0,0.0},1.0));
    Composite cDialog = new Composite(this.dialog,0);
    {
      cDialog.setLayout(new TableLayout(null,new double[]{0.0,1.0},4));
      cDialog.setLayoutData(new TableLayoutData(0,0,15));
  
      this.canvasImage = new Canvas(cDialog,SWT.LEFT);
      // The canvas is sized to a single frame, so only one cell of the image sheet is visible at a
      // time.
      this.canvasImage.setSize(imageSize.x, imageSize.y);
      this.canvasImage.setLayoutData(new TableLayoutData(0,0,4,0,0,10));
  
      Label label = new Label(cDialog,SWT.WRAP|SWT.LEFT);
      label.setText(text);
      label.setLayoutData(new TableLayoutData(0,1,13,0,0,4));
    }
  
    if (abort)
    {
      Composite cButtons = new Composite(this.dialog,0);
      {
        cButtons.setLayout(new TableLayout(null,1.0,4));
        cButtons.setLayoutData(new TableLayoutData(1,0,12));

        Button button = new Button(cButtons,SWT.CENTER);
        {
          button.setText(Dialogs.tr("Abort"));
          button.setLayoutData(new TableLayoutData(0,0,8,0,0,0,0,-1,-1,120,-1));
          button.addSelectionListener(new SelectionListener()
          {
            public void widgetDefaultSelected(SelectionEvent selectionEvent)
            {
            }

            public void widgetSelected(SelectionEvent selectionEvent)
            {
              // Abort only closes the dialog through close(), which also ends an autoAnimate loop.
              close();
            }
          });
        }
      }
    }
    // The dialog must be shown before animate() so the canvas can be drawn on. Later frames appear
    // only through animate() or autoAnimate().
    Dialogs.show(this.dialog);

    animate();
  }
  SimpleBusyDialog( Shell parent,
                    String title,
                    Image image,
                    Point size,
                    String text
                  )
  {
    this(parent,title,image,size,text,false);
  }
  SimpleBusyDialog( Shell parent,
                    String title,
                    Image image,
                    String text,
                    boolean abort
                  )
  {
    // The default frame size is 48x48; animate() steps through the image by the frame size.
    this(parent,title,image,new Point(48,48),text,abort);
  }
  SimpleBusyDialog( Shell parent,
                    String title,
                    Image image,
                    String text
                  )
  {
    this(parent,title,image,text,false);
  }
  SimpleBusyDialog( Shell parent,
                    String title,
                    String text,
                    boolean abort
                  )
  {
    // Loads working.png from the parent's display and uses the default 48x48 frame size.
    this(parent,title,Widgets.loadImage(parent.getDisplay(),"working.png"),text,abort);
  }
  SimpleBusyDialog( Shell parent,
                    String title,
                    String text
                  )
  {
    this(parent,title,text,false);
  }

  /** animate one step
   */
  public void animate()
  {
    // After disposal this does nothing, so calls that arrive after close() are harmless.
    if (!this.dialog.isDisposed())
    {
      // syncExec runs the drawing on the UI thread and blocks the calling thread until it is done,
      // so animate() can be called from the autoAnimate thread.
      display.syncExec(new Runnable()
      {
        public void run()
        {
          // The image is read as a sheet of frames of imageSize, 8 per row. For example, with 48x48
          // frames index 10 gives srcX = 2*48 = 96 and srcY = 1*48 = 48.
          int srcX = (data.animationIndex%8)*imageSize.x;
          int srcY = (data.animationIndex/8)*imageSize.y;

          if (!canvasImage.isDisposed())
          {
            // A new GC is made for each frame and disposed right after drawing.
            GC gc = new GC(canvasImage);
            {
              // The background is repainted first so transparent pixels do not keep parts of the
              // previous frame.
              canvasImage.drawBackground(gc,0,0,imageSize.x,imageSize.y);
              gc.drawImage(image,srcX,srcY,imageSize.x,imageSize.y,0,0,imageSize.x,imageSize.y);
            }
            gc.dispose();
            // Forces pending paint requests to be processed so the frame appears at once.
            display.update();
          }

          // Frame 0 is drawn only once, and after that the index cycles 1 to 23. For example, 22
          // gives 1+22 = 23, and 23 gives 1+0 = 1.
          data.animationIndex = 1+(data.animationIndex%23);
        }
      });
    }
  }

  /** auto-anmiate as long as dialog is open
   * @param dt time interval [ms]
   */
  public void autoAnimate(final int dt)
  {
    // Loops until close() sets animationQuit or the dialog is disposed. Each pass draws one frame
    // and then sleeps dt ms.
    new Thread()
    {
      public void run()
      {
        while (!data.animationQuit && !dialog.isDisposed())
        {
          animate();

          // An interrupt only cuts the current sleep short; the loop keeps running.
          try { Thread.sleep(dt); } catch (InterruptedException exception) {};
        }
      }
    }.start();
  }

  /** auto-animate as lon as dialog is open (update interval 500 ms)
   */
  public void autoAnimate()
  {
    autoAnimate(500);
  }

  /** close dialog
   */
  public void close()
  {
    // stop animation thread
    data.animationQuit = true;

    // close dialog
    if (!dialog.isDisposed()) Dialogs.close(dialog);
  }

  /**
   * True once the dialog is disposed, whether by close(), the Abort button or any other way of
   * closing it.
   */
  public boolean isClosed()
  {
    return dialog.isDisposed();
  }
}
