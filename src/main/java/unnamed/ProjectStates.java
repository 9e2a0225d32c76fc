/*
 * Project status with int codes: getValue maps ACTIVE to 1 and CLOSED to 5, and toEnum reverses
 * this, with unknown codes giving ACTIVE.
 */
package unnamed;

enum ProjectStates {
	ACTIVE,
	CLOSED;

	static ProjectStates toEnum(final int value) {
		switch (value) {
		case 1:
			return (ProjectStates.ACTIVE);

		case 5:
			return (ProjectStates.CLOSED);

		default:
			return (ProjectStates.ACTIVE);
		}

	}

	public int getValue() {
		switch (this) {
		case ACTIVE:
			return (1);

		case CLOSED:
			return (5);

		default:
			return (1);
		}
	}
}
