package unnamed;

import java.util.ArrayList;

/** issue list
 */
class IssueList extends ArrayList<Issue>
{
  /**
   * One shared instance for all callers. Since it is a mutable ArrayList, it must never be filled.
   */
  static final IssueList EMPTY = new IssueList();
}

/* end of file */
