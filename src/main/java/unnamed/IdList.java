/*
 * A typed ArrayList of Id; EMPTY is one shared instance.
 */
package unnamed;

import java.util.ArrayList;

class IdList extends ArrayList<Id> {
	
	static final IdList EMPTY = new IdList();
}
