package unnamed;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

/** dialog helpers
 */
class Dialogs
{
  /** create modal dialog shell; fill it, then call show()
   * @param parent parent shell
   * @param title title
   * @param minWidth,minHeight minimal size [pixel]
   * @return dialog shell
   */
  public static Shell openModal(Shell parent, String title, int minWidth, int minHeight)
  {
    Shell dialog = new Shell(parent,SWT.DIALOG_TRIM|SWT.APPLICATION_MODAL|SWT.RESIZE);
    dialog.setText(title);
    dialog.setMinimumSize(minWidth,minHeight);
    return dialog;
  }

  /** size dialog to its contents (at least its minimal size), center it on its parent and open it
   * @param dialog dialog shell
   */
  public static void show(Shell dialog)
  {
    Point size    = dialog.computeSize(SWT.DEFAULT,SWT.DEFAULT);
    Point minimum = dialog.getMinimumSize();
    dialog.setSize(Math.max(size.x,minimum.x),Math.max(size.y,minimum.y));

    Rectangle bounds = (dialog.getParent() != null) ? dialog.getParent().getBounds() : dialog.getDisplay().getBounds();
    Point     actual = dialog.getSize();
    dialog.setLocation(bounds.x+(bounds.width-actual.x)/2,bounds.y+(bounds.height-actual.y)/2);
    dialog.open();
  }

  /** close and dispose dialog
   * @param dialog dialog shell
   */
  public static void close(Shell dialog)
  {
    if (!dialog.isDisposed()) dialog.dispose();
  }

  /** translate text (no translations yet: the text itself)
   * @param text text
   * @return translated text
   */
  public static String tr(String text)
  {
    return text;
  }
}
