package unnamed;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/** layout of controls in rows and columns (cells given by TableLayoutData). Each row/column gets
 * its preferred size; the free space of the composite is shared out by the row/column weights.
 */
class TableLayout extends Layout
{
  /**
   * Weight of every row/column when a weight array is null.
   */
  private static final double DEFAULT_WEIGHT = 1.0;

  /**
   * Weights as an array (one per row/column, missing ones 0) or, if the array is null, one
   * weight for all.
   */
  private final double[] rowWeights,columnWeights;
  private final double   rowWeight,columnWeight;
  private final int      spacing;

  /**
   * Preferred sizes of the rows/columns and of each child (including padding), as computed by
   * compute().
   */
  private static class Sizes
  {
    int[]             rows,columns;
    Point[]           controls;
    TableLayoutData[] data;
  }

  private TableLayout(double[] rowWeights, double rowWeight, double[] columnWeights, double columnWeight, int spacing)
  {
    this.rowWeights    = rowWeights;
    this.rowWeight     = rowWeight;
    this.columnWeights = columnWeights;
    this.columnWeight  = columnWeight;
    this.spacing       = spacing;
  }

  /** create table layout
   * @param rowWeights,columnWeights weight of each row/column or null for default
   * @param spacing space between rows/columns [pixel]
   */
  TableLayout(double[] rowWeights, double[] columnWeights, int spacing)
  {
    this(rowWeights,DEFAULT_WEIGHT,columnWeights,DEFAULT_WEIGHT,spacing);
  }

  /** create table layout
   * @param rowWeights weight of each row or null for default
   * @param columnWeight weight of all columns
   * @param spacing space between rows/columns [pixel]
   */
  TableLayout(double[] rowWeights, double columnWeight, int spacing)
  {
    this(rowWeights,DEFAULT_WEIGHT,null,columnWeight,spacing);
  }

  /** create table layout without spacing
   * @param rowWeights weight of each row or null for default
   * @param columnWeight weight of all columns
   */
  TableLayout(double[] rowWeights, double columnWeight)
  {
    this(rowWeights,columnWeight,0);
  }

  /** create table layout
   * @param rowWeight weight of all rows
   * @param columnWeights weight of each column or null for default
   * @param spacing space between rows/columns [pixel]
   */
  TableLayout(double rowWeight, double[] columnWeights, int spacing)
  {
    this(null,rowWeight,columnWeights,DEFAULT_WEIGHT,spacing);
  }

  /** create table layout
   * @param rowWeight,columnWeight weight of all rows/columns
   * @param spacing space between rows/columns [pixel]
   */
  TableLayout(double rowWeight, double columnWeight, int spacing)
  {
    this(null,rowWeight,null,columnWeight,spacing);
  }

  protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache)
  {
    Sizes sizes = compute(composite,flushCache);

    return new Point((wHint != SWT.DEFAULT) ? wHint : total(sizes.columns),
                     (hHint != SWT.DEFAULT) ? hHint : total(sizes.rows)
                    );
  }

  protected void layout(Composite composite, boolean flushCache)
  {
    Sizes     sizes     = compute(composite,flushCache);
    Rectangle area      = composite.getClientArea();
    int[]     rows      = share(sizes.rows,area.height,rowWeights,rowWeight);
    int[]     columns   = share(sizes.columns,area.width,columnWeights,columnWeight);
    int[]     rowY      = offsets(rows,area.y);
    int[]     columnX   = offsets(columns,area.x);

    Control[] children = composite.getChildren();
    for (int i = 0; i < children.length; i++)
    {
      TableLayoutData data = sizes.data[i];
      int lastRow    = data.row+data.rowSpawn-1;
      int lastColumn = data.column+data.columnSpawn-1;
      int cellX      = columnX[data.column];
      int cellY      = rowY[data.row];
      int cellWidth  = columnX[lastColumn]+columns[lastColumn]-cellX;
      int cellHeight = rowY[lastRow]+rows[lastRow]-cellY;

      int[] x = place(cellX,cellWidth,sizes.controls[i].x,data.padX,data.style,TableLayoutData.W,TableLayoutData.E);
      int[] y = place(cellY,cellHeight,sizes.controls[i].y,data.padY,data.style,TableLayoutData.N,TableLayoutData.S);
      children[i].setBounds(x[0],y[0],x[1],y[1]);
    }
  }

  /** compute preferred sizes of children, rows and columns
   * @param composite composite
   * @param flushCache true to flush cached child sizes
   * @return sizes
   */
  private Sizes compute(Composite composite, boolean flushCache)
  {
    Control[] children = composite.getChildren();
    Sizes     sizes    = new Sizes();
    sizes.controls = new Point[children.length];
    sizes.data     = new TableLayoutData[children.length];

    int rowCount    = 0;
    int columnCount = 0;
    for (int i = 0; i < children.length; i++)
    {
      Object layoutData = children[i].getLayoutData();
      TableLayoutData data = (layoutData instanceof TableLayoutData) ? (TableLayoutData)layoutData : new TableLayoutData(0,0,0);
      Point size = children[i].computeSize(data.width,data.height,flushCache);
      sizes.data[i]     = data;
      sizes.controls[i] = new Point(Math.max(size.x,data.minWidth),Math.max(size.y,data.minHeight));
      rowCount    = Math.max(rowCount,data.row+data.rowSpawn);
      columnCount = Math.max(columnCount,data.column+data.columnSpawn);
    }

    // single cells first, then spanned cells widen their last row/column if needed
    sizes.rows    = new int[rowCount];
    sizes.columns = new int[columnCount];
    for (boolean spanned : new boolean[]{false,true})
    {
      for (int i = 0; i < children.length; i++)
      {
        TableLayoutData data = sizes.data[i];
        if ((data.rowSpawn > 1) == spanned)
        {
          grow(sizes.rows,data.row,data.rowSpawn,sizes.controls[i].y+2*data.padY);
        }
        if ((data.columnSpawn > 1) == spanned)
        {
          grow(sizes.columns,data.column,data.columnSpawn,sizes.controls[i].x+2*data.padX);
        }
      }
    }

    return sizes;
  }

  /** grow cells so that span cells starting at index (with spacing between) hold size
   * @param cells row heights/column widths
   * @param index first cell
   * @param span number of cells
   * @param size needed size
   */
  private void grow(int[] cells, int index, int span, int size)
  {
    int sum = (span-1)*spacing;
    for (int i = index; i < index+span; i++)
    {
      sum += cells[i];
    }
    if (sum < size) cells[index+span-1] += size-sum;
  }

  /** total size of cells with spacing
   * @param cells row heights/column widths
   * @return total size
   */
  private int total(int[] cells)
  {
    int sum = Math.max(cells.length-1,0)*spacing;
    for (int cell : cells)
    {
      sum += cell;
    }
    return sum;
  }

  /** share out the free (or missing) space by weights
   * @param cells preferred row heights/column widths
   * @param available available size
   * @param weights weight of each cell or null
   * @param weight weight of all cells if weights is null
   * @return row heights/column widths
   */
  private int[] share(int[] cells, int available, double[] weights, double weight)
  {
    int[]  result   = cells.clone();
    int    free     = available-total(cells);
    double weightSum = 0.0;
    for (int i = 0; i < cells.length; i++)
    {
      weightSum += weight(weights,weight,i);
    }
    if (weightSum > 0.0)
    {
      // cumulative rounding, so the shares add up to free exactly
      double sum = 0.0;
      int    given = 0;
      for (int i = 0; i < cells.length; i++)
      {
        sum += weight(weights,weight,i);
        int share = (int)Math.round(free*sum/weightSum)-given;
        result[i] = Math.max(cells[i]+share,0);
        given += share;
      }
    }

    return result;
  }

  private static double weight(double[] weights, double weight, int i)
  {
    if (weights == null) return weight;
    return (i < weights.length) ? weights[i] : 0.0;
  }

  /** start of each cell
   * @param cells row heights/column widths
   * @param start start position
   * @return offsets
   */
  private int[] offsets(int[] cells, int start)
  {
    int[] offsets = new int[cells.length];
    for (int i = 0; i < cells.length; i++)
    {
      offsets[i] = start;
      start += cells[i]+spacing;
    }
    return offsets;
  }

  /** place a control in a cell along one direction
   * @param cell cell start
   * @param cellSize cell size
   * @param size preferred control size
   * @param pad padding on both sides
   * @param style style bits
   * @param low,high style bits of the two sides, e.g. W and E
   * @return position and size
   */
  private static int[] place(int cell, int cellSize, int size, int pad, int style, int low, int high)
  {
    int space = Math.max(cellSize-2*pad,0);
    if      ((style & (low|high)) == (low|high)) return new int[]{cell+pad,space};
    size = Math.min(size,space);
    if      ((style & low)  != 0) return new int[]{cell+pad,size};
    else if ((style & high) != 0) return new int[]{cell+pad+space-size,size};
    else                          return new int[]{cell+pad+(space-size)/2,size};
  }
}
