/*
 * Represents one project from a backend, with constructors that fill in defaults, and hands
 * queries for issues, activities and duration totals to static Backend calls limited to the
 * project's backend type. setModified records a modified-state row in the local "projectsModified"
 * table while holding Backend's modify lock, then passes the state to the superclass. The private
 * constructors build a placeholder whose backend type is NONE and whose strings are empty.
 */
package unnamed;

import java.util.Date;
import java.util.HashMap;

class Project extends Entity {

	public Id parentId;
	public String shortName;
	public String name;
	public ProjectStates status;
	public String identifier;
	public String description;
	/**
	 * Set once by a constructor; updatedOn stays assignable.
	 */
	public final Date createdOn;
	public Date updatedOn;

	/**
	 * When assertions are enabled, this requires a real backend type, an id that is neither NONE
	 * nor ANY, and a non-null name and description; parentId, shortName, status and identifier are
	 * not checked.
	 */
	Project(final Backend.Types backendType,
			final Id id,
			final Id parentId,
			final String shortName,
			final String name,
			final ProjectStates status,
			final String identifier,
			final String description,
			final Date createdOn,
			final Date updatedOn) {
		super(backendType, id);
		assert backendType!=Backend.Types.NONE;
		assert !id.isNone();
		assert !id.isAny();
		assert name!=null;
		assert description!=null;

		this.parentId = parentId;
		this.shortName = shortName;
		this.name = name;
		this.status = status;
		this.identifier = identifier;
		this.description = description;
		this.createdOn = createdOn;
		this.updatedOn = updatedOn;
	}

	/**
	 * Same as the full constructor with a null shortName.
	 */
	Project(final Backend.Types backendType,
			final Id id,
			final Id parentId,
			final String name,
			final ProjectStates status,
			final String identifier,
			final String description,
			final Date createdOn,
			final Date updatedOn) {
		this(backendType, 
			 id, 
			 parentId, 
			 null,
			 name, 
			 status, 
			 identifier, 
			 description, 
			 createdOn, 
			 updatedOn);
	}

	/**
	 * Both timestamps become the current time, as two separate Date objects.
	 */
	Project(final Backend.Types backendType,
			final Id id,
			final Id parentId,
			final String shortName,
			final String name,
			final ProjectStates status,
			final String identifier,
			final String description) {
		this(backendType, 
			 id, 
			 parentId, 
			 shortName,
			 name, 
			 status, 
			 identifier, 
			 description, 
			 new Date(), 
			 new Date());
	}

	/**
	 * Fills defaults: a new Id for the parent, null shortName, empty name, identifier and
	 * description, ACTIVE status and current timestamps.
	 */
	Project(final Backend.Types backendType,
			final Id id) {
		this(backendType,
			 id,
			 new Id(),
			 null,
			 "",
			 ProjectStates.ACTIVE,
			 "",
			 "");
	}

	/**
	 * Calls super directly because the asserting constructor would reject the NONE type used here.
	 */
	private Project(final Id id) {
		super(Backend.Types.NONE,
			  id);

		parentId = new Id();
		shortName = null;
		name = "";
		status = ProjectStates.ACTIVE;
		identifier = "";
		description = "";
		createdOn = new Date();
		updatedOn = new Date();
	}

	private Project() {
		this(new Id());
	}

	/**
	 * A DELETED state wipes the project's earlier rows before adding its own, so one DELETED row
	 * remains; any other state appends a row, so a project can collect several.
	 */
	@Override
	public void setModified(final Backend.ModifiedStates newModifiedState) throws BackendException, InterruptedException {
		// Placeholder projects of type NONE must not reach the modified table.
		assert backendType!=Backend.Types.NONE;

		// The lock spans the delete, the insert and the superclass call, so other holders of
		// modifyLock see them as one step; finally releases it even when a call throws.
		Backend.modifyLock();
		try {
			if (newModifiedState==Backend.ModifiedStates.DELETED)
				Backend.removeAllLocalDatabase("projectsModified",Backend.condition("projectId=?",id.local));
			// Stores the enum ordinal, so reordering ModifiedStates changes what stored rows mean.
			Backend.insertLocalDatabase("projectsModified",
										new Backend.Values("projectId",id.local,
														   "modifiedState",newModifiedState.ordinal()));
			super.setModified(newModifiedState);
		} finally {
			Backend.modifyUnlock();
		}
	}

	/**
	 * The answer comes from the driver registered for this project's backend type.
	 */
	public boolean isActivitySupported() {
		return (Backend.backendDrivers.get(backendType).isActivitySupported());
	}
	
	public ActivityList getActivityList() throws BackendException {
		// Passes an ANY id, so the list is limited only by backend type and not by this project's
		// id.
		return (Backend.getActivityList(new Backend.TypeSet(backendType),new Id(Id.ANY)));
	}

	public IssueList getIssueList() throws BackendException {
		return (Backend.getIssueList(new Backend.TypeSet(backendType),this.id));
	}

	/**
	 * If the lookup throws BackendException, Issue.NONE is returned and the caller gets no
	 * exception.
	 */
	public Issue getIssue(final String id) {
		Issue issue = Issue.NONE;
		try {
			issue = Backend.getIssue(new Backend.TypeSet(backendType),id);
		} catch (BackendException e) {
		}
		
		return (issue);
	}

	public final long getDurationSum(final Id issueId, final Id userId) {
		return (Backend.getDurationSum(new Backend.TypeSet(backendType),
									   this.id,
									   issueId,
									   userId));
	}

	/**
	 * Passes an ANY id for the omitted issue id.
	 */
	public final long getDurationSum(final Id userId) {
		return (getDurationSum(new Id(Id.ANY),userId));
	}

	/**
	 * With ANY for both issue and user, this gives the project's whole total.
	 */
	public final long getDurationSum() {
		return (getDurationSum(new Id(Id.ANY)));
	}

	/**
	 * Filters by project and user only; there is no issue filter here.
	 */
	public final long getEstimatedDurationSum(final Id userId) {
		return (Backend.getEstimatedDurationSum(new Backend.TypeSet(backendType),
												this.id,
												userId));
	}

	public final long getEstimatedDurationSum() {
		return (getEstimatedDurationSum(new Id(Id.ANY)));
	}

	/**
	 * Holds only id and name; the other fields are not put into the map.
	 */
	HashMap<String,Object> getDatabaseParameters() {
		HashMap<String,Object> values = new HashMap<String,Object>();

		values.put("id",id);

		values.put("name",name);

		return (values);
	}

	@Override
	public String toString() {
		return ("Project { "+
				"id="+id+
				", "+
				"name="+name+
				" }");
	}

}
