package unnamed;

abstract class Entity implements Comparable<Object> {
	
	public Id id;

	public final Backend.Types backendType;
	
	Entity(Backend.Types type, Id id) {
		this.backendType = type;
		this.id = id;
	}
	
	public boolean equals(Entity o) {
		return compareTo(o) == 0;
	}
	
	@Override
	public int compareTo(Object o) {
		// Null and non-entities always compare as -1; entities of another backend type are ordered by
		// backend type.
		if (o == null || !Entity.class.isAssignableFrom(o.getClass())) {
			return -1; // TODO: check cases for raising exception
		}
		Entity e = (Entity)o;
		if (this == e) {
			return 0;
		} else if (backendType != e.backendType) {
			return backendType.compareTo(e.backendType);
		} else {
			// Within one backend type, order follows Id.compareTo, which looks only at local ids.
			return id.compareTo(e.id);
		}
	}
	
	String getId() {
		// Returns only the backend part of the id, as decimal text.
		return Integer.toString(id.backend);
	}
	
	protected void setModified(Backend.ModifiedStates newValue) throws BackendException, InterruptedException {
		Backend.triggerModifyListener(this, newValue);		
	}
}
