/*
 * Maps rows of the priorities table to Priority objects: selectStatement builds the query, and get
 * turns each row's values into a Priority through its asserting constructor.
 */
package unnamed;

import java.sql.SQLException;

class PriorityDatabaseHandler extends DataBaseHandler<Priority> {

   @Override
   public
   String selectStatement(String condition) {
      // The condition is appended verbatim after WHERE. A null condition selects every row.
      return " SELECT * FROM priorities" + (condition != null ? " WHERE " + condition: "");
   }
   
   @Override
   public
   Priority get(DataBaseHandler.ValueSet valueSet)
   throws SQLException {
      // The id is built from both the id and backendId columns of the row.
      return new Priority(valueSet.getEnum("backendType", Backend.Types.class),
            valueSet.getId("id", "backendId"),
            valueSet.getId("projectId"),
            valueSet.getString("name"),
            valueSet.getString("description"),
            valueSet.getBoolean("isDefault"));
   }
}
