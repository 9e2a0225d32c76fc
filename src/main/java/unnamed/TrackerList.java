package unnamed;

import java.util.ArrayList;

/** tracker list
 */
class TrackerList extends ArrayList<Tracker>
{
}
