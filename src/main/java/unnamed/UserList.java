package unnamed;

import java.util.ArrayList;

/** user list
 */
class UserList extends ArrayList<User>
{
}
