/*
 * Builds the SELECT for the projects table and turns each result row into a Project through its
 * full ten-argument constructor, so that constructor's assertions apply to loaded rows.
 */
package unnamed;

import java.sql.SQLException;

class ProjectDatabaseHandler extends DataBaseHandler<Project> {

	/**
	 * The query text is appended verbatim after WHERE; null selects every row.
	 */
	@Override
	public String selectStatement(final String query) {
		return (" SELECT * FROM projects"+
				(query!=null?" WHERE "+query:""));
	}

	@Override
	public Project get(final ValueSet values) throws SQLException {
		return (new Project(values.getEnum("backendType",Backend.Types.class),
							values.getId("id","backendId"),
							values.getId("parentId"),
							values.getString("shortName"),
							values.getString("name"),
							values.getEnum("status",ProjectStates.class),
							values.getString("identifier"),
							values.getString("description"),
							values.getDate("createdOn"),
							values.getDate("updatedOn")));
	}

}
