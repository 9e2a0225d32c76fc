/*
 * Loads settings from a text file into static fields found by reflection: each "name = value" line
 * is matched to an annotated static field of the current section class and its text is converted
 * by the field's type. Values before any "[section]" header go to the top-level fields of
 * Settings, and a header redirects all following lines to that nested class. Any unknown section,
 * unknown name or bad value stops loading with an IOException naming the line.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;

/** settings, read from the settings file in TIMEMINE_DIRECTORY
 *
 *  File format: lines "name = value", "[section]" to start the values of a section,
 *  "#" starts a comment; sets are comma separated lists.
 */
public class Settings
{
  /** debug output types
   */
  enum DebugTypes
  {
    SQL,
    LOCAL
  }

  /** certificate types: DEFAULT accepts certificates the Java trust store accepts, SELF_SIGNED
   *  also accepts self-signed certificates (the host name is still checked)
   */
  enum CertificateTypes
  {
    DEFAULT,
    SELF_SIGNED
  }

  // directory of settings file and local database
  static String TIMEMINE_DIRECTORY = System.getProperty("user.home")+File.separator+".timemine";
  /**
   * Joined to TIMEMINE_DIRECTORY in load(); a changed directory takes effect on the next load()
   * call.
   */
  static final String TIMEMINE_SETTINGS_FILE_NAME = "timemine.cfg";

  /**
   * Set from a comma-separated list of enum names, case-insensitive because parseEnum upper-cases
   * them, e.g. "debugTypes = sql, local".
   */
  @SettingComment(text={"debug output: SQL (query plans), LOCAL (local database changes)"})
  @SettingValue(type=DebugTypes.class)
  static HashSet<DebugTypes> debugTypes = new HashSet<DebugTypes>();

  @SettingComment(text={"online at start"})
  @SettingValue
  static boolean online = true;

  @SettingComment(text={"synchronization interval [s]"})
  @SettingValue
  static int synchronizeInterval = 600;

  @SettingComment(text={"max. time since the last update of a local table before a warning [min], 0 for none"})
  @SettingValue
  static int maxUpdateTime = 0;

  @SettingComment(text={"pause between two status transition requests [ms]"})
  @SettingValue
  static long throttleTime = 0;

  @SettingComment(text={"idle time before the timeline shows idle [s]"})
  @SettingValue
  static int idleTime = 300;

  /**
   * A value in the file replaces this whole default set, because setValue clears the set before
   * adding; elements are trimmed strings compared case-sensitively.
   */
  @SettingComment(text={"names of active issue status"})
  @SettingValue(type=String.class)
  static HashSet<String> issueActiveStatusSet = new HashSet<String>(java.util.Arrays.asList("New","In Progress","Feedback","Open","To Do","Reopened"));

  /**
   * The section name matches case-insensitively, so "[Redmine]" selects this class; these fields
   * are found only while this section is current.
   */
  @SettingSection(name="redmine")
  static class Redmine
  {
    @SettingValue static String           serverURL           = "";
    @SettingValue static String           loginName           = "";
    @SettingValue static String           password            = "";
    @SettingValue static String           apiKey              = "";
    @SettingValue static int              timeout             = 30;
    @SettingValue static boolean          checkCertificate    = true;
    /**
     * Parsed upper-cased, so "self_signed" yields SELF_SIGNED.
     */
    @SettingValue static CertificateTypes certificateType     = CertificateTypes.DEFAULT;
    @SettingValue static String           proxyURL            = "";
    @SettingValue static String           proxyLoginName      = "";
    @SettingValue static String           proxyPassword       = "";
    @SettingValue static String           newIssueStatusName  = "";
  }

  @SettingSection(name="jira")
  static class JIRA
  {
    @SettingValue static String           serverURL           = "";
    @SettingValue static String           loginName           = "";
    @SettingValue static String           password            = "";
    @SettingValue static int              timeout             = 30;
    @SettingValue static boolean          checkCertificate    = true;
    @SettingValue static CertificateTypes certificateType     = CertificateTypes.DEFAULT;
    @SettingValue static String           proxyURL            = "";
    @SettingValue static String           proxyLoginName      = "";
    @SettingValue static String           proxyPassword       = "";
    @SettingValue static String           newIssueStatusName  = "";
  }

