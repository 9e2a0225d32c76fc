/*
 * Maps rows of the versions table to Version objects: selectStatement builds the query text, and
 * get builds one Version from the column values of a fetched row.
 */
package unnamed;

import java.sql.SQLException;

/** version database table handler
 */
class VersionDatabaseHandler extends DataBaseHandler<Version>
{
  @Override
  public String selectStatement(String where)
  {
    return " SELECT * FROM versions"+(where!=null?" WHERE "+where:"");
  }

  @Override
  public Version get(ValueSet valueSet) throws SQLException
  {
    // Arguments follow the Version constructor's order; the id comes from the id and backendId
    // columns, and that constructor asserts only the backend type, the id and a non-null name,
    // documenting the three dates as allowed to be null.
    return new Version(valueSet.getEnum("backendType",Backend.Types.class),
                       valueSet.getId("id","backendId"),
                       valueSet.getId("projectId"),
                       valueSet.getString("name"),
                       valueSet.getString("description"),
                       valueSet.getString("status"),
                       valueSet.getDate("dueDate"),
                       valueSet.getDate("createdOn"),
                       valueSet.getDate("updatedOn")
                      );
  }
}
