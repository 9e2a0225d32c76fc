/*
 * Maps rows of the trackers table to Tracker objects: selectStatement builds the query text, and
 * get turns the column values of one fetched row into a Tracker.
 */
package unnamed;

import java.sql.SQLException;

/** tracker database table handler
 */
class TrackerDatabaseHandler extends DataBaseHandler<Tracker>
{
  @Override
  public String selectStatement(String where)
  {
    // A null where selects every row; any other text is appended unchanged after WHERE, so callers
    // must pass a complete condition.
    return " SELECT * FROM trackers"+(where!=null?" WHERE "+where:"");
  }

  @Override
  public Tracker get(ValueSet valueSet) throws SQLException
  {
    return new Tracker(valueSet.getEnum("backendType",Backend.Types.class),
                       valueSet.getId("id","backendId"),
                       valueSet.getId("projectId"),
                       valueSet.getString("name"),
                       valueSet.getString("description"),
                       valueSet.getBoolean("requireEpicName")
                      );
  }
}
