package unnamed;

import java.util.ArrayList;

/** time entry list
 */
class TimeEntryList extends ArrayList<TimeEntry>
{
}
