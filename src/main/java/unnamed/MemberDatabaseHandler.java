/*
 * Builds member SELECT statements and turns each result row into a Member through its
 * package-private constructor.
 */
package unnamed;

import java.sql.SQLException;

class MemberDatabaseHandler extends DataBaseHandler<Member> {

    @Override
    public String selectStatement(String parameter) {
        // A null parameter selects the whole table. Otherwise the text is appended verbatim, so
        // "projectId=3" gives " SELECT * FROM members WHERE projectId=3".
        return
            " SELECT"+
            " *"+
            " FROM members"+(parameter != null ? " WHERE "+parameter : "");
    }

    @Override
    public Member get(ValueSet valueSet) throws SQLException {
        // Values are read by column name. The id is built from the "id" and "backendId" columns
        // together.
        return new Member(
            valueSet.getEnum("backendType",Backend.Types.class),
            valueSet.getId("id","backendId"),
            valueSet.getId("projectId"),
            valueSet.getId("userId"),
            valueSet.getString("firstName"),
            valueSet.getString("lastName"),
            valueSet.getString("name"),
            valueSet.getId("roleId")
        );
    }

}
