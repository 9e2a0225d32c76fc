/*
 * Maps the activities table to Activity objects: selectStatement builds the query, and get turns
 * one row's value set into an Activity.
 */
package unnamed;

import java.sql.SQLException;

/** activity database table handler
 */
class ActivityDatabaseHandler extends DataBaseHandler<Activity>
{
  @Override
  public String selectStatement(String where)
  {
    // A null condition selects every row; otherwise it is appended unchanged after WHERE.
    return " SELECT * FROM activities"+(where!=null?" WHERE "+where:"");
  }

  @Override
  public Activity get(ValueSet valueSet) throws SQLException
  {
    // The id is built from both the id and backendId columns.
    return new Activity(valueSet.getEnum("backendType",Backend.Types.class),
                        valueSet.getId("id","backendId"),
                        valueSet.getId("projectId"),
                        valueSet.getString("name"),
                        valueSet.getString("description"),
                        valueSet.getBoolean("isDefault")
                       );
  }
}
