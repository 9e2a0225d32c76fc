package unnamed;

import java.util.ArrayList;

/** list of actions in ascending timestamp order; clone() gives an ActionList
 */
class ActionList extends ArrayList<Action>
{
}
