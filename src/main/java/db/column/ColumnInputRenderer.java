package db.column;

import db.Form;
import db.Request;
import db.View;

import java.io.IOException;

/**
 * Interface for classes that can render a column input.
 */
public interface ColumnInputRenderer {

    /**
     * Writes an input element to the page.
     * 
     * @param view the containing view
     * @param form the containing form
     * @param column the column being rendered
     * @param mode ADD_FORM, EDIT_FORM etc.
     * @param default_value the default input value
     * @throws IOException
     */
    boolean writeInput(View view, Form form, ColumnBase<?> column, View.Mode mode, String default_value, Request request) throws IOException;
}
