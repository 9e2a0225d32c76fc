/*
 * ArrayList of roles with EMPTY as one shared, mutable empty instance.
 */
package unnamed;

import java.util.ArrayList;

class RoleList extends ArrayList<Role> {

	static final RoleList EMPTY = new RoleList();

}