  /** load settings file from TIMEMINE_DIRECTORY; a missing file keeps the defaults
   */
  static void load() throws IOException
  {
    File file = new File(TIMEMINE_DIRECTORY,TIMEMINE_SETTINGS_FILE_NAME);
    if (!file.exists()) return;

    try (BufferedReader input = new BufferedReader(new FileReader(file)))
    {
      // Starts at Settings itself for top-level values; no header leads back to it, as getSection
      // returns only annotated nested classes.
      Class<?> section = Settings.class;
      String   line;
      int      lineNb = 0;
      while ((line = input.readLine()) != null)
      {
        lineNb++;
        // Trimming accepts indented lines; "#" starts a comment only at line start, so a "#" after
        // a value becomes part of the value.
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) continue;

        if (line.startsWith("[") && line.endsWith("]"))
        {
          // E.g. "[ jira ]" gives "jira", which selects JIRA.
          section = getSection(line.substring(1,line.length()-1).trim());
          if (section == null) throw new IOException(String.format("unknown section '%s' in line %d of %s",line,lineNb,file));
          continue;
        }

        // Splits at the first '=', so a value may contain '=' ("apiKey = a=b" gives "a=b"); a line
        // without '=' or with nothing before it is reported as an unknown setting.
        int i = line.indexOf('=');
        Field field = (i > 0) ? getField(section,line.substring(0,i).trim()) : null;
        if (field == null) throw new IOException(String.format("unknown setting '%s' in line %d of %s",line,lineNb,file));
        try
        {
          setValue(field,line.substring(i+1).trim());
        }
        catch (IllegalArgumentException exception)
        {
          // Catches number errors and unknown enum names, both IllegalArgumentExceptions; the
          // message gives the line instead of the cause.
          throw new IOException(String.format("invalid value in line %d of %s: %s",lineNb,file,line));
        }
      }
    }
  }

  /** get nested class of a section
   * @param name section name
   * @return class or null
   */
  private static Class<?> getSection(String name)
  {
    // Nested enums are declared classes too but lack the section annotation, so they never match.
    for (Class<?> section : Settings.class.getDeclaredClasses())
    {
      SettingSection settingSection = section.getAnnotation(SettingSection.class);
      if ((settingSection != null) && settingSection.name().equalsIgnoreCase(name)) return section;
    }
    return null;
  }

  /** get field of a setting value
   * @param section section class
   * @param name value name
   * @return field or null
   */
  private static Field getField(Class<?> section, String name)
  {
    for (Field field : section.getDeclaredFields())
    {
      SettingValue settingValue = field.getAnnotation(SettingValue.class);
      // The field must be static because values are set with a null target; the annotation's name
      // overrides the field name, and matching is case-sensitive.
      if (   (settingValue != null)
          && Modifier.isStatic(field.getModifiers())
          && (settingValue.name().isEmpty() ? field.getName() : settingValue.name()).equals(name)
         )
      {
        return field;
      }
    }
    return null;
  }

  /** set field value from text
   * @param field field
   * @param text value text
   */
  @SuppressWarnings("unchecked")
  private static void setValue(Field field, String text)
  {
    try
    {
      Class<?> type = field.getType();
      // Booleans are true only for "true" or "yes" in any case or for "1"; any other text gives
      // false without an error.
      if      (type == String.class)  field.set(null,text);
      else if (type == int.class)     field.setInt(null,Integer.parseInt(text));
      else if (type == long.class)    field.setLong(null,Long.parseLong(text));
      else if (type == boolean.class) field.setBoolean(null,text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes") || text.equals("1"));
      else if (type.isEnum())         field.set(null,parseEnum(type,text));
      else if (type == HashSet.class)
      {
        // The element type comes from the annotation: enum elements are parsed, others kept as
        // trimmed strings.
        Class<?>        elementType = field.getAnnotation(SettingValue.class).type();
        HashSet<Object> set         = (HashSet<Object>)field.get(null);
        set.clear();
        for (String element : text.split(","))
        {
          // Empty elements are skipped, so "SQL,,LOCAL" adds two values and an empty value leaves
          // the set empty.
          if (element.trim().isEmpty()) continue;
          set.add(elementType.isEnum() ? parseEnum(elementType,element.trim()) : element.trim());
        }
      }
    }
    catch (IllegalAccessException exception)
    {
      // Wrapped so load() reports it as an invalid value for the line.
      throw new IllegalArgumentException(exception);
    }
  }

  @SuppressWarnings({"unchecked","rawtypes"})
  private static Object parseEnum(Class<?> type, String text)
  {
    // Upper-casing lets any letter case match the upper-case constants, e.g. "self_signed".
    return Enum.valueOf((Class<Enum>)type,text.toUpperCase());
  }
}

/* end of file */
