/*
 * A project member record loaded from a backend, holding project, user and role ids plus name
 * fields. The package-private constructor requires a real backend and a concrete id. The private
 * constructor only builds the ANY placeholder. getDatabaseParameters exposes fields as a map keyed
 * by column-style names.
 */
package unnamed;

import java.util.HashMap;

class Member extends Entity {

    /**
     * Placeholder with backend type NONE, blank ids and empty strings, so it skips the asserts of
     * the public constructor.
     */
    public static final Member ANY = new Member(new Id(Id.ANY));

    public final Id projectId;
    public final Id userId;
    public String firstName;
    public String lastName;
    public final String name;
    public final Id roleId;

    Member(
        Backend.Types backendType,
        Id backendId,
        Id projectId,
        Id userId,
        String firstName,
        String lastName,
        String name,
        Id roleId) {

        super(backendType,backendId);

        // These checks only run when assertions are enabled with -ea.
        assert backendType != Backend.Types.NONE;
        assert !backendId.isNone();
        assert !backendId.isAny();
        assert firstName != null;
        assert lastName != null;
        assert name != null;

        this.projectId = projectId;
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.name = name;
        this.roleId = roleId;
    }

    private Member(Id id) {
        super(Backend.Types.NONE,id);

        this.projectId = new Id();
        this.userId = new Id();
        this.firstName = "";
        this.lastName = "";
        this.name = "";
        this.roleId = new Id();
    }

    HashMap<String,Object> getDatabaseParameters() {
        HashMap<String,Object> map = new HashMap<String,Object>();

        // projectId and the backend type are not placed in the map.
        map.put("id",this.id);
        map.put("userId",this.userId);
        map.put("firstName",this.firstName);
        map.put("lastName",this.lastName);
        map.put("name",this.name);
        map.put("roleId",this.roleId);

        return map;
    }

    /**
     * Builds "last, first" and ignores the name field. For lastName "B" and firstName "A" it
     * returns "B, A". For an empty firstName it returns just "B".
     */
    public String getName() {
        StringBuilder result = new StringBuilder();
        result.append(this.lastName);
        if (!this.firstName.isEmpty()) {
            result.append(", ");
            result.append(this.firstName);
        }

        return result.toString();
    }

    @Override
    public String toString() {
        return "Member { id="+id+", userId="+userId+", firstName="+firstName+", lastName="+lastName+", roleId="+roleId+" }";
    }

}
