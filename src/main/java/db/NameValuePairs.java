/*
 * Holds column names and their text values, for example from form parameters, and turns them into
 * SQL fragments for the column list, value list, SET list and WHERE clause. Each fragment walks
 * the same HashMap key set, so the names and values strings line up as long as nothing changes in
 * between. appendValue formats each value by looking up the column's type in the table.
 */
package db;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import web.Util;

/**
 * NameValuePairs hold column names and values, for example from an HTML form, and
 * generate SQL strings from them.  Names are stored in lower case.
 */
public class NameValuePairs
{
	/**
	 * Keys are lower case when stored through set or append. Lookups such as getString and
	 * containsName use the name exactly as given.
	 */
	private Map<String, String> m_values = new HashMap<String, String>();
	
	/**
	 * Adds boolean values of false for checkboxes that were left unchecked, so that HTML
	 * checkbox input works as expected.
	 * @param request Parameters starting with "db_boolean" are expected, with the column name as value.
	 */
	public void addUnspecifiedBools(Request request)
	{
		String name;
		for (Enumeration<String> e = request.getParameterNames(); e.hasMoreElements();)
		{
			name= e.nextElement();
			// Each "db_boolean..." parameter holds a column name. That column is set to false only
			// if no value arrived, so a checked box keeps its value.
			if (name.startsWith("db_boolean") && !m_values.containsKey(request.getParameter(name).toLowerCase()))
				set(request.getParameter(name), false);
		}
	}
	
	/**
	 * Concatenates onto any existing value. Example: "a" then "b" gives "ab".
	 */
	public void append(String name, String value)
	{
		name=name.toLowerCase();
		String v=m_values.get(name);
		if (v==null)
			m_values.put(name, value);
		else
			m_values.put(name, v+value);
	}
	
	private void appendValue(StringBuilder sb, String name, DBConnection db, String from)
	{                                                                                    
		// Throws when the column is not in the table, so every stored name must be a real column
		// of from.
		JDBCColumn jdbc_column = db.getTable(from).getColumn(name);
		if (jdbc_column==null)
		{
			System.out.println("column "+name+" not found in table "+from);
			throw new RuntimeException("column "+name+" not found in table "+from);
		}
		String value = m_values.get(name);
		
		// A boolean column accepts on, t, true or yes. Anything else, including a missing value,
		// becomes FALSE, never NULL.
		if (jdbc_column.isBoolean())
		{
			if (value!=null && (value.equals("on") || value.equals("t") || value.equals("true") || value.equals("yes")))
				sb.append("TRUE");
			else
				sb.append("FALSE");
		}
		else if (value == null || value.length() == 0)
			sb.append("NULL");
		else if (jdbc_column.isDate() || jdbc_column.isTimestamp())
		{
			sb.append('\'');
			sb.append(DBConnection.escape(value));
			sb.append('\'');
		}
		else if (jdbc_column.isTime())
		{
			sb.append('\'');
			sb.append(fixTime(value));
			sb.append('\'');
		}
		else if (jdbc_column.isString())
		{
			if (value.startsWith("md5('") && value.matches("md5\\('[^']*+(''[^']*+)*+'\\)")) // a value that PostgreSQL hashes: md5 of one quoted literal
				sb.append(value);
			else
			{
				sb.append('\'');
				sb.append(DBConnection.escape(value));
				sb.append('\'');
			}
		}
		else if (jdbc_column.isBinary())
		{
			// Binary values are written as a PostgreSQL escape string, E'...'.
			sb.append("E'");
			sb.append(DBConnection.encodeBinary(value));
			sb.append('\'');
		}
		else
		{
			if (jdbc_column.isNumber())
			{
				if (value.matches("NEXT(:\\w+='[^']*+(''[^']*+)*+')?")) // the next number, in the rows of a section as ViewDef.insert asks for it
				{
					db.lock(from);
					// A bare "NEXT" is 4 characters and uses no condition. Otherwise substring(5)
					// drops "NEXT:", so "NEXT:section='a'" looks up MAX within section='a'. The
					// table is locked first, and the result is one more than the value looked up.
					sb.append(db.lookupInt(from, "MAX(" + name + ")", value.length() == 4 ? null : value.substring(5), 0) + 1);
				}
				else
				{
					// Thousands separators are removed first, so "1,234" is written as 1234.
					String number = Util.deleteAll(value, ',');
					Double.parseDouble(number); // a number, else NumberFormatException
					sb.append(number);
				}
			}
			else
			{
				sb.append('\'');
				sb.append(DBConnection.escape(value));
				sb.append('\'');
			}
		}
	}

	public void clear()
	{
		m_values.clear();
	}
	
	public boolean containsName(String name)
	{
		return m_values.containsKey(name);
	}
	
