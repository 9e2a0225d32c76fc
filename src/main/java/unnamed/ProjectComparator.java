/*
 * Orders projects by a mode that can be switched: backend type, backend id, name ignoring case, or
 * the summed actual or estimated durations. The mode starts as TYPE and setSortMode replaces it,
 * so one instance can serve several sorts. A null project sorts after a non-null one.
 */
package unnamed;

import java.util.Comparator;

class ProjectComparator implements Comparator<Project> {

	static enum SortModes {
		TYPE,
		ID,
		NAME,
		HOURS,
		ESTIMATED_HOURS
	};

	private SortModes sortMode;

	public ProjectComparator() {
		sortMode = SortModes.TYPE;
	}

	public SortModes getSortMode() {
		return (sortMode);
	}

	public void setSortMode(final SortModes sortMode) {
		this.sortMode = sortMode;
	}

	public int compare(final Project project1, final Project project2) {
		if (project1==null)
			return (1);
		if (project2==null)
			return (-1);

		switch (sortMode) {
		case TYPE:
			return (project1.backendType.compareTo(project2.backendType));

		case ID:
			// Returns -1, 0 or 1 from explicit comparisons, not from the difference of the two
			// values.
			if (project1.id.backend<project2.id.backend)
				return (-1);
			else if (project1.id.backend>project2.id.backend)
				return (1);
			else
				return (0);

		case NAME:
			return (project1.name.compareToIgnoreCase(project2.name));

		// Each comparison runs two backend duration queries, so sorting n projects makes about
		// 2·n·log n of these calls.
		case HOURS: {
			final long hours1 = project1.getDurationSum();
			final long hours2 = project2.getDurationSum();

			if (hours1<hours2)
				return (-1);
			else if (hours1>hours2)
				return (1);
			else
				return (0);
		}

		case ESTIMATED_HOURS: {
			final long estimatedHours1 = project1.getEstimatedDurationSum();
			final long estimatedHours2 = project2.getEstimatedDurationSum();

			if (estimatedHours1<estimatedHours2)
				return (-1);
			else if (estimatedHours1>estimatedHours2)
				return (1);
			else
				return (0);
		}

		// Only a mode with no case of its own lands here, and such projects compare as equal.
		default:
			return (0);
		}
	}

}
