/*
 * An ArrayList of Status entities, with a shared empty EMPTY instance.
 */
package unnamed;

import java.util.ArrayList;

class StatusList extends ArrayList<Status>
{
  // empty status list
  final static StatusList EMPTY = new StatusList();
}
