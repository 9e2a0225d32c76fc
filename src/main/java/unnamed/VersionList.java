package unnamed;

import java.util.ArrayList;

/** version list
 */
class VersionList extends ArrayList<Version>
{
}
