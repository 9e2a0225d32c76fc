package unnamed;

import java.sql.SQLException;

/** status database table handler
 */
class StatusDatabaseHandler extends DataBaseHandler<Status>
{
  /** get select-statement
   * @param where where-part
   * @return select-statement
   */
  @Override
  public String selectStatement(String where)
  {
    // A null where-part selects all rows. A non-null one is inserted verbatim after WHERE.
    return " SELECT * FROM status"+(where!=null?" WHERE "+where:"");
  }

  /** get status data from data-base set
   * @param valueSet data-base set to get data from
   * @return status data
   */
  @Override
  public Status get(ValueSet valueSet) throws SQLException
  {
    // Column names must match getDatabaseParameters. name and description must not be null because
    // of the Status constructor assertions.
    return new Status(valueSet.getEnum("backendType",Backend.Types.class),
                      valueSet.getId("id","backendId"),
                      valueSet.getId("projectId"),
                      valueSet.getString("name"),
                      valueSet.getString("description"),
                      valueSet.getBoolean("isDefault")
                     );
  }
}
