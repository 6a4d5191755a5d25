/*
 * Writes a percentage cell. It reads the column as an int, float or double according to its SQL
 * type and passes that value to the writer's percent formatting.
 */
package db.column;

import db.Request;
import db.Rows;
import db.View;

import java.io.IOException;
import java.sql.Types;
import java.util.Map;

/**
 * A percentage cell.
 */
public class PercentColumn extends ColumnBase<PercentColumn> {

    /**
     * Constructs a PercentColumn with the given name.
     * 
     * @param name the name of the column
     */
    public PercentColumn(String name) {
        super(name);
    }

    @Override
    public boolean writeValue(View v, Map<String, Object> data, Request request) throws IOException {
        Rows d = v.data();
        if (d == null)
            return false;
        // wasNull is checked after each read, so a NULL value writes nothing but still returns
        // true.
        int column_index = d.getColumnIndex(m_name);
        int type = d.getColumnType(column_index);
        switch (type) {
        case Types.INTEGER:
            int i = d.getInt(column_index);
            if (!d.wasNull())
                request.writer.writePercent(i);
            break;
        case Types.REAL:
            float f = d.getFloat(column_index);
            if (!d.wasNull())
                request.writer.writePercent(f);
            break;
        case Types.DOUBLE:
            double dbl = d.getDouble(column_index);
            if (!d.wasNull())
                request.writer.writePercent(dbl);
            break;
        // Any other SQL type returns false with nothing written, the same as when the view has no
        // data.
        default:
            return false;
        }
        return true;
    }
}
