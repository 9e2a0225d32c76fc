/*
 * ArrayList of Member objects with one shared static EMPTY instance.
 */
package unnamed;

import java.util.ArrayList;

class MemberList extends ArrayList<Member> {
    final static MemberList EMPTY = new MemberList();
}
