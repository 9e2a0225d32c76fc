/*
 * A bordered, double-buffered canvas whose preferred size is 100 by 16 pixels unless a width or
 * height hint is given.
 */
package unnamed;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/** progress bar control
 */
class ProgressBar extends Canvas
{
  /** create progress bar
   * @param composite parent
   */
  ProgressBar(Composite composite)
  {
    super(composite,SWT.BORDER|SWT.DOUBLE_BUFFERED);
  }

  public Point computeSize(int wHint, int hHint, boolean changed)
  {
    // Each hint other than SWT.DEFAULT is returned unchanged, e.g. (200, DEFAULT) gives 200 by 16.
    return new Point((wHint != SWT.DEFAULT) ? wHint : 100,(hHint != SWT.DEFAULT) ? hHint : 16);
  }
}
