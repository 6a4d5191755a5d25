/*
 * Reads a text file as tab-separated lines. read returns every line at once, and map builds a
 * two-column lookup. readLine and skipLine step through one line at a time and count lines.
 * Checked exceptions are rethrown as RuntimeException, and the caller must call close.
 */
package db;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabDelimitedReader 
{
    private BufferedReader m_br;
    /**
     * Counts readLine and skipLine calls, including the call that reaches end of file; read and
     * map leave it unchanged.
     */
    private int m_line_num;

    public TabDelimitedReader(String file)
    {
	try
	{
	    m_br=new BufferedReader(new FileReader(file));
	}
	catch (FileNotFoundException e)
	{
	    throw new RuntimeException(e);
	}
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

    public int getLineNum()
    {
	return m_line_num;
    }

    public Map<String,String> map(int key_index)
    {
	HashMap<String,String> map=new HashMap<String,String>();
	try 
	{
	    for (String line=m_br.readLine();line!=null;line=m_br.readLine())
	    {
		String[] parts=line.split("\t");
		// key_index must be 0 or 1, and the value comes from the other field. split drops trailing
		// empty fields, so a line like "a\t" gives one field and throws
		// ArrayIndexOutOfBoundsException. A duplicate key keeps the last value.
		map.put(parts[key_index],parts[1-key_index]);
	    }
	    return map;
	}
	catch (IOException e) 
	{
	    throw new RuntimeException(e);
	}
    }

    public List<String[]> read()
    {
	ArrayList<String[]> list=new ArrayList<String[]>();
	try 
	{
	    for (String line=m_br.readLine();line!=null;line=m_br.readLine())
		list.add(line.split("\t"));
	    return list;
	}
	catch (IOException e) 
	{
	    throw new RuntimeException(e);
	}
    }    

    public String[] readLine() 
    {
	// The counter is raised before the read, so it equals the 1-based number of the line returned.
	m_line_num++;
	try 
	{
	    String line=m_br.readLine();
	    if (line==null)
		return null;
	    return line.split("\t");
	}
	catch (IOException e) 
	{
	    throw new RuntimeException(e);
	}
    }

    public void skipLine() 
    {
	m_line_num++;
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
