package unnamed;

import org.eclipse.swt.SWT;

/** layout data of a control in a TableLayout
 */
class TableLayoutData
{
  /**
   * Style bits: hold the control to the top, bottom, left or right side of its cell. Both sides
   * of a direction stretch the control; none centers it.
   */
  public static final int N = 1;
  public static final int S = 2;
  public static final int W = 4;
  public static final int E = 8;

  public final int row,column,style;
  public final int rowSpawn,columnSpawn;
  public final int padX,padY;
  public final int width,height;          // fixed size or SWT.DEFAULT (-1)
  public final int minWidth,minHeight;    // minimal size or SWT.DEFAULT (-1)

  /** create layout data
   * @param row,column cell
   * @param style N, S, W, E bits
   * @param rowSpawn,columnSpawn number of spanned rows/columns (0 or 1: one)
   * @param padX,padY padding on each side [pixel]
   * @param width,height fixed size or -1
   * @param minWidth,minHeight minimal size or -1
   */
  TableLayoutData(int row, int column, int style, int rowSpawn, int columnSpawn, int padX, int padY, int width, int height, int minWidth, int minHeight)
  {
    this.row         = row;
    this.column      = column;
    this.style       = style;
    this.rowSpawn    = Math.max(rowSpawn,1);
    this.columnSpawn = Math.max(columnSpawn,1);
    this.padX        = padX;
    this.padY        = padY;
    this.width       = width;
    this.height      = height;
    this.minWidth    = minWidth;
    this.minHeight   = minHeight;
  }

  /** create layout data
   * @param row,column cell
   * @param style N, S, W, E bits
   * @param rowSpawn,columnSpawn number of spanned rows/columns
   * @param padding padding on each side [pixel]
   */
  TableLayoutData(int row, int column, int style, int rowSpawn, int columnSpawn, int padding)
  {
    this(row,column,style,rowSpawn,columnSpawn,padding,padding,SWT.DEFAULT,SWT.DEFAULT,SWT.DEFAULT,SWT.DEFAULT);
  }

  /** create layout data
   * @param row,column cell
   * @param style N, S, W, E bits
   */
  TableLayoutData(int row, int column, int style)
  {
    this(row,column,style,1,1,0);
  }
}
