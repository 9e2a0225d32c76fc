/*
 * Wraps an integer key as an Id used for priorities.
 */
package unnamed;

class PriorityId extends Id {
   PriorityId(int key) {
      super(key);
   }
}
