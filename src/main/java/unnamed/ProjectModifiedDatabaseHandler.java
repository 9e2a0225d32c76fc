/*
 * Reads pending project modifications by joining projectsModified rows with the projects they
 * point to, then builds a ProjectModified from each row.
 */
package unnamed;

import java.sql.SQLException;

class ProjectModifiedDatabaseHandler extends DataBaseHandler<ProjectModified> {

	/**
	 * The modification row's id is aliased to modifiedId because both tables have an id column.
	 * The NOT NULL filter drops rows whose project is missing, which makes the left join act as an
	 * inner join. Any extra condition is appended after AND.
	 */
	@Override
	public String selectStatement(final String whereStatement) {
		return (" SELECT"+
				"    projectsModified.id AS modifiedId,"+
				"   projectsModified.*,"+
				"   projects.id AS projectId,"+
				"   projects.* "+
				"FROM projectsModified "+
				"LEFT JOIN projects ON projects.id=projectsModified.projectId "+
				"WHERE projects.id NOT NULL"+
				(whereStatement!=null?" AND "+whereStatement:""));
	}

	/**
	 * modifiedId and modifiedState come from projectsModified and the other fields come from
	 * projects.
	 */
	@Override
	public ProjectModified get(final ValueSet values) throws SQLException {
		return (new ProjectModified(values.getEnum("backendType",Backend.Types.class),
									values.getId("id","backendId"),
									values.getId("parentId"),
									values.getString("shortName"),
									values.getString("name"),
									values.getEnum("status",ProjectStates.class),
									values.getString("identifier"),
									values.getString("description"),
									values.getDate("createdOn"),
									values.getDate("updatedOn"),
									values.getInt("modifiedId"),
									values.getEnum("modifiedState",Backend.ModifiedStates.class)));
	}

}
