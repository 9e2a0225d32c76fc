package unnamed;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/** database handler: select statement and conversion of a result row
 */
abstract class DataBaseHandler<T>
{
  /** values of the current result row
   */
  static class ValueSet
  {
    private final ResultSet resultSet;

    /** create value set
     * @param resultSet result set
     */
    ValueSet(ResultSet resultSet)
    {
      this.resultSet = resultSet;
    }

    String getString(String name) throws SQLException
    {
      return resultSet.getString(name);
    }

    int getInt(String name) throws SQLException
    {
      return resultSet.getInt(name);
    }

    long getLong(String name) throws SQLException
    {
      return resultSet.getLong(name);
    }

    boolean getBoolean(String name) throws SQLException
    {
      return resultSet.getBoolean(name);
    }

    /** get date; the column holds seconds
     * @param name column name
     * @return date or null
     */
    Date getDate(String name) throws SQLException
    {
      long seconds = resultSet.getLong(name);
      return resultSet.wasNull() ? null : new Date(seconds*1000);
    }

    SpentOn getSpentOn(String name) throws SQLException
    {
      Date date = getDate(name);
      return (date != null) ? new SpentOn(date) : null;
    }

    Id getId(String backendName) throws SQLException
    {
      return new Id(resultSet.getInt(backendName));
    }

    Id getId(String localName, String backendName) throws SQLException
    {
      return new Id(resultSet.getInt(localName),resultSet.getInt(backendName));
    }

    Id getId(String localName, String backendName, String modifiedName) throws SQLException
    {
      return new Id(resultSet.getInt(localName),resultSet.getInt(backendName),resultSet.getInt(modifiedName));
    }

    /** get enum value through the enum's static toEnum(int)
     * @param name column name
     * @param enumClass enum class
     * @return enum value
     */
    <E extends Enum<E>> E getEnum(String name, Class<E> enumClass) throws SQLException
    {
      try
      {
        Method toEnum = enumClass.getDeclaredMethod("toEnum",int.class);
        toEnum.setAccessible(true);
        return enumClass.cast(toEnum.invoke(null,resultSet.getInt(name)));
      }
      catch (ReflectiveOperationException exception)
      {
        throw new SQLException(exception);
      }
    }
  }

  /** get select statement
   * @param condition condition or null
   * @return select statement
   */
  abstract String selectStatement(String condition);

  /** get data of a result row
   * @param valueSet value set
   * @return data
   */
  abstract T get(ValueSet valueSet) throws SQLException;

  /** called for each result row; the default does nothing
   * @param valueSet value set
   */
  void process(ValueSet valueSet) throws SQLException
  {
  }

  /** called for each result data; the default does nothing
   * @param data data
   */
  void process(T data)
  {
  }
}

/* end of file */
