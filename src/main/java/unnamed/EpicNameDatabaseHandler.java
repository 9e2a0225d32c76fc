/*
 * Builds SELECT queries on the epicNames table, adding the raw condition as a WHERE clause when
 * one is given, and maps each row to its name column.
 */
package unnamed;

import java.sql.SQLException;

class EpicNameDatabaseHandler extends DataBaseHandler<String> {
	
	@Override
	public String selectStatement(String condition) {
		return " SELECT * FROM epicNames" + 
				(condition != null ? " WHERE " + condition : "");
	}

	@Override
	public String get(ValueSet values) throws SQLException {
		return values.getString("name");
	}
}
