package unnamed;

import java.util.Date;

/** user
 */
class User extends Entity
{
  public final String firstName;
  public final String lastName;
  public final String name;          // login name
  public final Id     roleId;
  public final String mail;
  public final Date   createdOn;
  public final Date   lastLoginOn;

  /** create user
   * @param backendType backend type
   * @param id user id
   * @param firstName first name
   * @param lastName last name
   * @param name login name
   * @param roleId role id or NONE
   * @param mail mail address
   * @param createdOn date created on or null
   * @param lastLoginOn date of last login or null
   */
  User(Backend.Types backendType, Id id, String firstName, String lastName, String name, Id roleId, String mail, Date createdOn, Date lastLoginOn)
  {
    super(backendType,id);

    assert backendType != Backend.Types.NONE;
    assert !id.isNone();
    assert !id.isAny();
    assert firstName != null;
    assert lastName != null;
    assert name != null;
    assert mail != null;

    this.firstName   = firstName;
    this.lastName    = lastName;
    this.name        = name;
    this.roleId      = roleId;
    this.mail        = mail;
    this.createdOn   = createdOn;
    this.lastLoginOn = lastLoginOn;
  }

  /** get string representation
   * @return string
   */
  public String toString()
  {
    return "User { id="+id+", name="+name+", firstName="+firstName+", lastName="+lastName+", mail="+mail+" }";
  }
}

/* end of file */
