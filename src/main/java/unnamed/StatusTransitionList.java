/*
 * An ArrayList of StatusTransition entities, with a shared empty EMPTY instance.
 */
package unnamed;

import java.util.ArrayList;

class StatusTransitionList extends ArrayList<StatusTransition>
{
  // empty status-transition list
  final static StatusTransitionList EMPTY = new StatusTransitionList();
}
