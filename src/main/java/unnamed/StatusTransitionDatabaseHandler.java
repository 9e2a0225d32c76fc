package unnamed;

import java.sql.SQLException;

/** status-transition database table handler
 */
class StatusTransitionDatabaseHandler extends DataBaseHandler<StatusTransition>
{
  /** get select-statement
   * @param where where-part
   * @return select-statement
   */
  @Override
  public String selectStatement(String where)
  {
    // A null where-part selects all rows of statusTransitions. A non-null one is inserted verbatim
    // after WHERE.
    return " SELECT * FROM statusTransitions"+(where!=null?" WHERE "+where:"");
  }

  /** get status-transition data from data-base set
   * @param valueSet data-base set to get data from
   * @return status-transition data
   */
  @Override
  public StatusTransition get(ValueSet valueSet) throws SQLException
  {
    // Column names must match getDatabaseParameters. name and description must not be null, or the
    // constructor assertions fail.
    return new StatusTransition(valueSet.getEnum("backendType",Backend.Types.class),
                                valueSet.getId("id","backendId"),
                                valueSet.getId("issueId"),
                                valueSet.getString("name"),
                                valueSet.getString("description"),
                                valueSet.getId("statusId")
                               );
  }
}
