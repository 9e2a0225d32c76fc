/*
 * Holds one priority record of a project, with its name, description and default flag, and turns
 * it into a named-parameter map for database writes. The package constructor asserts a real
 * backend type, a concrete id and non-null strings. The private constructors instead build a
 * placeholder with type NONE, fresh ids and empty strings.
 */
package unnamed;

import java.util.HashMap;

class Priority extends Entity {
   
   Priority(Backend.Types type, Id priorityId, Id projectId, String name, String description, boolean isDefault) {
      super(type, priorityId);
      // These checks run only when the JVM has assertions enabled, and projectId is not checked at
      // all.
      assert type != Backend.Types.NONE;
      assert !priorityId.isNone();
      assert !priorityId.isAny();
      assert name != null;
      assert description != null;

      this.projectId = projectId;
      this.name = name;
      this.description = description;
      this.isDefault = isDefault;
   }
   
   private Priority(Id id) {
      super(Backend.Types.NONE, id);
      this.projectId = new Id();
      this.name = "";
      this.description = "";
      this.isDefault = false;
   }
   
   private Priority() {
      this(new Id());
   }
   
   
   /**
    * Keys mirror the column names the handler reads back, but the backend type is not included
    * here.
    */
   HashMap<String,Object> getDatabaseParameters() {
      HashMap<String, Object> result = new HashMap<String, Object>();
      result.put("id", id);
      result.put("projectId", projectId);
      result.put("name", name);
      result.put("description", this.description);
      result.put("isDefault", isDefault);
      return result;
   }

   
   public String getName() {
      return name;
   }
   
   @Override
   public String toString() {
      return "Priority { id=" + id + ", projectId=" + projectId + ", name=" + name + ", description=" + description + ", isDefault=" + isDefault + " }";
   }

   public final Id projectId;
   public final String name;
   public String description;
   public final boolean isDefault;
}
