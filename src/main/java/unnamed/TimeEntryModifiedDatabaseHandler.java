/*
 * Turns rows of modified time entries, each joined to its local time entry, into TimeEntryModified
 * objects. selectStatement builds the query and get reads each resulting row back by column name,
 * so the two must stay in step: a column renamed or aliased in the select must use the same name
 * in get.
 */
package unnamed;

import java.sql.SQLException;

/** Database handler for time entry modification access.
 */
class TimeEntryModifiedDatabaseHandler extends DataBaseHandler<TimeEntryModified>
{
  /** Get the select statement of the database handler.
   * @param extraCondition extra conditions (can be null)
   * @return select statement, end without ";"
   */
  public String selectStatement(final String extraCondition)
  {
    // The LEFT JOIN combined with "timeEntriesLocal.id NOT NULL" keeps only modified rows that
    // have a matching local entry. A non-null extraCondition is appended after AND, so it must be
    // a bare condition such as "x=1", giving "... NOT NULL AND x=1"; null appends nothing.
    return   " SELECT "
           +   "timeEntriesLocal.backendType, "
           +   "timeEntriesLocal.id, "
           +   "timeEntriesLocal.backendId, "
           +   "timeEntriesModified.id AS modifiedId, "
           +   "timeEntriesModified.modifiedState, "
           +   "timeEntriesModified.projectId, "
           +   "timeEntriesModified.issueId, "
           +   "timeEntriesModified.userId, "
           +   "timeEntriesModified.activityId, "
           +   "timeEntriesModified.duration, "
           +   "timeEntriesModified.comments, "
           +   "timeEntriesModified.spentOn, "
           +   "timeEntriesModified.createdOn, "
           +   "timeEntriesModified.updatedOn, "
           +   "timeEntriesLocal.lastUpdateTimestamp "
           + "FROM timeEntriesModified "
           +   "LEFT JOIN timeEntriesLocal ON timeEntriesLocal.id=timeEntriesModified.timeEntryId "
           + "WHERE timeEntriesLocal.id NOT NULL"
           + ((extraCondition != null) ? " AND "+extraCondition : "");
  }

  /** Get modified time entry value set.
   * @param valueSet value set
   * @return time entry
   */
  public TimeEntryModified get(ValueSet valueSet) throws SQLException
  {
    // Names must match the select's columns: "modifiedId" is the alias given to
    // timeEntriesModified.id, and it is passed to getId together with the local id and backendId.
    return new TimeEntryModified(valueSet.getEnum("backendType",Backend.Types.class),
                                 valueSet.getId("id","backendId","modifiedId"),
                                 valueSet.getId("projectId"),
                                 valueSet.getId("issueId"),
                                 valueSet.getId("userId"),
                                 valueSet.getId("activityId"),
                                 valueSet.getLong("duration"),
                                 valueSet.getString("comments"),
                                 valueSet.getSpentOn("spentOn"),
                                 valueSet.getDate("createdOn"),
                                 valueSet.getDate("updatedOn"),
                                 valueSet.getEnum("modifiedState",Backend.ModifiedStates.class)
                                );
  }
}

/* end of file */
