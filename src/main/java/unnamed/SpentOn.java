package unnamed;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** spent-on date class
 */
class SpentOn implements Cloneable
{
  // date format
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

  // calendar
  private Calendar calendar;
  
  /** create date
   * @param year,month,dayOfMonth
   */
  SpentOn(int year, int month, int dayOfMonth)
  {
    // Starts from the current moment and replaces only year, month and day, so the time of day
    // stays the creation time. Month is 0-based, as in Calendar.
    this();

    calendar.set(Calendar.YEAR,year);
    calendar.set(Calendar.MONTH,month);
    calendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);
  }
  
  /** create date
   * @param date date
   */
  SpentOn(Date date)
  {
    this();

    // Temporary calendar, used only to split the Date into its fields.
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);

    // Copies only the date fields. The time of day stays that of construction.
    this.calendar.set(Calendar.YEAR,calendar.get(Calendar.YEAR));
    this.calendar.set(Calendar.MONTH,calendar.get(Calendar.MONTH));
    this.calendar.set(Calendar.DAY_OF_MONTH,calendar.get(Calendar.DAY_OF_MONTH));
  }
  
  /** create date moved a number of days from today
   * @param days number of days to move
   */
  SpentOn(int days)
  {
    this();

    // Moves relative to now and rolls over months and years. For example, the 31st of a 31-day
    // month plus 1 gives the 1st of the next month. Negative values move back.
    this.calendar.add(Calendar.DAY_OF_MONTH,days);
  }
  
  /** create new date object for today
   */
  SpentOn()
  {
    calendar = Calendar.getInstance();
  }
  
  /** clone date
   * @return clone
   */
  public SpentOn clone()
  {
    // The clone gets the same day, but its time of day is the moment of cloning.
    return new SpentOn(calendar.getTime());
  }
  
  /** get today
   * @return initialized data
   */
  static public SpentOn today()
  {
    return new SpentOn();
  }

  /** add days
   * @param days
   */
  public void addDays(int days)
  {
    calendar.add(Calendar.DAY_OF_MONTH,days);
  }
  
  /** get date year
   * @return year
   */
  int getYear()
  {
    return calendar.get(Calendar.YEAR);
  }
  
  /** get date month
   * @return month
   */
  int getMonth()
  {
    // 0-based, as Calendar.MONTH: January is 0.
    return calendar.get(Calendar.MONTH);
  }
  
  /** get date day of month
   * @return day of month
   */
  int getDay()
  {
    return calendar.get(Calendar.DAY_OF_MONTH);
  }
  
  /** get date weekday [1..7]
   * @return day
   */
  int getWeekday()
  {
// Calendar.DAY_OF_WEEK, where Sunday is 1 and Saturday is 7.
return calendar.get(Calendar.DAY_OF_WEEK);
  }
  
  /** get date moved a number of days
   * @param days number of days to move
   * @return moved date
   */
  Date getDate(int days)
  {
    // Works on a copy so this date is not moved. The result keeps this object's time of day.
    Calendar calendar = (Calendar)this.calendar.clone();
    calendar.add(Calendar.DAY_OF_MONTH,days);

    return calendar.getTime();
  }

  /** get date
   * @return date
   */
  Date getDate()
  {
    Calendar calendar = Calendar.getInstance();
    // Unlike getDate(int), this truncates to local midnight.
    calendar.set(this.calendar.get(Calendar.YEAR),
                 this.calendar.get(Calendar.MONTH),
                 this.calendar.get(Calendar.DAY_OF_MONTH),
                 0,
                 0,
                 0
                );
    calendar.set(Calendar.MILLISECOND,0);

    return calendar.getTime();
  }

  /** get date as timestamp
   * @return timestamp [ms]
   */
  long getTime()
  {
    // Includes the time of day, unlike getDate().
    return calendar.getTimeInMillis();
  }

  /** check is date is today
   * @return true iff date is today
   */
  public boolean isToday()
  {
    Calendar today = Calendar.getInstance();
    // Compares day fields only. The time of day is ignored.
    return    calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
           && calendar.get(Calendar.MONTH) == today.get(Calendar.MONTH)
           && calendar.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)
           ;
  }

  /** check if date is equal to another date
   * @param spentOn spent-on date to compare to
   * @return true iff date is equal data
   */
  public boolean equals(SpentOn spentOn)
  {
    return    calendar.get(Calendar.YEAR) == spentOn.calendar.get(Calendar.YEAR)
           && calendar.get(Calendar.MONTH) == spentOn.calendar.get(Calendar.MONTH)
           && calendar.get(Calendar.DAY_OF_MONTH) == spentOn.calendar.get(Calendar.DAY_OF_MONTH)
           ;
  }

  /** check if object is a spent-on date equal to this date
   * @param object object to compare to
   * @return true iff object is a spent-on date equal to this date
   */
  @Override
  public boolean equals(Object object)
  {
    return (object instanceof SpentOn) && equals((SpentOn)object);
  }

  /** check if date is before another date
   * @param spentOn spent-on date to compare with
   * @return true iff date is before data
   */
  public boolean isBefore(SpentOn spentOn)
  {
    // Compares year, then month, then day. The time of day is ignored.
    return    (calendar.get(Calendar.YEAR) < spentOn.calendar.get(Calendar.YEAR))
           || ((calendar.get(Calendar.YEAR) == spentOn.calendar.get(Calendar.YEAR)) && (calendar.get(Calendar.MONTH) < spentOn.calendar.get(Calendar.MONTH)))
           || ((calendar.get(Calendar.YEAR) == spentOn.calendar.get(Calendar.YEAR)) && (calendar.get(Calendar.MONTH) == spentOn.calendar.get(Calendar.MONTH)) && (calendar.get(Calendar.DAY_OF_MONTH) < spentOn.calendar.get(Calendar.DAY_OF_MONTH)))
           ;
  }

  /** check if date is before another date
   * @param date date to compare with
   * @return true iff date is before data
   */
  public boolean isBefore(Date date)
  {
    // The Date is reduced to its day before comparing.
    return isBefore(new SpentOn(date));
  }

  /** check if date is after another date
   * @param spentOn spent-on date to compare with
   * @return true iff date is after data
   */
  public boolean isAfter(SpentOn spentOn)
  {
    return    (calendar.get(Calendar.YEAR) > spentOn.calendar.get(Calendar.YEAR))
           || ((calendar.get(Calendar.YEAR) == spentOn.calendar.get(Calendar.YEAR)) && (calendar.get(Calendar.MONTH) > spentOn.calendar.get(Calendar.MONTH)))
           || ((calendar.get(Calendar.YEAR) == spentOn.calendar.get(Calendar.YEAR)) && (calendar.get(Calendar.MONTH) == spentOn.calendar.get(Calendar.MONTH)) && (calendar.get(Calendar.DAY_OF_MONTH) > spentOn.calendar.get(Calendar.DAY_OF_MONTH)))
           ;
  }

  /** check if date is after another date
   * @param date date to compare with
   * @return true iff date is after data
   */
  public boolean isAfter(Date date)
  {
    return isAfter(new SpentOn(date));
  }
  
  /** compare two dates
   * @param spentOn data to compare to
   * @return -1 iff date1<date2, 0 iff date1==date2, 1 iff date1>date2
   */
  public int compareTo(SpentOn spentOn)
  {
    // Compares the full instant, time of day included. Two objects for the same day made at
    // different times therefore give a non-zero result here, while equals(SpentOn) is true.
    return calendar.compareTo(spentOn.calendar);
  }

  /** get hash-code
   * @return hash-code
   */
  public int hashCode()
  {
    // Packs the day into bits 0-4, the month into bits 5-8 and the low 23 bits of the year from
    // bit 9 up. For example, day 15 and month 2 give low bits 15 | 2<<5 = 79.
    return (calendar.get(Calendar.DAY_OF_MONTH) &31) <<  0|
           (calendar.get(Calendar.MONTH)        &15) <<  5|
           (calendar.get(Calendar.YEAR)         &8388607) <<  9
           ;
  }

  /** get date as string in a specific date format
   * @param dateFormat date format
   * @return string
   */
  public String toString(SimpleDateFormat dateFormat)
  {
    return dateFormat.format(calendar.getTime());
  }

  /** get date as string
   * @return string [YYYY-MM-DD]
   */
  public String toString()
  {
    return toString(DATE_FORMAT);
  }
}
