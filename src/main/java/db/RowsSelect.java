/*
 * Builds the options of an HTML select from the rows of a SQL query, which runs only when write is
 * first called. readOptions runs m_query on m_request.db_2 and turns each row that passes the
 * optional Filter into option text, taken from the listed columns, from all columns, or from a
 * RowsSelectOptionRenderer. It drops entries that are empty or excluded and stores the rest as
 * Option objects in m_options before the superclass renders them. m_num_options also serves as the
 * loaded flag, where -1 means the options have not been read.
 */
package db;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import web.Select;
import web.SelectOption;
import web.URLStringBuilder;

/** Renders a <select> that queries its options from a database table.
 */
public class RowsSelect extends Select {
  private String              m_exclude_option;
  private String              m_exclude_option_value;
  private Filter              m_filter;
  private int                 m_num_options = -1;
  private String              m_option_column;
  private Request             m_request;
  private String              m_query;
  private RowsSelectOptionRenderer m_option_renderer;
  private String              m_value_column;

  /** If the @m_option_column is not set, all columns in the query
   *  are concatenated for the option text.
   */
  public RowsSelect(String name, String query, String option_column, String value_column, Request request) {
    super(name);
    m_query = query;
    m_option_column = option_column;
    m_value_column = value_column;
    m_request = request;
    m_num_options = -1;
  }

  private void readOptions() {
    List<String> options = new ArrayList<String>();
    List<String> option_values = new ArrayList<String>();
    m_num_options = 0;
    try {
      ResultSet rs = m_request.db_2.select(m_query);
      int num_columns = rs.getMetaData().getColumnCount();
      StringBuilder option = new StringBuilder();
      int[] option_column_indexes = null;
      String[] option_columns = null;
      int value_column_num = -1;
      boolean view_value_column = false;
      if (m_option_column != null) {
        // Option column names are split on commas without trimming. findColumn throws SQLException
        // for any name not in the result, which ends in m_request.abort.
        option_columns = m_option_column.split(",");
        option_column_indexes = new int[option_columns.length];
        for (int i = 0; i < option_column_indexes.length; i++) {
          option_column_indexes[i] = rs.findColumn(option_columns[i]);
          if (option_columns[i].equals(m_value_column)) {
            view_value_column = true;  // if it's included as an option, user needs to see it
          }
        }
      }
      if (m_value_column != null) {
        value_column_num = rs.findColumn(m_value_column);
      }
      // For example, with option columns "first,last", value column "id" and a row ('Ann ', '
      // Lee', '7'), the option text is "Ann Lee" and its value is the encoded "7".
      while (rs.next()) {
        if ((m_filter == null) || m_filter.accept(rs, m_request)) {
          option.setLength(0);
          if (m_option_renderer == null) {
            if (option_column_indexes != null) {
              for (int option_column_index : option_column_indexes) {
                String col = rs.getString(option_column_index);
                if (col != null) {
                  if (option.length() > 0) {
                    option.append(' ');
                  }
                  option.append(col.trim());
                }
              }
            } else {
              for (int i = 1; i <= num_columns; i++) {
                // Without listed option columns, every column except the value column is joined;
                // each value is trimmed, values are separated by one space, and null columns are
                // skipped.
                if ((i != value_column_num) || view_value_column) {
                  String col = rs.getString(i);
                  if (col != null) {
                    if (option.length() > 0) {
                      option.append(' ');
                    }
                    option.append(col.trim());
                  }
                }
              }
            }
          } else {
            m_option_renderer.appendOption(option, rs);
          }
          // Rows whose text is empty or exactly equals m_exclude_option are dropped, as are rows
          // whose trimmed value equals m_exclude_option_value.
          if ((option.length() > 0) && (m_exclude_option == null || !m_exclude_option.equals(option.toString()))) {
            String option_value = null;
            if (m_value_column != null) {
              option_value = rs.getString(value_column_num);
              if (option_value != null && (option_value = option_value.trim()).equals(m_exclude_option_value)) {  // trim in order to correctly compare @exclude_option_value
                continue;
              }
            }
            m_num_options++;
            options.add(option.toString());
            // The value falls back to the option text when there is no value column or its cell is
            // null; either way it is URL-encoded.
            if ((m_value_column != null) && (option_value != null)) {
              option_values.add(URLStringBuilder.encode(option_value));
            } else {
              option_values.add(URLStringBuilder.encode(option.toString()));
            }
          }
        }
      }
      rs.getStatement().close();
    } catch (SQLException e) {
      m_request.abort(e);
    }
    // If no row produced an option, m_options is not replaced.
    if (m_num_options > 0) {
      ArrayList<SelectOption> list = new ArrayList<SelectOption>(options.size());
      for (int i = 0; i < options.size(); i++) {
        list.add(new Option(options.get(i), option_values.get(i)));
      }
      m_options = list;
    }
  }

  public void setExcludeOption(String exclude_option, String exclude_option_value) {
    m_exclude_option = exclude_option;
    m_exclude_option_value = exclude_option_value;
  }

  public void setFilter(Filter filter) {
    m_filter = filter;
  }

  public void setOptionRenderer(RowsSelectOptionRenderer option_renderer) {
    m_option_renderer = option_renderer;
  }

  @Override
  public void write(web.Request request) throws IOException {
    // Options are read at most once per instance, because readOptions sets the count to 0 before
    // querying, even if the query then fails.
    if (m_num_options == -1) {
      readOptions();
    }
    super.write(request);
  }
}
