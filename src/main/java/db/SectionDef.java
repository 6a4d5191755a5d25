package db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import web.Util;

/** Defines which column we should use to split a @table View
 *  according to a distinct set of values.
 */
public class SectionDef {
  /**
   * ACCORDION, TABS or SEPARATOR_ROWS choose how the sections of a view are shown.
   */
  public enum Type { ACCORDION, TABS, SEPARATOR_ROWS };

  protected String    m_column_name;
  private boolean     m_first_char_only;
  private boolean     m_only_months_for_dates;  // return a section for each month
  private boolean     m_only_years_for_dates;   // return a section for each year
  private OrderBy     m_order_by;
  private boolean     m_start_with_last;
  private Type        m_type;

  /** Creates a table-view section definition for the given column that creates
   *  values dynamically from the distinct column values.
   * @param type One of (ACCORDION, TABS, SEPARATOR_ROWS)
   */
  public SectionDef(String column_name, Type type, OrderBy order_by) {
    m_column_name = column_name;
    m_type = type;
    m_order_by = order_by;
  }

  public String columnName() {
    return m_column_name;
  }

  public boolean firstCharOnly() {
    return m_first_char_only;
  }

  public String getValue(View view, Request request) {
    // The flags are checked in order first-char, months, years; the first one set wins.
    String value = view.getColumnHTML(m_column_name);
    if ((value != null) && (value.length() != 0)) {
      if (m_first_char_only) {
        // Only the first character is kept, upper-cased, e.g. "apple" gives "A".
        return value.substring(0, 1).toUpperCase();
      }
      else if (m_only_months_for_dates) {
        // Calendar.getInstance uses the default time zone, which decides the month or year near
        // boundaries.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(view.data().getDate(m_column_name).getTime());
        // This variant returns a short month name, while the ResultSet variant returns a 1-based
        // month number.
        return Util.getMonthNameShort(c.get(Calendar.MONTH));
      }
      else if (m_only_years_for_dates) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(view.data().getDate(m_column_name).getTime());
        return Integer.toString(c.get(Calendar.YEAR));
      }
      return value;
    } else {
      // A null or empty value falls into the view definition's null tab label; the ResultSet
      // variant returns null instead.
      return view.getViewDef().getNullTabLabel();
    }
  }

  public String getValue(ResultSet rs, Request request) {
    try {
      String value = rs.getString(m_column_name);
      if (value == null) {
        return null;
      }
      if (m_first_char_only) {
        // An empty string is returned unchanged rather than failing on substring.
        return value.length() == 0 ? value : value.substring(0, 1).toUpperCase();
      }
      else if (m_only_months_for_dates) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(rs.getDate(m_column_name).getTime());
        // Calendar.MONTH is 0-based, so March gives 2 and this returns "3".
        return Integer.toString(c.get(Calendar.MONTH) + 1);
      }
      else if (m_only_years_for_dates) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(rs.getDate(m_column_name).getTime());
        return Integer.toString(c.get(Calendar.YEAR));
      }
      return value;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  public OrderBy orderBy() {
    return m_order_by;
  }

  /** If true, selects the last section by default, otherwise it will show the first.
   */
  public boolean startWithLast() {
    return m_start_with_last;
  }

  public Type type() {
    return m_type;
  }

  /** Indicates if we should split by the first char of the split column's value, and not the full value.
   */
  public SectionDef setFirstCharOnly(boolean first_char_only) {
    m_first_char_only = first_char_only;
    return this;
  }

  /** Indicates if we should split by the month of the split column's date value, and not the full date value.
   */
  public SectionDef setOnlyMonthsForDates(boolean only_months_for_dates) {
    m_only_months_for_dates = only_months_for_dates;
    return this;
  }

  /** Indicates if we should split by the year of the split column's date value, and not the full date value.
   */
  public SectionDef setOnlyYearsForDates(boolean only_years_for_dates) {
    m_only_years_for_dates = only_years_for_dates;
    return this;
  }

  /** If true, selects the last section by default, otherwise it will show the first. */
  public SectionDef setStartWithLast(boolean start_with_last) {
    m_start_with_last = start_with_last;
    return this;
  }

}
