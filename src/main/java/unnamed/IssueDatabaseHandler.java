package unnamed;

import java.sql.SQLException;

/** database handler
 */
class IssueDatabaseHandler extends DataBaseHandler<Issue>
{
  /** get select statement
   *  @param  condition condition string or null
   *  @return select statement
   */
  public String selectStatement(String condition)
  {
    // The condition goes after WHERE. null selects every row of issues.
    return " SELECT * FROM issues"+((condition != null) ? " "+"WHERE"+" "+condition : "");
  }

  /** get parameters from value set
   *  @param  valueSet value set
   *  @return parameters
   */
  public Issue get(ValueSet valueSet)
    throws SQLException
  {
    // The issue id is built from the id, backendId and modifiedId columns. newProjectId is not
    // read and is always a fresh Id.
    return new Issue(valueSet.getEnum("backendType",Backend.Types.class),
                     valueSet.getId("id","backendId","modifiedId"),
                     valueSet.getId("parentId"),
                     valueSet.getString("shortName"),
                     valueSet.getId("projectId"),
                     valueSet.getId("trackerId"),
                     valueSet.getString("epicName"),
                     valueSet.getId("statusId"),
                     valueSet.getId("statusTransitionId"),
                     valueSet.getId("priorityId"),
                     valueSet.getId("authorId"),
                     valueSet.getString("summary"),
                     valueSet.getString("description"),
                     valueSet.getDate("startDate"),
                     valueSet.getDate("dueDate"),
                     valueSet.getId("assignedToMemberId"),
                     valueSet.getInt("doneRatio"),
                     valueSet.getId("targetVersionId"),
                     valueSet.getLong("estimatedDuration"),
                     valueSet.getDate("createdOn"),
                     valueSet.getDate("updatedOn"),
                     valueSet.getDate("closedOn"),
                     new Id()
                    );
  }
}

/* end of file */
