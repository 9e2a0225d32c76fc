/*
 * List of Priority objects, with EMPTY as one shared, initially empty instance.
 */
package unnamed;

import java.util.ArrayList;

class PriorityList extends ArrayList<Priority> {
   static final PriorityList EMPTY = new PriorityList();
}
