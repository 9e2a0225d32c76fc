/*
 * Abstract source of a selection string plus a collection of values.
 */
package unnamed;

import java.util.Collection;

abstract class ListRunnable {
    public abstract String getSelection();
    public abstract Collection<String> getValues();
}
