/*
 * Callback base: subclasses implement handle for each item; done does nothing by default.
 */
package unnamed;

abstract class EntityHandler<T> {
	
	abstract void handle(T item) throws BackendException;
	void done(T item) throws BackendException {	}
	
}
