package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/** SWT widget helpers
 */
class Widgets
{
  /** load image from the program's resources
   * @param display display
   * @param name file name, e.g. "offline.png"
   * @return image
   */
  public static Image loadImage(Display display, String name)
  {
    try (InputStream inputStream = Widgets.class.getResourceAsStream("/"+name))
    {
      if (inputStream == null) throw new IllegalArgumentException("image '"+name+"' not found");
      return new Image(display,inputStream);
    }
    catch (IOException exception)
    {
      throw new IllegalArgumentException("cannot load image '"+name+"': "+exception.getMessage(),exception);
    }
  }

  /** create push button with image
   * @param composite parent
   * @param image image
   * @return button
   */
  public static Button newButton(Composite composite, Image image)
  {
    Button button = new Button(composite,SWT.PUSH);
    button.setImage(image);
    return button;
  }

  /** create label
   * @param composite parent
   * @param text text (may have several lines)
   * @return label
   */
  public static Label newLabel(Composite composite, String text)
  {
    Label label = new Label(composite,SWT.LEFT);
    label.setText(text);
    return label;
  }

  /** put control into a cell of its parent's TableLayout
   * @param control control
   * @param row,column cell
   * @param style TableLayoutData N, S, W, E bits
   */
  public static void layout(Control control, int row, int column, int style)
  {
    control.setLayoutData(new TableLayoutData(row,column,style));
  }
}
