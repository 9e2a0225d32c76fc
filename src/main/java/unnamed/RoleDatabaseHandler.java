/*
 * Selects from the roles table, appending an optional WHERE condition verbatim, and maps each row
 * to a Role through its asserting constructor.
 */
package unnamed;

import java.sql.SQLException;

class RoleDatabaseHandler extends DataBaseHandler<Role> {

	@Override
	public String selectStatement(final String query) {
		return (" SELECT * FROM roles"+
				(query!=null?" WHERE "+query:""));
	}

	@Override
	public Role get(final ValueSet values) throws SQLException {
		return (new Role(values.getEnum("backendType",Backend.Types.class),
						 values.getId("id","backendId"),
						 values.getId("projectId"),
						 values.getString("name"),
						 values.getString("description")));
	}

}
