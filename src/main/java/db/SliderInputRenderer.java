/*
 * Renders a column as a slider with optional text on each side and displays the stored value
 * divided by 100.
 */
package db;

import db.column.ColumnBase;
import db.column.ColumnInputRenderer;
import db.column.ColumnValueRenderer;

import java.io.IOException;

public class SliderInputRenderer implements ColumnInputRenderer, ColumnValueRenderer
{
  private String m_after;
  private String m_before;

  public SliderInputRenderer setBoundaryText(String before, String after)
  {
    m_before = before;
    m_after = after;
    return this;
  }

  @Override
  public boolean writeInput(View view, Form form, ColumnBase<?> column, View.Mode mode, String default_value, Request request) throws IOException
  {
    // Edit forms start the slider at the row's current value; other modes pass null.
    request.writer.slider(column.getName(), m_before, m_after, mode == View.Mode.EDIT_FORM ? view.data().getString(column.getName()) : null);
    return true;
  }

  @Override
  public void writeValue(View view, ColumnBase<?> column, Request request) throws IOException
  {
    // Example: a stored 75 is written as 0.75.
    double d = view.data().getDouble(column.getName());
    request.writer.write(d / 100);
  }
}
