/*
 * Id subtype created from an int that is passed straight to Id.
 */
package unnamed;

class RoleId extends Id {

	RoleId(final int id) {
		super(id);
	}

}