	/**
	 * Removes characters that can't be part of a time and inserts ":00" after the leading
	 * digits when no ':' is present, e.g. "1pm" becomes "1:00pm".
	 * @param time User time representation
	 * @return Syntactically complete time representation
	 */
	public static String fixTime(String time)
	{                         
		StringBuilder s = new StringBuilder(time);
		
		{
			String valid_chars = "0123456789:pPaAmM";
			int i = 0;
			// Deletes any character not in the allowed set. Example: "1 pm" becomes "1pm".
			while (i < s.length())
				if (valid_chars.indexOf(s.charAt(i)) == -1)
					s.deleteCharAt(i);
				else
					i++;
		}

		// With no ':', inserts ":00" after the leading digits: "1pm" becomes "1:00pm", and "pm"
		// becomes ":00pm". An empty result stays empty.
		if (s.length() != 0 && -1 == s.indexOf(":"))
		{
			int i = 0;
			while (i < s.length() && (s.charAt(i) >= '0' && s.charAt(i) <= '9'))
				i++;
	
			s.insert(i, ":00");
			return s.toString();
		}

		return s.toString();
	}

	public boolean getBoolean(String name)
	{
		String value = m_values.get(name);
		if (value != null && (value.equals("on") || value.equals("t") || value.equals("true") || value.equals("yes")))
			return true;
		return false;
	}
	
	/**
	 * The int default is widened to double. A non-numeric value throws NumberFormatException.
	 */
	public double getDouble(String name, int default_value)
	{
		String value = m_values.get(name);
		if (value != null && value.length() != 0)
			return Double.parseDouble(value);
		return default_value;
	}
	
	public int getInt(String name, int default_value)
	{
		String value = m_values.get(name);
		// Throws NumberFormatException for a non-integer value such as "1.5".
		if (value != null && value.length() != 0)
			return Integer.parseInt(value);
		return default_value;
	}
	
	public Set<String>getNames()
	{
		return m_values.keySet();
	}
	
	protected String getNamesString()
	{
		StringBuilder names = new StringBuilder();
	
		for (String name : m_values.keySet())
		{
			if (names.length() > 0)
				names.append(',');
			
			// Names are double-quoted, so the lower-case keys are used exactly as written.
			names.append('"');
			names.append(name);
			names.append('"');
		}
		return names.toString();
	}
	
	public String getString(String name)
	{
		return m_values.get(name);
	}
	
	public String getUpdateString(DBConnection db, String from)
	{
		Iterator<String> i = m_values.keySet().iterator();
		String name;
		int num_names=0;
		StringBuilder sb = new StringBuilder();
	
		while (i.hasNext())
		{
			name = i.next();
	
			if (num_names>0)
				sb.append(',');
			
			sb.append('"');
			sb.append(name);
			sb.append("\"=");
			appendValue(sb, name, db, from);
	
			num_names++;
		}
	
		return sb.toString();
	}

	protected String getValuesString(DBConnection db, String from)
	{
		Iterator<String> i = m_values.keySet().iterator();
		int num_values = 0;
		StringBuilder values = new StringBuilder();
	
		while (i.hasNext())
		{
			if (num_values > 0)
				values.append(',');
			appendValue(values, i.next(), db, from);
			num_values++;
		}
		return values.toString();
	}
	
	public String getWhereString(DBConnection db, String from)
	{
		Iterator<String> i = m_values.keySet().iterator();
		String name;
		boolean first = true;

		StringBuilder s = new StringBuilder();
	
		while (i.hasNext())
		{
			name = i.next();
	
			if (first)
				first = false;
			else
				s.append(" AND ");
			
			s.append('"');
			s.append(name);
			s.append("\"=");
			appendValue(s, name, db, from);
		}
	
		return s.toString();
	}
	
	public void remove(String name)
	{
		m_values.remove(name);
	}
	
	public void set(String name, String value)
	{
		m_values.put(name.toLowerCase(), value);
	}

	public void set(String name, boolean value)
	{
		m_values.put(name.toLowerCase(), value ? "true" : "false");
	}

	public void set(String name, int value)
	{
		m_values.put(name.toLowerCase(), Integer.toString(value));
	}

	public void set(String name, float value)
	{
		m_values.put(name.toLowerCase(), Float.toString(value));
	}
	
	public void set(String name, double value)
	{
		m_values.put(name.toLowerCase(), Double.toString(value));
	}
	
	public void set(String name, Request request)
	{
		String value = request.getParameter(name);
		// Missing or empty parameters are skipped, leaving any earlier value in place.
		if (value != null && value.length() > 0)
			m_values.put(name.toLowerCase(), value);
	}
	
	public void set(String[] names, Request request)
	{
		for (String name : names)
			set(name, request);
	}
	
	public void setDate(String name, Calendar value)
	{
		set(name, DBConnection.formatDate(value));
	}
	
	public void setDateTime(String name, Calendar value)
	{
		// Uses the default locale's SHORT date and time format.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		Date date = new Date();
		date.setTime(value.getTimeInMillis());
		set(name, df.format(date));
	}
	
	/* Sets _timestamp_ to the current local time. */
	public void set_timestamp_()
	{
		set("_timestamp_", new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a").format(new Date())); 
	}

	public int size()
	{
		return m_values.size();
	}
	
	@Override
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		Iterator<String> i = m_values.keySet().iterator();
		int num_values = 0;
		while (i.hasNext())
		{
			String name = i.next();
			if (num_values > 0)
				s.append(',');
			s.append(name);
			s.append('=');
			s.append(m_values.get(name));
			num_values++;
		}
		return s.toString();
	}
}
