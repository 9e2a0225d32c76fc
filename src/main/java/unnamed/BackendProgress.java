package unnamed;

import java.util.ArrayList;

/** progress of a backend update in percent [0..100]; steps may be nested
 */
class BackendProgress
{
  /** one level of steps: a range of the total progress divided into steps
   */
  private static class Steps
  {
    double base;
    double width;
    int    stepCount;
    int    step;

    Steps(double base, double width, int stepCount)
    {
      this.base      = base;
      this.width     = width;
      this.stepCount = stepCount;
      this.step      = 0;
    }

    double stepWidth()
    {
      return width/Math.max(stepCount,1);
    }

    double get(double fraction)
    {
      return base+Math.min(step+fraction,Math.max(stepCount,1))*stepWidth();
    }
  }

  private final ArrayList<Steps> stepsList = new ArrayList<Steps>();

  /** create backend progress
   * @param stepCount number of top-level steps
   */
  BackendProgress(int stepCount)
  {
    stepsList.add(new Steps(0.0,100.0,stepCount));
  }

  /** progress changed; override to show it
   * @param progress progress [0..100%]
   */
  protected void update(double progress)
  {
  }

  /** set number of top-level steps
   * @param stepCount number of steps
   */
  public void setStepCount(int stepCount)
  {
    stepsList.get(0).stepCount = stepCount;
  }

  /** begin nested steps inside the current step
   * @param stepCount number of nested steps
   */
  public void beginSteps(int stepCount)
  {
    Steps steps = current();
    stepsList.add(new Steps(steps.get(0.0),steps.stepWidth(),stepCount));
  }

  /** end nested steps
   */
  public void endSteps()
  {
    if (stepsList.size() > 1)
    {
      stepsList.remove(stepsList.size()-1);
    }
  }

  /** set current step
   * @param step step [0..n-1]
   */
  public void setStep(int step)
  {
    current().step = step;
    update(current().get(0.0));
  }

  /** increment current step
   */
  public void incrementStep()
  {
    current().step++;
    update(current().get(0.0));
  }

  /** set progress inside the current step
   * @param n number done
   * @param total total number
   */
  public void setSelection(int n, int total)
  {
    update(current().get((total > 0) ? (double)n/(double)total : 0.0));
  }

  private Steps current()
  {
    return stepsList.get(stepsList.size()-1);
  }
}

/* end of file */
