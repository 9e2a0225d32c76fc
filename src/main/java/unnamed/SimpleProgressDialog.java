/*
 * Shows a modal dialog with a wrapped text label next to a progress bar; the constructor builds
 * and shows it. animate() advances a frame counter on the UI thread through Display.syncExec.
 * autoAnimate() repeats animate() from a background thread every dt ms until close() sets the quit
 * flag. close() sets that flag before closing the dialog through Dialogs.
 */
package unnamed;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

class SimpleProgressDialog {
  
  class Data {
    int animationIndex = 0;
    boolean animationQuit = false; 
  }

  private final Data  data;
  private final Shell dialog;
  private final ProgressBar widgetProgressBar;
  private final Display display;
  
  SimpleProgressDialog( Shell parent,
                        String title,
                        String text
                      )
  {
    this.data      = new Data();

    this.display = parent.getDisplay();

    this.dialog = Dialogs.openModal(parent,title,250,70);
    this.dialog.setLayout(new TableLayout(new double[]{1.0,0.0},1.0));
    Composite cDialog = new Composite(this.dialog,0);
    {
      // Column 0 sizes to the label and column 1 takes the remaining width for the progress bar.
      cDialog.setLayout(new TableLayout(null,new double[]{0.0,1.0},4));
      cDialog.setLayoutData(new TableLayoutData(0,0,15));
  
      Label label = new Label(cDialog,SWT.WRAP|SWT.LEFT);
      label.setText(text);
      label.setLayoutData(new TableLayoutData(0,0,7,0,0,4));

      this.widgetProgressBar = new ProgressBar(cDialog);
      this.widgetProgressBar.setLayoutData(new TableLayoutData(0,1,7,0,0,4));
    }
    Dialogs.show(this.dialog);

    animate();
  }

  /** animate one step
   */
  public void animate()
  {
    // After disposal this does nothing, so late calls from the timer thread are harmless.
    if (!this.dialog.isDisposed())
    {
      display.syncExec(new Runnable()
      {
        public void run()
        {
          // The counter cycles 0 to 23; for example, 23 gives (23+1)%24 = 0.
          data.animationIndex = (data.animationIndex+1)%24;
        }
      });
    }
  }

  /** auto-anmiate as long as dialog is open
   * @param dt time interval [ms]
   */
  public void autoAnimate(final int dt)
  {
    new Thread()
    {
      public void run()
      {
        while (!data.animationQuit)
        {
          animate();

          // An interrupt only ends the current sleep early.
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
    Dialogs.close(dialog);
  }
}
