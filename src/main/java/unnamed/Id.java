/*
 * Id pairs a local number and a backend number with a modified counter. Ordering compares only
 * local, while equals compares only backend, so two ids can be equal yet order apart. The backend
 * values NONE (0) and ANY (-1) are special, and isSet is true for every other value.
 */
package unnamed;

class Id implements Cloneable, Comparable<Id> {

	
	public static final int NONE = 0; 
	public static final int ANY = -1;
	
	public int local;
	public int backend;
	public int modified;
	
	Id(int local, int backend, int modified) {
		this.local = local;
		this.backend = backend;
		this.modified = modified;
	}
	Id(int local, int backend) {
		this(local, backend, 0);
	}
	Id(int backend) { // nur für database gebraucht?
		this(NONE, backend);
	}
	Id() {
		this(NONE);
	}
	
	@Override
	public Id clone() {
		// Copies local and backend only, so the clone's modified is reset to 0.
		return new Id(local, backend);
	}

	@Override
	public int compareTo(Id o) {
		// ignore modified!?
		if (local < o.local) {
			return -1;
		} else if (local > o.local) {
			return 1;
		} else {
			return 0;
		}
	}
	
	public boolean isNone() {
		return backend == NONE;
	}
	public boolean isAny() {
		return backend == ANY;
	}
	boolean isSet() {
		return !isNone() && !isAny();
	}
	public boolean hasLocal() {
		return local != NONE;
	}
	
	public boolean hasBackend() {
		return backend != NONE;
	}
	
	@Override
	public int hashCode() {
		// A constant hash stays consistent with the backend-based equals, since equal ids always
		// share 0.
		return 0;
	}
	@Override
	public boolean equals(Object other) {
		return backend == ((Id)other).backend; // omit null pointer check and type test ;-)
	}
    public String format() {
        // For example, backend 42 formats as "#42".
        return String.format("#%d", backend);
    }
	@Override
	public String toString() {
		if (isNone()) {
			return "Id { local=" +
					local + ", backend=none" +
					(modified != 0 ? ", modified=" + modified : "") + " }";
		} else if (isAny()) {
			return "Id { local=" +
					local + ", backend=any" +
					(modified != 0 ? ", modified=" + modified : "") + " }";
		} else {
			return "Id { local=" +
					local + ", backend=" + backend +
					(modified != 0 ? ", modified=" + modified : "") + " }";
		}
	}
	private Id(boolean dummy, boolean differentiator) {
		assert dummy && !differentiator || !dummy && differentiator;
		this.local = 0;
		this.backend = 0;
		this.modified = 0;
	}
}
