/*
 * Copies a table's rows from a remote site into a local table. importTable fetches an export over
 * HTTP and takes column names from the header. Each data line up to "\." goes to importRow, which
 * splits quoted, comma-separated values, maps them through setValue, then inserts a row or reuses
 * one. With id mapping on, each old and new id pair is stored in a "<table>_id_map" table, which
 * later imports use to translate columns ending in _id. The setters must run before importTable.
 */
package db;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import web.HTTPConnection;
import web.Util;

public class TableImporter 
{
    private DBConnection m_db;
    private String[] m_column_names;
    private boolean m_map_ids;
    /**
     * Fixed pairs added through addValue are applied to every row after parsing and override
     * parsed values of the same name.
     */
    private ArrayList<String[]> m_values=new ArrayList<String[]>();
    private String m_id=null,m_to_table,m_unique_column;
    private NameValuePairs m_name_value_pairs=new NameValuePairs();

    public TableImporter(DBConnection db)
    {
	m_db=db;
    }

    public TableImporter addValue(String name,String value)
    {
	m_values.add(new String[]{name,value});
	return this;
    }

    public static void dropAllIdMapTables(DBConnection db)
    {
	for (String table_name:db.getTableNames(true))
	    if (table_name.endsWith("_id_map"))
		db.dropTable(table_name);
    }
    
    private int importRow(String line)
    {
	boolean in_string=false;
	int start=0,value_num=0,i;
	m_name_value_pairs.clear();
	for (i=0;i<line.length();i++)
	{
	    // A quote opens a string, and a doubled quote inside it is kept. A closing quote is
	    // assumed to be followed by a comma, which is skipped. For 'it''s',5 the values are "it's"
	    // and "5".
	    if (line.charAt(i)=='\'')
	    {
		if (!in_string)
		{
		    in_string=true;
		    start++;
		}
		else if (i+1<line.length()&&line.charAt(i+1)=='\'')
		    i++;
		else 
		{
		    in_string=false;
		    setValue(value_num++,line.substring(start,i).replaceAll("''","'"));
		    start=i+2;
		    i++;
		}
	    }
	    else if (line.charAt(i)==','&&!in_string)
	    {
		setValue(value_num++,line.substring(start,i));
		start=i+1;
	    }
	}
	// After a closing quote the index jumps past the comma. If the line ends in a quoted value, i
	// passes the length and no empty trailing value is added.
	if (i==line.length())
	    setValue(value_num++,line.substring(start,i));
	for (String[] name_value_pair:m_values) 
	    m_name_value_pairs.set(name_value_pair[0],name_value_pair[1]);
	int new_id=-1;
	if (m_unique_column!=null)
	{
	    String unique_value=m_name_value_pairs.getString(m_unique_column);
	    if (unique_value!=null)
		unique_value=unique_value.replace("'","''");
	    // A matching row in the unique column is reused instead of inserted. Quotes are doubled
	    // for the SQL literal, and -1 means not found.
	    new_id=m_db.lookupInt(m_to_table,"id",m_unique_column+"='"+unique_value+"'",-1);
	}
	if (new_id==-1)
	    new_id=m_db.insert(m_to_table,m_name_value_pairs);
	if (m_map_ids)
	    m_db.insert(m_to_table+"_id_map","old_id,new_id",m_id+","+new_id);
	return new_id;
    }

    public void importTable(String site_url,String from_table,String columns,Request request)
    {
	if (m_to_table==null)
	    m_to_table=from_table;
	if (m_map_ids)
	    m_db.createTable(m_to_table+"_id_map","old_id INT,new_id INT");
	try
	{
	    StringBuilder url=new StringBuilder();
	    url.append("http://");
	    url.append(site_url);
	    url.append("/remote?action=export&from=");
	    url.append(from_table);
	    url.append("&columns=");
	    url.append(columns);
	    BufferedReader br=new HTTPConnection(url.toString()).getReader();
	    String line=br.readLine();
	    // A header such as "people(id,name)" gives the columns id and name: the text after the
	    // first '(' up to the last character.
	    m_column_names=line.substring(line.indexOf('(')+1,line.length()-1).split(",");
	    for (line=br.readLine();!line.equals("\\.");line=br.readLine())
	    {
		if (line.startsWith("\\1 "))
		    importRow(line.substring(3));
		else
		    importRow(line);
	    }
	    br.close();
	}
	catch (MalformedURLException e)
	{
	    throw new RuntimeException(e);
	}
	catch (IOException e) 
	{
	    throw new RuntimeException(e);
	}
    }

    public TableImporter setMapIds(boolean map_ids)
    {
	m_map_ids=map_ids;
	return this;
    }

    public TableImporter setToTable(String to_table)
    {
	m_to_table=to_table;
	return this;
    }

    public TableImporter setUniqueColumn(String unique_column)
    {
	m_unique_column=unique_column;
	return this;
    }

    private void setValue(int value_num,String value)
    {
	String column_name=m_column_names[value_num];
	// Columns missing from the target table are ignored but still use up a value position.
	if (m_db.getTable(m_to_table).getColumn(column_name)==null)
	    return;
	if (column_name.equals("id"))
	{
	    if (m_map_ids)
		m_id=intValue(value);
	}
	else if (column_name.equals("_owner_"))
	    m_name_value_pairs.set(column_name,m_db.lookupString("people_id_map","new_id","old_id="+intValue(value)));
	else if (column_name.endsWith("_id"))
	{
	    // For example, "company_id" looks for "company_id_map". If that table exists, the old id
	    // is translated; otherwise the value is copied as is.
	    String table=column_name.substring(0,column_name.length()-3)+"_id_map";
	    if (m_db.tableExists(table))
		m_name_value_pairs.set(column_name,m_db.lookupString(table,"new_id","old_id="+intValue(value)));
	    else
		m_name_value_pairs.set(column_name,value);
	}
	else if (!value.equals("NULL"))
	    m_name_value_pairs.set(column_name,Util.unescape(value).replaceAll("\\r","\r").replaceAll("\\n","\n"));
    }

    /**
     * Normalises through parseInt, so "007" becomes "7". "NULL" passes through unchanged, and any
     * other non-number throws NumberFormatException.
     */
    private static String intValue(String value)
    {
	if (value.equals("NULL"))
	    return value;
	return String.valueOf(Integer.parseInt(value));
    }
}
