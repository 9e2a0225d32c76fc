/*
 * ArrayList of projects with EMPTY as one shared, mutable empty instance.
 */
package unnamed;

import java.util.ArrayList;

class ProjectList extends ArrayList<Project> {

	static final ProjectList EMPTY = new ProjectList();

}
