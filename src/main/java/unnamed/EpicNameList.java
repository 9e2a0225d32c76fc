/*
 * A typed ArrayList of EpicName; EMPTY is one shared instance.
 */
package unnamed;

import java.util.ArrayList;

class EpicNameList extends ArrayList<EpicName> {
	
	static final EpicNameList EMPTY = new EpicNameList();
}
