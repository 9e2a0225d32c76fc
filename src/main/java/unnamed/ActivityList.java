package unnamed;

import java.util.ArrayList;

/** activity list
 */
class ActivityList extends ArrayList<Activity>
{
}
