/*
 * Id subtype created from an int that is passed straight to Id.
 */
package unnamed;

class ProjectId extends Id {
	
	ProjectId(final int id) {
		super(id);
	}

}
