package db.column;

import db.Request;
import db.View;

import java.io.IOException;

/**
 * Interface for classes that can render a column value.
 */
public interface ColumnValueRenderer {

    /**
     * Writes a value to the page.
     * 
     * @param view the containing view
     * @param column the column whose value is being rendered
     * @param request the HTTP request
     * @throws IOException
     */
    void writeValue(View view, ColumnBase<?> column, Request request) throws IOException;
}
