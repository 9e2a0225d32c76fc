/*
 * Holds a role belonging to a project. id, projectId and name are fixed after construction, while
 * description can change. When assertions are enabled, the public constructor requires a real
 * backend type, a concrete id and a non-null name and description. The private constructors build
 * a NONE-type placeholder with empty strings. getDatabaseParameters returns all four fields keyed
 * by column name.
 */
package unnamed;

import java.util.HashMap;

class Role extends Entity {

	public final Id projectId;
	public final String name;
	public String description;
	
	Role(final Backend.Types backendType,
		 final Id id,
		 final Id projectId,
		 final String name,
		 final String description) {
		super(backendType, id);
		assert(backendType!=Backend.Types.NONE);
		assert(!id.isNone());
		assert(!id.isAny());
		assert(name!=null);
		assert(description!=null);

		this.projectId = projectId;
		this.name = name;
		this.description = description;
	}

	private Role(final Id id) {
		super(Backend.Types.NONE,
			  id);

		projectId = new Id();
		name = "";
		description = "";
	}

	private Role() {
		this(new Id());
	}

	HashMap<String,Object> getDatabaseParameters() {
		HashMap<String,Object> values = new HashMap<String,Object>();

		values.put("id",id);
		values.put("projectId",projectId);
		values.put("name",name);
		values.put("description",description);

		return (values);
	}

	@Override
	public String toString() {
		return ("Role { "+
				"id="+id+", "+
				"projectId="+projectId+", "+
				"name="+name+", "+
				"description="+description+
				" }");
	}

}
