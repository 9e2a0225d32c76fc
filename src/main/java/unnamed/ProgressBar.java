package unnamed;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/** progress bar that fills with the done percentage and shows it as text
 */
class ProgressBar extends Canvas
{
  private double percent = 0.0;

  /** create progress bar
   * @param composite parent
   */
  ProgressBar(Composite composite)
  {
    super(composite,SWT.BORDER|SWT.DOUBLE_BUFFERED);

    addPaintListener(new PaintListener()
    {
      public void paintControl(PaintEvent paintEvent)
      {
        GC        gc        = paintEvent.gc;
        Rectangle rectangle = getClientArea();
        String    text      = String.format("%.1f%%",percent);
        Point     textSize  = gc.textExtent(text);

        gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
        gc.fillRectangle(0,0,(int)(rectangle.width*percent/100.0),rectangle.height);
        gc.drawText(text,(rectangle.width-textSize.x)/2,(rectangle.height-textSize.y)/2,true);
      }
    });
  }

  public Point computeSize(int wHint, int hHint, boolean changed)
  {
    GC    gc       = new GC(this);
    Point textSize = gc.textExtent("100.0%");
    gc.dispose();
    Rectangle trim = computeTrim(0,0,Math.max(textSize.x+8,100),textSize.y+4);

    return new Point((wHint != SWT.DEFAULT) ? wHint : trim.width,(hHint != SWT.DEFAULT) ? hHint : trim.height);
  }

  /** set progress (call on the display thread)
   * @param percent progress 0..100 [%], limited to that range
   */
  public void setSelection(double percent)
  {
    this.percent = Math.max(0.0,Math.min(percent,100.0));
    redraw();
  }
}
