/*
 * Splits comma-separated lines into string arrays and can load them as rows of a database table.
 * The file constructor fixes the column count; the Reader constructor takes column names and count
 * from the table if it exists. setColumns names the columns and creates a missing table with
 * all-VARCHAR columns. readRows then inserts each non-blank line until end of input and closes the
 * reader.
 */
package db;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import web.Util;

public class CSVReader
{
	private String m_table;
	private BufferedReader m_br;
	private String[] m_columns;
	private int[] m_ignore_columns;
	private DBConnection m_db;
	private int m_num_columns;
	
	public CSVReader(String file, int num_columns)
		{
			try
				{
					m_br = new BufferedReader(new FileReader(file));
					m_num_columns = num_columns;
				}
			catch (FileNotFoundException e)
				{
					throw new RuntimeException(e);
				}
		}
	
	public CSVReader(String table, Reader reader, DBConnection db)
		{
			m_table = table;
			m_br = new BufferedReader(reader);
			if (db.tableExists(table))
				{
					m_columns =db.getTable(table).getColumnNames();
					m_num_columns = m_columns.length;
				}
			m_db = db;
		}
	
	public void close()
		{
			try
				{
					m_br.close();
				}
			catch (IOException e)
				{
					throw new RuntimeException(e);
				}
		}
	
	public String[] readLine()
		{
			String l;
			try
				{
					l = m_br.readLine();
					if (l == null)
						return null;
				}
			catch (IOException e)
				{
					throw new RuntimeException(e);
				}

			int num_commas = 0;
			int num_tokens = 0;
			boolean quote = false;
			
			// The size is the fixed column count when known, else the number of comma-split
			// fields. For example, "a,b," gives three slots. Fields beyond the size are dropped,
			// and unfilled slots stay null.
			String values[] = new String[m_num_columns > 0 ? m_num_columns : l.split(",", -1).length];
			StringBuilder value = new StringBuilder();
			
			for (int i = 0; i < l.length(); ++i)
				{
					 char c = l.charAt(i);
					
					 // A backslash copies the next character literally, so an escaped comma or
					 // quote acts as neither a separator nor a quote.
					 if (c == '\\')
						 value.append(l.charAt(++i));
						 
					 else if (c == '"')
						 quote = !quote;
					 
					 else if (c == ',' && !quote)
						{
							// If we're ignoring this column ...
							// Else ...
							//   Trim the value and add it
							//   If we have all the values, break out of the loop
							if (m_ignore_columns != null && Util.indexOf(m_ignore_columns, num_commas) != -1)
								;
							else
								{
									values[num_tokens++] = value.toString().trim();
									if (num_tokens == values.length)
										break;
								}
							
							// num_commas counts every separator, ignored or not, so ignore indices
							// refer to raw field positions. num_tokens counts only kept values.
							++num_commas;
							value.setLength(0);
						}
					 
					 else
						 value.append(c);
				}
			
			// If there's anything left, add it to the value list
			if (num_tokens < values.length)
				values[num_tokens] = value.toString().trim();
			
			return values;
		}
	
	public void readRows() throws IOException
		{
			NameValuePairs name_value_pairs = new NameValuePairs();
			boolean not_empty;
			
			String[] values = readLine();
			while (values != null)
				{
					name_value_pairs.clear();
					not_empty = false;
					// A null column name ends the list, so trailing null entries leave later
					// fields unused.
					for (int i = 0; i < m_columns.length && m_columns[i] != null; ++i)
						{
							if (values[i] != null && values[i].length() > 0)
								not_empty = true;
							name_value_pairs.set(m_columns[i], values[i]);
						}
					// Lines whose mapped values are all null or empty are skipped rather than
					// inserted.
					if (not_empty)
						m_db.insert(m_table, name_value_pairs);
					
					values = readLine();
				}
			
			m_br.close();
		}
	
	public CSVReader setColumns(String[] columns)
		{
			m_columns = columns;
			// Overrides any count taken from the table, so readLine returns one slot per named
			// column.
			m_num_columns = columns.length;
			
			// Needs the constructor that supplied a DBConnection and table name.
			if (!m_db.tableExists(m_table))
				{
					StringBuilder c = new StringBuilder();
					for (int i = 0; i < columns.length; ++i)
						{
							if (i > 0) 
								c.append(',');
							c.append(columns[i]);
							c.append(" VARCHAR");
						}
					
					m_db.createTable(m_table, c.toString());
				}
			
			return this;
		}
	
	public CSVReader setIgnoreColumns(int[] ignore_columns)
		{
			m_ignore_columns = ignore_columns;
			return this;
		}
	
	/**
	 * Reads and discards one line, for example a header row, before readRows.
	 */
	public void skipLine()
		{
			try
				{
					m_br.readLine();
				}
			catch (IOException e)
				{
					throw new RuntimeException(e);
				}
		}
}
