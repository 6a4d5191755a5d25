/*
 * Builds a drop-down whose options are the sorted names in a directory, filtered to directories
 * only, to one file extension, or by a supplied filter. A null directory, or one that cannot be
 * listed, leaves the select with no options.
 */
package db;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

import web.Select;

public class FileSelect extends Select implements FilenameFilter
{
private String m_extension;
private boolean m_directories_only;

public FileSelect(String name,String directory,boolean directories_only)
  {
  super(name);

  m_directories_only=directories_only;

  if(directory!=null)
    {
    String[] s=new File(directory).list(this);

    if(s!=null)
      {
      Arrays.sort(s);
      setOptions(s,false);
      }
    }
  }

public FileSelect(String name,String directory,String extension)
  {
  super(name);

  if(extension!=null)
    m_extension=extension.toLowerCase();

  if(directory!=null)
    {
    String[] s=new File(directory).list(this);

    if(s!=null)
      {
      Arrays.sort(s);
      setOptions(s,false);
      }
    }
  }

/**
 * Here accept is not used; the supplied filter alone decides.
 */
public FileSelect(String name,String directory,FilenameFilter file_name_filter)
  {
  super(name);

  if(directory!=null)
    {
    String[] s=new File(directory).list(file_name_filter);

    if(s!=null)
      {
      Arrays.sort(s);
      setOptions(s,false);
      }
    }
  }

@Override
public boolean accept(File dir,String name)
  {
  if(m_directories_only)
    {
    // In directories-only mode, any entry that is not itself a directory is rejected.
    File temp_file=new File(dir.getPath()+File.separator+name);

    if(!temp_file.isDirectory())
      return false;
    }
  if(m_extension!=null)
    {
    //extension search is case insensitive

    if(
        name.length()<=m_extension.length() ||
        !m_extension.equals(name.substring(name.length()-m_extension.length()).toLowerCase()))
      return false;
    }

  return true;
  }
}
