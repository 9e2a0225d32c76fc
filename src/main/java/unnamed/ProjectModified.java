/*
 * Pairs a project with one pending modification record. modifiedId is that record's row id in
 * projectsModified and modifiedState is the recorded state. Both come from
 * ProjectModifiedDatabaseHandler. doneModified deletes just that row while holding Backend's
 * modify lock, and the lock is released in finally.
 */
package unnamed;

import java.util.Date;

class ProjectModified extends Project {

	int modifiedId;
	Backend.ModifiedStates modifiedState;
	
	ProjectModified(final Backend.Types backendType,
					final Id id,
					final Id parentId,
					final String shortName,
					final String name,
					final ProjectStates status,
					final String identifier,
					final String description,
					final Date createdOn,
					final Date updatedOn,
					final int modifiedId, 
					final Backend.ModifiedStates modifiedState) {
		super(backendType, 
			  id, 
			  parentId, 
			  shortName,
			  name, 
			  status, 
			  identifier, 
			  description, 
			  createdOn, 
			  updatedOn);

		this.modifiedId = modifiedId;
		this.modifiedState = modifiedState;
	}

	/**
	 * Removes only the row matching modifiedId; other modification rows for the same project stay.
	 */
	protected void doneModified() throws BackendException, InterruptedException {
		Backend.modifyLock();
		try {
			Backend.removeLocalDatabase("projectsModified",modifiedId);
		} finally {
			Backend.modifyUnlock();
		}
	}

	/**
	 * The "id" printed here is modifiedId; the project's own id appears inside the nested project
	 * text.
	 */
	@Override
	public String toString() {
		return ("ProjectModified { "+
				"id="+modifiedId+
				", "+
				"modifiedState="+modifiedState+", "+
				"project="+super.toString()+
				" }");
	}

	private void clearModified() throws BackendException, InterruptedException {
		Backend.modifyLock();
		try {
			Backend.removeAllLocalDatabase("projectsModified",Backend.condition("projectId=?",id.local));
		} finally {
			Backend.modifyUnlock();
		}
	}

}
