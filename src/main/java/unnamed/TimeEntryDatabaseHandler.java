/*
 * Turns rows of the timeEntries view into TimeEntry objects: selectStatement builds the query and
 * get reads one result row into the constructor.
 */
package unnamed;

import java.sql.SQLException;

/** time entry database view handler
 */
class TimeEntryDatabaseHandler extends DataBaseHandler<TimeEntry>
{
  @Override
  public String selectStatement(String where)
  {
    // A null where selects every row; any other text is appended unchanged after WHERE.
    return " SELECT * FROM timeEntries"+(where!=null?" WHERE "+where:"");
  }

  @Override
  public TimeEntry get(ValueSet valueSet) throws SQLException
  {
    // The id is built from three columns, the local id, backend id and modified id.
    return new TimeEntry(valueSet.getEnum("backendType",Backend.Types.class),
                         valueSet.getId("id","backendId","modifiedId"),
                         valueSet.getId("projectId"),
                         valueSet.getId("issueId"),
                         valueSet.getId("userId"),
                         valueSet.getId("activityId"),
                         valueSet.getLong("duration"),
                         valueSet.getString("comments"),
                         valueSet.getSpentOn("spentOn"),
                         valueSet.getDate("createdOn"),
                         valueSet.getDate("updatedOn")
                        );
  }
}
