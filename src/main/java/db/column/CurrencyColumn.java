/*
 * Renders a currency column. Values are right-aligned. Edit forms show the stored number as a
 * two-decimal US-format string. Display output reads an int, float or double according to the
 * column's SQL type and writes it as currency.
 */
package db.column;

import db.Form;
import db.Request;
import db.Rows;
import db.View;

import java.io.IOException;
import java.sql.Types;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

import web.HTMLWriter;

/**
 * Column form for currency values.
 */
public class CurrencyColumn extends ColumnBase<CurrencyColumn> {

	/**
	 * Constructs a CurrencyColumn with the given name.
	 * 
	 * @param name
	 *            the name of the column
	 */
	public CurrencyColumn(String name) {
		super(name);
		// Every instance is right-aligned, which the constructor sets after the base class is
		// initialized.
		m_align = "right";
	}

	@Override
	protected void writeInput(View.Mode m, String default_value, View v, Form f,
			Request request) throws IOException {
		// Both the minimum and the maximum fraction digits are fixed at 2, so in the US locale
		// 1234.5 appears as "1,234.50". ADD_FORM shows default_value unchanged, and any other mode
		// writes no input.
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		HTMLWriter writer = request.writer;
		if (m == View.Mode.ADD_FORM)
			writer.textInput(m_name, "10", default_value);
		else if (m == View.Mode.EDIT_FORM)
			writer.textInput(m_name, "10", nf.format(v.data()
					.getDouble(m_name)));
	}

	@Override
	public boolean writeValue(View v, Map<String, Object> data,
			Request request) throws IOException {
		Rows d = v.data();
		if (d == null)
			return false;

		// The JDBC type of the column picks the getter. A SQL NULL is caught by wasNull after the
		// read; it writes nothing but the method still returns true.
		int column_index = d.getColumnIndex(m_name);
		int type = d.getColumnType(column_index);
		switch (type) {
		case Types.INTEGER:
			int i = d.getInt(column_index);
			if (!d.wasNull())
				request.writer.writeCurrency(i);
			break;
		case Types.REAL:
			float f = d.getFloat(column_index);
			if (!d.wasNull())
				request.writer.writeCurrency(f);
			break;
		case Types.DOUBLE:
			double dbl = getDouble(v, request);
			if (!d.wasNull())
				request.writer.writeCurrency(dbl);
			break;
		// Any other column type falls through to the base writeValue, and that call's result is
		// returned.
		default:
			return writeValue(m_name, 0, v, request.writer);
		}
		return true;
	}
}
