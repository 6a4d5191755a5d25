package db.column;

import java.io.IOException;

import web.HTMLWriter;

/**
 * Interface for classes that can render an input label.
 */
public interface ColumnLabelRenderer {

    /**
     * Writes an input label to the page.
     * 
     * @param column the column being rendered
     * @throws IOException
     */
    void writeLabel(ColumnBase<?> column, HTMLWriter writer) throws IOException;
}
