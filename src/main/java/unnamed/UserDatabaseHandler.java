/*
 * Maps rows of the users table to User objects: selectStatement builds the query text, and get
 * builds one User from the column values of a fetched row.
 */
package unnamed;

import java.sql.SQLException;

/** user database table handler
 */
class UserDatabaseHandler extends DataBaseHandler<User>
{
  @Override
  public String selectStatement(String where)
  {
    return " SELECT * FROM users"+(where!=null?" WHERE "+where:"");
  }

  @Override
  public User get(ValueSet valueSet) throws SQLException
  {
    // Arguments follow the User constructor's order; the id comes from the id and backendId
    // columns, and that constructor asserts a set backend type, an id that is neither none nor
    // any, and non-null name, mail and name parts.
    return new User(valueSet.getEnum("backendType",Backend.Types.class),
                    valueSet.getId("id","backendId"),
                    valueSet.getString("firstName"),
                    valueSet.getString("lastName"),
                    valueSet.getString("name"),
                    valueSet.getId("roleId"),
                    valueSet.getString("mail"),
                    valueSet.getDate("createdOn"),
                    valueSet.getDate("lastLoginOn")
                   );
  }
}
