/*
 * Lets callers write custom option text for the current result row.
 */
package db;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface RowsSelectOptionRenderer {
  public void appendOption(StringBuilder option, ResultSet rs) throws SQLException;
}
