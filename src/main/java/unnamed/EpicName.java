/*
 * An Entity carrying a name, which getDatabaseParameters exports as its single "name" entry.
 */
package unnamed;

import java.util.HashMap;

class EpicName extends Entity {
	
	public final String name;
		
	/**
	 * With assertions enabled, this requires a real backend type, an id whose backend is neither
	 * NONE nor ANY, and a non-null name.
	 */
	EpicName(Backend.Types backendType, Id id, String name) {
		super(backendType, id);
		assert backendType != Backend.Types.NONE;
		assert !id.isNone();
		assert !id.isAny();
		assert name != null;
		this.name = name;
	}
	/**
	 * Builds a placeholder with backend type NONE and an empty name, and skips those checks.
	 */
	private EpicName(Id id) {
		super(Backend.Types.NONE, id);
		this.name = "";
	}
	
	HashMap<String, Object> getDatabaseParameters() {
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("name", name);
		return result;
	}
	
	@Override
	public String toString() {
		return "EpicName { name=" + name + " }";
	}
}
