package db.column;

/**
 * A generic database column display.
 */
public class Column extends ColumnBase<Column> {

    /**
     * Constructs a Column with the given name.
     * 
     * @param name the name of column in the database
     */
    public Column(String name) {
        // Adds nothing to ColumnBase and fixes the self type to Column.
        super(name);
    }
}
