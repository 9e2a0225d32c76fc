/*
 * Reads an issue's pending local edits from the local database. selectStatement builds a query
 * over issuesModified joined to issuesLocal, and get turns each row into an IssueModified.
 * Issue.setModified uses this handler through Backend.getLocalDatabase to find an issue's pending
 * added or updated row. Each column named or aliased in the query is read back by that name in
 * get, so the two methods must change together.
 */
package unnamed;

import java.sql.SQLException;

/** database handler
 */
class IssueModifiedDatabaseHandler extends DataBaseHandler<IssueModified>
{
  /** get select statement
   *  @param  condition condition string or null
   *  @return select statement
   */
  public String selectStatement(String condition)
  {
    // backendType, id, backendId and parentId come from issuesLocal, while the edited field values
    // come from issuesModified. issuesModified.id is aliased as modifiedId so it does not clash
    // with issuesLocal.id. A modified row whose issueId matches no local row gets nulls from the
    // LEFT JOIN and is dropped by the WHERE test. A caller's condition is joined with AND, so it
    // must qualify shared column names by table, as the conditions in Issue.setModified do.
    return " SELECT issuesLocal.backendType,"+
           "        issuesLocal.id,"+
           "        issuesLocal.backendId,"+
           "        issuesLocal.parentId,"+
           "        issuesModified.shortName,"+
           "        issuesModified.projectId,"+
           "        issuesModified.trackerId,"+
           "        issuesModified.epicName,"+
           "        issuesModified.statusId,"+
           "        issuesModified.statusTransitionId,"+
           "        issuesModified.priorityId,"+
           "        issuesModified.authorId,"+
           "        issuesModified.summary,"+
           "        issuesModified.description,"+
           "        issuesModified.startDate,"+
           "        issuesModified.dueDate,"+
           "        issuesModified.assignedToMemberId,"+
           "        issuesModified.doneRatio,"+
           "        issuesModified.targetVersionId,"+
           "        issuesModified.estimatedDuration,"+
           "        issuesModified.createdOn,"+
           "        issuesModified.updatedOn,"+
           "        issuesModified.closedOn,"+
           "        issuesLocal.lastUpdateTimestamp,"+
           "        issuesModified.newProjectId, "+
           "        issuesModified.id AS modifiedId,"+
           "        issuesModified.modifiedState "+
           " FROM issuesModified"+
           "    LEFT JOIN issuesLocal ON issuesLocal.id=issuesModified.issueId"+
           " WHERE issuesLocal.id NOT NULL"+
           ((condition != null) ? " "+"AND"+" "+condition : "");
  }

  /** get parameters from value set
   *  @param  valueSet value set
   *  @return parameters
   */
  public IssueModified get(ValueSet valueSet)
    throws SQLException
  {
    // The id is built from the local id, the backend id and the modifiedId alias. The modified row
    // id is also kept in the plain modifiedId field, which doneModified uses to remove the row.
    // modifiedState holds the ordinal written by Issue.setModified.
    return new IssueModified(valueSet.getEnum("backendType",Backend.Types.class),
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
                             valueSet.getId("newProjectId"),
                             valueSet.getInt("modifiedId"),
                             valueSet.getEnum("modifiedState",Backend.ModifiedStates.class)
                            );
  }
}

/* end of file */
